/*
 * Shows a paged list of the school's apps with their subscription state, and lets the user search,
 * pull to refresh, page further and open an app's detail screen. loadApps requests one page and
 * turns each AppBean into a row map keyed by dataKeys; the MultiLayoutAdapter binds each key to
 * the view at the same index in viewIds. appBeans and appMaps are filled together in the same
 * order, so row clicks and follow updates can use either list. A follow listener on the
 * NativeAppManager, a broadcast receiver and the detail screen's result all lead back to a reload
 * or an in-place row update.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.support.v4.widget.SwipeRefreshLayout;

import com.google.common.collect.Sets;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.GetAllSchoolAppResultBean;
import com.prirarix.whistle.common.entity.MessageEvent;
import com.prirarix.whistle.common.http.AppListResultType;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.listener.AppSubscribeListener;
import com.prirarix.whistle.common.manager.NativeAppManager;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.SPUtil;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubscriptionManageActivity extends SwipeBackActivity {
    Context context = this;
    private FrameLayout searchContainer;
    private FanrRefreshListView refreshListView;
    private WhistleLoadingView loadingView;
    private MultiLayoutAdapter adapter = null;
    /**
     * One row map per loaded app, in server order; it is also the adapter's backing list, so it
     * must change only together with appBeans.
     */
    List<Map<String, Object>> appMaps = new ArrayList<>();
    private int[] itemLayouts = new int[] {R.layout.subscription_manage_list_item};
    /**
     * Parallel to viewIds: key i is bound to view i, so keys 3, 4 and 7 all target the
     * add_subscription view. Reordering one array without the other binds data to the wrong view.
     */
    String[] dataKeys = new String[] {"IMAGE_HEAD_PATH", "app_name", "app_describe", "add_subscription", "subscription_panel", "item_click",
        "app_new_tip", "hide_btn"};
    private int[] viewIds = new int[] {R.id.app_icon, R.id.app_name, R.id.app_describe, R.id.add_subscription, R.id.add_subscription,
        R.id.container, R.id.sub_app_new_tip_bg, R.id.add_subscription};
    private ViewGroup container;
    private WhistleApplication application = null;
    /**
     * Beans behind the rows, kept index-aligned with appMaps; the item click handler looks up a
     * bean by row index.
     */
    private List<AppBean> appBeans = new ArrayList<>();
    /**
     * Set only by the pull-to-refresh handler, so that only a request it started stops the refresh
     * header.
     */
    boolean refreshing = false;
    /**
     * Taken from the latest successful response and sent out in finish; stays 0 if no page ever
     * loads.
     */
    private int newAppCount = 0;
    private AppSearchFragment searchFragment;
    /**
     * While true, the list is hidden and Back clears the search instead of leaving the screen.
     */
    boolean searching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acticity_subscription_manage);
        setIphoneTitle(R.string.subscription_manage);
        hideTitleDivider();
        setHideIMEWithoutEt(true);
        application = (WhistleApplication) getApplication();
        // appManager must be assigned before init and registerAppListener, because both use it.
        appManager = application.nativeAppManager;

        init();
        registerAppListener();

        BroadcastUtils.registerReceiver(subscriptionReceiver, "com.prirarix.whistle.action_receive_app_disable");
    }

    private void init() {
        container = (ViewGroup) findViewById(R.id.container);
        searchContainer = (FrameLayout) findViewById(R.id.act_subscription_fl_search);
        loadingView = new WhistleLoadingView(context);
        refreshListView = (FanrRefreshListView) findViewById(R.id.subscription_lv);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Placing the loading view below the search bar covers the list area while leaving the
        // search box usable.
        params.addRule(RelativeLayout.BELOW, searchContainer.getId());
        loadingView.setLayoutParams(params);
        container.addView(loadingView);

        searchFragment = new AppSearchFragment();
        searchFragment.hintView = searchContainer;
        searchFragment.listType = 1;
        // An empty query brings the list back and reloads the first page; any text hides the list
        // while search is active.
        searchFragment.searchTextListener = new SearchTextListener() {
            @Override
            public void onSearchTextChanged(String txt) {
                if (TextUtils.isEmpty(txt)) {
                    searching = false;
                    refreshListView.setVisibility(View.VISIBLE);
                    loadApps(false);
                } else {
                    searching = true;
                    refreshListView.setVisibility(View.GONE);
                }
            }
        };
        searchFragment.searchSubmitListener = new SearchSubmitListener() {
            @Override
            public void onSearchSubmitListener() {
                refreshListView.setVisibility(View.VISIBLE);
            }
        };
        getSupportFragmentManager().beginTransaction().replace(R.id.act_subscription_fl_search, searchFragment).commit();

        loadApps(false);
        Map<Integer, String[]> headKeys = new HashMap<Integer, String[]>();
        headKeys.put(itemLayouts[0], dataKeys);
        Map<Integer, int[]> headViewIds = new HashMap<Integer, int[]>();
        headViewIds.put(itemLayouts[0], viewIds);

        // itemLayouts has a single layout, so every row uses the keys and view ids registered for
        // it here.
        adapter = new MultiLayoutAdapter(context, appMaps, itemLayouts, headKeys, headViewIds, UiUtils.dpToPx(context, 60), UiUtils.dpToPx(context, 30));
        adapter.dataUpdateListener = new MultiLayoutAdapter.OnDataUpdateListener() {
            @Override
            public void onDataUpdate() {
                // Collects apps that are new, not subscribed and have issubscription 0. Only when
                // none remain are the stored new-app ids cleared and an update event posted, so
                // badges elsewhere can be reset.
                Set<String> isNewSet = new HashSet<>();
                for (AppBean bean : appBeans) {
                    if (bean.isNewApp() && !bean.isSubscribe() && bean.getIssubscription() == 0) {
                        isNewSet.add(bean.getApp_id());
                    }
                }
                if (isNewSet.size() <= 0) {
                    SPUtil.clearSpByName(application, SPUtil.SP_NEW_APP_AID_SET);
                    EventBus.getDefault().post(new MessageEvent(MessageEvent.MSG_APP_UPDATE_AID, Sets.newHashSet(""), 0));
                }
            }
        };
        refreshListView.setAdapter(adapter);

        refreshListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the refresh header is stopped at once, because no request will
                // finish and stop it.
                if (WhistleUtils.checkNetworkQuietly(context, loadingView)) {
                    refreshing = true;
                    loadApps(false);
                } else {
                    if (refreshListView != null) {
                        refreshListView.stopRefresh();
                    }
                }
            }
        });

        refreshListView.setLoadMoreListener(new FanrRefreshListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadApps(true);
            }
        });
        refreshListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are one ahead of appBeans indexes, so position 3 opens
                // appBeans.get(2); position 0 and positions past the loaded beans are ignored.
                if (appBeans.size() > (position - 1) && (position - 1) >= 0) {
                    AppBean appBean = appBeans.get(position - 1);
                    Intent intent = new Intent(context, AppDetailActivity.class);
                    intent.putExtra("app_id", appBean.getApp_id());
                    intent.putExtra("app_name", appBean.getApp_name());
                    intent.putExtra("app_is_new", appBean.isNewApp());
                    startActivityForResult(intent, 194);
                    StatisticsUtils.onCountEvent(context, "004", StatisticsUtils.buildAppParams(appBean));
                }
            }
        });

        loadingView.listener = new WhistleLoadingView.ActionListener() {
            @Override
            public void onRetryClick() {
                if (WhistleUtils.checkNetwork(context, loadingView)) {
                    loadApps(false);
                }
            }

            @Override public void onEmptyClick(View v) {}
        };
    }


    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    /**
     * Loads one page of up to 45 subscription-list apps. With loadMore false it replaces all rows;
     * with true it appends after the rows already shown.
     */
    public final void loadApps(final boolean loadMore) {
        // With no network no request is sent, so the list and loading view keep their current
        // state.
        if (!WhistleUtils.checkNetworkQuietly(context, loadingView)) {
            loadingView.setOnClickListener(null);
            return;
        }

        loadingView.setState(1);

        // Paging uses the count of rows already held: after one full page of 45 rows, the next
        // request asks for offset 45.
        int offset = loadMore ? appMaps.size() : 0;

        WhistleHttpApi whistleHttpApi = WhistleHttpApi.getInstance();
        DefaultResponseListener responseListener = new DefaultResponseListener(loadingView) {
            @Override
            public void onSuccess(HttpResponse2 response) {
                DataObject rsp = (DataObject) response.data;
                GetAllSchoolAppResultBean bean = (GetAllSchoolAppResultBean) rsp.getData();

                List<AppBean> list_data = bean.getList_data();
                int total = bean.getTotal();
                newAppCount = bean.getNew_app_count();
                // A first-page load replaces the rows, while a load-more appends to them. appBeans
                // follows the same rule.
                if (!loadMore) {
                    appMaps.clear();
                    appBeans.clear();
                }
                // A page without list_data counts as an empty page, so the loop below and the
                // empty check still work.
                if (list_data == null) {
                    list_data = new ArrayList<>();
                }
                if (list_data != null) {
                   appBeans.addAll(list_data);
                }
                for (final AppBean bean2 : list_data) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(dataKeys[0], bean2.getIcon());
                    map.put("identity", WhistleUtils.Identity.APP_DEFAULT);
                    map.put(dataKeys[1], bean2.getApp_name());
                    map.put(dataKeys[2], bean2.getDescribe());
                    // The subscribe handler gets this row's own map and the adapter, so it can
                    // change the row it belongs to directly.
                    map.put(dataKeys[3], new AppSubscribeListener(context, bean2, appManager, refreshListView, map, dataKeys, adapter));
                    // The whole-row click opens the same detail screen with the same extras and
                    // statistic as the list's item click.
                    map.put(dataKeys[5], new ContinuousClickListener(1000) {
                        @Override
                        public void onContinuousClick(View v) {
                            Intent intent = new Intent(context, AppDetailActivity.class);
                            final AppBean appBean = bean2;
                            intent.putExtra("app_id", appBean.getApp_id());
                            intent.putExtra("app_name", appBean.getApp_name());
                            intent.putExtra("app_is_new", appBean.isNewApp());
                            startActivityForResult(intent, 194);
                            StatisticsUtils.onCountEvent(context, "004", StatisticsUtils.buildAppParams(appBean));
                        }
                    });

                    boolean subscribe = bean2.isSubscribe();
                    // Stored under subscription_panel and read back by the follow listener, which
                    // overwrites it when the follow state changes.
                    map.put(dataKeys[4], subscribe);
                    map.put(dataKeys[7], bean2.getIssubscription());
                    map.put("app_id", bean2.getApp_id());
                    appMaps.add(map);
                }
                adapter.notifyDataSetChanged();
                // With total 100, rows 45 and 90 leave paging open; reaching 100 shows the no-more
                // footer instead.
                if (appMaps.size() < total) {
                    refreshListView.loadMoreComplete();
                } else {
                    refreshListView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                }

                if (refreshing) {
                    refreshing = false;
                    // After a pull-to-refresh, pulling stays enabled only if rows exist; the empty
                    // check below then sets the final state.
                    refreshListView.setRefreshEnabled(appMaps.size() > 0);
                    refreshListView.stopRefresh();
                }

                // The empty state appears only when no rows exist at all. A load-more that returns
                // nothing leaves earlier rows and skips this branch.
                if (appMaps.size() <= 0 && list_data.size() <= 0) {
                    refreshListView.setRefreshEnabled(false);
                    loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
                    loadingView.setEmptyTitle(R.string.content_is_null);
                    loadingView.setState(0);
                } else {
                    refreshListView.setRefreshEnabled(true);
                }

                // The base listener runs last, after the rows and the empty state have been set.
                super.onSuccess(response);
            }

            @Override
            public void onFailure(HttpResponse2 response) {
                // a failed refresh completes the pull header too
                if (refreshing) {
                    refreshing = false;
                    refreshListView.stopRefresh();
                }
                super.onFailure(response);
            }
        };

        HashMap<String, String> params = new HashMap<>();
        params.put("offset", String.valueOf(offset));
        // The page size here is the step that offset moves by on each load-more.
        params.put("limit", "45");
        params.put("list_type", "subscription");
        Type type = new AppListResultType().getType();

        // The request is sent as a GET with offset, limit and list_type as parameters, and the
        // result is parsed into GetAllSchoolAppResultBean through AppListResultType.
        HttpResponse2 httpResponse = new HttpResponse2(400001, "m=app&a=opening", params, responseListener, type, HttpRequest.HttpMethod.GET);
        HttpDispatcher.dispatch(httpResponse);
    }

    final void registerAppListener() {
        appManager.addListener(appStatusListener);
    }

    final void unregisterAppListener() {
        appManager.removeListener(appStatusListener);
    }

    // Follow changes are only tracked while another screen is in front of this one
    @Override
    protected void onResume() {
        super.onResume();
        // This also undoes the registration made in onCreate, since onResume follows onCreate.
        unregisterAppListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        registerAppListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the follow listener and the broadcast receiver so neither reloads or updates
        // rows after the screen is gone.
        unregisterAppListener();
        BroadcastUtils.unregisterReceiver(subscriptionReceiver);
    }

    @Override
    public void onBackPressed() {
        // The search fragment is told to clear its query instead of the screen closing.
        if (searching) {
            searchFragment.clearSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 194 is the request code used by both detail-screen launch paths, so only results from
        // the detail screen are handled here.
        if (requestCode == 194) {
            if (resultCode == RESULT_OK && data.getBooleanExtra("app_delete_flag", false)) {
                // After the detail screen reports a deletion, the rows are emptied and shown at
                // once, then the first page is fetched again.
                refreshListView.setNoMore(FanrRefreshListView.NoMoreHandler.NO_MORE_LOAD_SHOW_FOOTER_VIEW);
                appMaps.clear();
                adapter.notifyDataSetChanged();
                loadApps(false);
            }
        }
        // The base class still receives every result, including ones not handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private NativeAppManager.AppStatusListener appStatusListener = new NativeAppManager.AppStatusListener() {
        @Override public void onAppStatusChanged(String aid, boolean enabled) {}
        @Override public void onCollectionChanged(String aid, boolean isCollect) {}
        @Override
        public void onFollowChanged(AppBean bean, boolean isFollow) {
            Map<String, Object> targetMap = null;
            for (Map<String, Object> appMap : appMaps) {
                String appid = (String) appMap.get("app_id");
                if (appid.equals(bean.getApp_id())) {
                    targetMap = appMap;
                    break;
                }
            }
            if (targetMap != null) {
                for (AppBean bean1 : appBeans) {
                    if (bean1.getApp_id().equals(bean.getApp_id())) {
                        bean1.setIssubscription(isFollow);
                        break;
                    }
                }
                targetMap.put(dataKeys[4], isFollow);
                adapter.notifyDataSetChanged();
            }
        }
    };
    private NativeAppManager appManager;

    private BroadcastReceiver subscriptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An app-disable broadcast reloads the first page, so the list matches the server
            // again.
            if ("com.prirarix.whistle.action_receive_app_disable".equals(action)) {
                loadApps(false);
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Sends the new-app count from the latest successful response to the app center as this
        // screen closes.
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_app_center_new_app_count", newAppCount);
    }
}
