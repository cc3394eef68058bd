/*
 * Shows a paged list of apps in a swipe-to-refresh RecyclerView, ordered by sortType and filtered
 * by category. createContentView wraps an AppItemAdapter in a HeaderFooterAdapter with a load-more
 * footer and then calls loadApps. loadApps requests the first page through requestApps and
 * replaces the contents of apps. LoadMoreCallback, which AppListScrollListener holds, appends
 * later pages by writing straight into this fragment's fields. The fields apps, totalCount,
 * loadedCount, hasMore and refreshing are therefore shared state that sets the footer text. A
 * broadcast receiver and a NativeAppManager listener are registered in onCreate and removed in
 * onDestroy; they patch single rows in place or start a full reload.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.AnanProgressBar;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.GetAllSchoolAppResultBean;
import com.prirarix.whistle.common.http.AppListResultType;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.manager.NativeAppManager;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.adapter.base.BaseRecyclerAdapter;
import com.prirarix.whistle.common.utils.adapter.wrapper.HeaderFooterAdapter;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppCenterListFragment extends BaseFragment {

    public static final String TAG = AppCenterListFragment.class.getSimpleName();

    private RecyclerView appRecyclerView;

    LinearLayoutManager layoutManager;

    SwipeRefreshLayout refreshLayout;

    /**
     * The same list object is handed to AppItemAdapter, so loadApps and LoadMoreCallback change it
     * in place instead of replacing it, and then notify the wrapping adapter.
     */
    List<AppBean> apps = new ArrayList<>();

    private BaseRecyclerAdapter<AppBean> appAdapter = null;

    HeaderFooterAdapter adapter;

    /**
     * Item total reported by the server for the current sort and category; it is compared against
     * the items held to decide whether another page exists.
     */
    int totalCount;

    AnanProgressBar loadMoreBar;

    NativeAppManager appManager;

    AppCenterActivity activity;

    private AppCenterFragment parentFragment;

    /**
     * Number of items received so far. loadApps resets it to the size of the first page and
     * LoadMoreCallback adds each further page; for example, with a total of 45, pages of 20, 20
     * and 5 bring it to 45 and paging stops.
     */
    int loadedCount;

    int pageIndex;

    /**
     * True while the server total exceeds what is loaded; it is set after every successful page.
     */
    boolean hasMore = false;

    /**
     * Cleared before each first-page request and set once a non-null page has been applied to
     * apps.
     */
    boolean dataLoaded = false;

    /**
     * Marks a load started by a pull-to-refresh, an empty or retry click, a service-edit broadcast
     * or an app-disable broadcast. Such loads keep the scroll position and stop the refresh
     * spinner; a response that reaches either branch clears the flag.
     */
    boolean refreshing = false;

    // 排序方式
    String sortType = "popularity";

    // 分类
    String category = "all";

    /**
     * Set in createContentView just before the first load.
     */
    boolean viewCreated = false;

    /**
     * Read by AppItemAdapter to print each app's modification date when the list is sorted by
     * time.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an AppCenterActivity, because loadApps and the row adapter drive its
        // loading view.
        this.activity = (AppCenterActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is added only when a manager exists; onDestroy makes the same null check
        // before removing it.
        appManager = application.nativeAppManager;
        if (appManager != null) {
            appManager.addListener(collectionListener);
        }
        // These four actions are the ones appChangeReceiver tells apart; onDestroy unregisters the
        // receiver.
        BroadcastUtils.registerReceiver(appChangeReceiver,
                "com.prirarix.whistle.app_info_changed",
                "com.prirarix.whistle.action_receive_service_manager_edit",
                "com.prirarix.whistle.action_receive_app_disable",
                "com.prirarix.whistle.action_service_hot_changed");
    }

    @SuppressWarnings("unchecked")
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.app_center_list_layout, null);
        appRecyclerView = (RecyclerView) rootView.findViewById(R.id.app_lv);

        layoutManager = new AppListLayoutManager(AppCenterListFragment.this, this.context);
        appRecyclerView.setLayoutManager(layoutManager);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.pull_refresh_color_1);

        loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
        loadingView.setEmptyTitle(R.string.content_is_null);

        // The fragment must sit inside an AppCenterFragment, because loadApps calls
        // resetLayoutHeights on it before each request.
        parentFragment = (AppCenterFragment) this.getParentFragment();

        // Rank badges for rows 0 to 2; AppItemAdapter indexes this array by position.
        int[] iconIds = {
                R.drawable.icon_service_top_first,
                R.drawable.icon_service_top_second,
                R.drawable.icon_service_top_third
        };
        appAdapter = new AppItemAdapter(this, context, R.layout.service_center_item, apps, iconIds);
        adapter = new HeaderFooterAdapter(appAdapter);

        loadMoreBar = new AnanProgressBar(context);
        loadMoreBar.init();
        loadMoreBar.setHintText(R.string.pull_up_more);
        loadMoreBar.setBackgroundResource(R.color.act_bg);
        // The footer stays hidden until the first response decides between the more and no-more
        // texts.
        loadMoreBar.setVisibility(View.GONE);
        // 底部视图的类型从200000开始编号
        adapter.footerViews.put(adapter.footerViews.size() + 200000, loadMoreBar);
        appRecyclerView.setAdapter(adapter);

        appRecyclerView.addOnScrollListener(new AppListScrollListener(this));
        refreshLayout.setOnRefreshListener(new AppListRefreshListener(this));

        viewCreated = true;
        // The first load comes after the adapter, footer and parent reference exist, because the
        // response handler uses all of them.
        loadApps(false);
        return rootView;
    }

    /**
     * 重新加载列表数据通知
     */
    public void reload() {
        loadApps(false);
    }

    /**
     * 应用被禁用签重新加载
     */
    public void reloadOnAppDisabled() {
        refreshing = true;
        loadApps(false);
    }

    /**
     * Reloads the first page and replaces the list. isShowNetworkError is true only for empty and
     * retry clicks, so an offline state gives a toast there and is silent for broadcast or initial
     * loads.
     */
    public void loadApps(boolean isShowNetworkError) {

        if (!WhistleUtils.checkNetworkQuietly(context, activity.getAnanLoadingView())) {
            if (isShowNetworkError) {
                ToastUtils.show(context, R.string.network_Unavailable);
            }
            return;
        }

        parentFragment.resetLayoutHeights();

        dataLoaded = false;
        activity.setLoadingViewState(1);
        requestApps(0, new HttpCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(HttpResponse2 response) {
                DataObject<GetAllSchoolAppResultBean> result = (DataObject<GetAllSchoolAppResultBean>) response.data;
                if(result.isOk()) {
                    GetAllSchoolAppResultBean data = result.getData();
                    totalCount = data.getTotal();
                    final List<AppBean> newData = data.getList_data();
                    // A missing list sets loading state 2 and returns, leaving apps, the footer
                    // and the counters unchanged.
                    if (newData == null) {
                        activity.setLoadingViewState(2);
                        return;
                    }
                    // Paging restarts from this page, so LoadMoreCallback adds later pages on top
                    // of this size.
                    loadedCount = newData.size();
                    apps.clear();
                    apps.addAll(newData);
                    adapter.notifyDataSetChanged();
                    dataLoaded = true;

                    // For example, a total of 45 with 20 received sets hasMore and shows
                    // pull_up_more, while 12 of 12 shows no_more; the footer is visible in both
                    // cases.
                    if (apps.size() < totalCount) {
                        hasMore = true;
                        loadMoreBar.setVisibility(View.VISIBLE);
                        loadMoreBar.setHintText(R.string.pull_up_more);
                    } else {
                        hasMore = false;
                        loadMoreBar.setHintText(R.string.no_more);
                        loadMoreBar.setVisibility(View.VISIBLE);
                    }
                    // A plain reload jumps back to the top; a refresh keeps the user's position.
                    if (!refreshing) {
                        layoutManager.scrollToPosition(0);
                    }
                    // An empty page goes through setLoadingProgress(0) rather than showContent.
                    if (newData.size() <= 0) {
                        setLoadingProgress(0);
                    } else {
                        showContent();
                    }
                    activity.dismissLoadingView();
                    if (refreshing) {
                        refreshLayout.setRefreshing(false);
                    }
                    refreshing = false;
                    // The saved copy of the list is posted to the main handler, so it runs after
                    // this callback returns.
                    application.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            application.noticeManagerRef.saveAppList(newData);
                        }
                    });

                }else {
                    // A toast is shown only for a user refresh that failed while offline; the
                    // refresh state is then cleared.
                    if(refreshing && !WhistleUtils.isNetworkAvailable(context)){
                        ToastUtils.makeText(context, R.string.network_Unavailable, Toast.LENGTH_SHORT).show();
                    }
                    if (refreshing) {
                        refreshLayout.setRefreshing(false);
                    }
                    refreshing = false;
                    // Status handling runs only while online: 408 sets loading state 2, and any
                    // other failure shows the server message and hides the loading view.
                    if (WhistleUtils.isNetworkAvailable(context)){
                        if (result.getStatus() == 408){
                            activity.setLoadingViewState(2);
                        }else {
                            ToastUtils.show(result.getMsg());
                            activity.dismissLoadingView();
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends a GET for one page of at most 20 apps, starting at offset, with the current sortType
     * and category. loadApps passes 0, and a follow-up page would pass the count already held,
     * such as 20. The response is parsed with AppListResultType and delivered to the callback.
     */
    protected void requestApps(final int offset, final HttpCallback socialHttpCallback) {
        WhistleHttpApi whistleHttp = WhistleHttpApi.getInstance(context);
        String type = sortType;
        String category = this.category;
        HashMap<String, String> params = new HashMap<>();
        params.put("offset", String.valueOf(offset));
        params.put("limit", "20");
        params.put("list_type", "opening");
        params.put("type", type);
        params.put("category", category);
        Type resultType = new AppListResultType().getType();
        HttpDispatcher.dispatch(new HttpResponse2(400001, "m=app&a=opening", params, socialHttpCallback,
                resultType, HttpRequest.HttpMethod.GET));
    }

    @Override
    public void initView() {
        refreshing = false;
        setLoadingListener(new WhistleLoadingView.ActionListener() {
            @Override
            public void onEmptyClick(View v) {
                refreshing = true;
                loadApps(true);
            }

            @Override
            public void onRetryClick() {
                refreshing = true;
                loadApps(true);
            }
        });
    }

    private BroadcastReceiver appChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the view and adapter exist are dropped.
            if (apps == null || appRecyclerView == null || adapter == null) {
                return;
            }
            if (intent.getAction().equals("com.prirarix.whistle.app_info_changed")) {
                AppBean appBean = (AppBean) intent.getSerializableExtra("data");
                if (appBean == null)
                    return;
                AppBean findApp = null;
                // Matches by app id; if an id occurs more than once, the last match wins.
                for (AppBean app : apps) {
                    if (app.getApp_id().equals(appBean.getApp_id())) {
                        findApp = app;
                    }
                }
                if (findApp != null) {
                    // Copies the icon, name and new flag into the shown row without refetching the
                    // list.
                    findApp.setIcon(appBean.getIcon());
                    findApp.setApp_name(appBean.getApp_name());
                    findApp.setNewApp(appBean.isNewApp() ? 1 : 0);
                    adapter.notifyDataSetChanged();
                }
            }
            else if (intent.getAction().equals("com.prirarix.whistle.action_receive_service_manager_edit")) {
                // A service-manager edit reloads the whole first page as a refresh, which keeps
                // the scroll position.
                refreshing = true;
                reload();
            } else if ("com.prirarix.whistle.action_service_hot_changed".equals(intent.getAction())) {
                AppBean appBean = (AppBean) intent.getSerializableExtra("data");
                if (appBean == null)
                    return;
                // When sorted by time, order does not depend on popularity, so the update is
                // ignored.
                if ("time".equals(sortType))
                    return;

                AppBean findApp = null;
                for (AppBean app : apps) {
                if (app.getApp_id().equals(appBean.getApp_id()))
                    findApp = app;
                }
                if (findApp != null) {
                findApp.setPopularity(appBean.getPopularity());
                // Re-sorts the held items by popularity, highest first, parsed as integers; for
                // example "120" comes before "95".
                Collections.sort(apps, new Comparator<AppBean>() {
                    @Override
                    public int compare(AppBean a1, AppBean a2) {
                        return Integer.parseInt(a2.getPopularity()) - Integer.parseInt(a1.getPopularity());
                    }
                });
                adapter.notifyDataSetChanged();
                }
                return;
            }else if ("com.prirarix.whistle.action_receive_app_disable".equals(intent.getAction())){
                reloadOnAppDisabled();
            }
        }
    };

    /**
     * Only collection changes are acted on; follow and status callbacks are empty.
     */
    private NativeAppManager.AppStatusListener collectionListener = new NativeAppManager.AppStatusListener() {
        @Override
        public void onFollowChanged(AppBean appBean, boolean followed) {
        }

        @Override
        public void onCollectionChanged(String appId, boolean iscollection) {
            if (apps == null)
                return;
            AppBean appBean = null;
            for (AppBean app : apps) {
                if (app.getApp_id().equals(appId)) {
                    appBean = app;
                }
            }
            // The row is redrawn only when the collected state actually differs from the stored
            // one.
            if (appBean != null && iscollection != appBean.isCollection()) {
                appBean.setIscollection(iscollection);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onAppStatusChanged(String appid, boolean enable) {

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors onCreate by removing the listener and the receiver registered there.
        if (appManager != null)
            appManager.removeListener(collectionListener);
        BroadcastUtils.unregisterReceiver(appChangeReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
