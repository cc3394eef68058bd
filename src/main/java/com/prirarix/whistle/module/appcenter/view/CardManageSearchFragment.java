/*
 * Searches the server for apps of type card, turns the results into row maps and keeps each row's
 * added state in step with later changes. Each row's keys in mapKeys line up, index by index, with
 * the view ids in viewIds, and the adapter plus CardViewBinder render them. CardAddClickListener
 * and the broadcast receiver change those same maps, then refresh the adapter. createContentView
 * builds the adapter and loading view and registers the receiver, so it must run before search()
 * or any broadcast; onDestroy unregisters the receiver.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.AnanEditText;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.GetAllSchoolAppResultBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.http.AllSchoolAppTypeToken19;
import com.prirarix.whistle.common.manager.NativeAppManager;
import com.prirarix.whistle.common.utils.CardPopupHelper;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.whistle.common.widget.SearchEditText;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 搜索卡片列表 page
 */
@SuppressLint("UseSparseArrays")
public final class CardManageSearchFragment extends BaseFragment {

    /**
     * Typed prefixes, matched case-insensitively, that search() strips from the highlight text
     * only; the request still sends the full typed text.
     */
    private final String testPrefix = "//TEST";
    private final String devPrefix = "//DEV";

    /**
     * Row key the receiver matches on; search() stores the same id under "app_id", which
     * CardAddClickListener reads, so rows need both keys.
     */
    private final String appIdKey = "APP_ID";//应用Id
    private int[] itemLayoutIds = {R.layout.item_card_manage};
    /**
     * Row keys paired by index with viewIds. Index 2 holds the row's CardAddClickListener and
     * index 3 its boolean added flag; both go to btn_card_add, where CardViewBinder turns the
     * boolean into the selected state. Other classes read mapKeys[3] directly, so reordering this
     * array breaks them.
     */
    String[] mapKeys = new String[]{
            "IMAGE_HEAD_PATH",//图片
            "card_name",//卡片名称
            "btn_card_add",//添加卡片按钮
            "card_add_status",//是否添加过
            "item_click"};//整个Item点击

    private int[] viewIds = new int[]{
            R.id.card_icon,
            R.id.card_name,
            R.id.btn_card_add,
            R.id.btn_card_add,
            R.id.container};

    /**
     * Host set in onAttach; rows read activity.manageFragment.nextSort through it when clicked.
     */
    CardManageActivity activity;

    // 当前关键字
    protected String keyword;
    // 查询框
    AnanEditText searchInput;
    // 卡片列表数据内容
    private List<AppBean> appBeans = new ArrayList<>();
    // 查询结果列表
    ListView resultListView;
    // 搜索状态(动画)视图
    WhistleLoadingView loadingView;

    private View rootView;

    /**
     * 卡片列表
     */
    MultiLayoutAdapter adapter;

    /**
     * Row maps shown by the adapter; every change to this list in the shown code is followed by
     * adapter.notifyDataSetChanged().
     */
    List<Map<String, Object>> items = new ArrayList<>();
    // 结果匹配
    private String searchText;
    private NativeAppManager appManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appManager = application.nativeAppManager;
    }

    /**
     * 监听卡片添加或删除后通知刷新
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Card state changes update the matching row in place, while app-disable broadcasts
            // remove the row.
            if (intent.getAction().equals("com.prirarix.whistle.action_card_add_state_changed")) {
                AppBean bean = (AppBean) intent.getSerializableExtra("data");
                if (bean != null) {
                    Map<String, Object> removeItem = null;
                    // There is no break, so if several rows share an app id, the last one is
                    // updated.
                    for (Map<String, Object> item : items) {
                        if (item.get(appIdKey).equals(bean.getApp_id())) {
                            removeItem = item;
                        }
                    }
                    if (removeItem != null) {
                        removeItem.put(mapKeys[3], bean.isAddCard());
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.prirarix.whistle.action_receive_app_disable".equals(intent.getAction())) {
                String appId = intent.getStringExtra("data");
                // A missing or empty id is ignored.
                if (TextUtils.isEmpty(appId)) {
                    return;
                }
                Map<String, Object> removeItem = null;
                for (Map<String, Object> item : items) {
                    if (item.get(appIdKey).equals(appId)) {
                        removeItem = item;
                    }
                }
                if (removeItem != null) {
                    items.remove(removeItem);
                    adapter.notifyDataSetChanged();
                    // Removing the last row gives the loading view the same empty-results title,
                    // icon and state 0 as an empty search.
                    if (ListUtils.isEmpty(items)) {
                        loadingView.setEmptyTitle(R.string.search_results_empty);
                        loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
                        loadingView.setState(0);
                    }
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Hosts other than CardManageActivity make this cast throw ClassCastException.
        this.activity = (CardManageActivity) activity;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_search_common, container, false);
        searchEditText = (SearchEditText) rootView.findViewById(R.id.fm_search_et);
        searchInput = searchEditText.editText;
        loadingView = (WhistleLoadingView) rootView.findViewById(R.id.fm_search_loading);
        resultListView = (ListView) rootView.findViewById(R.id.fm_search_lv_result);
        Map<Integer, String[]> itemKeysMap = new HashMap<>();
        Map<Integer, int[]> idMap = new HashMap<>();
        // The single item layout gets one key array and one id array.
        itemKeysMap.put(itemLayoutIds[0], mapKeys);
        idMap.put(itemLayoutIds[0], viewIds);
        adapter = new MultiLayoutAdapter(context, items, itemLayoutIds, itemKeysMap, idMap,
                ImageLoaderUtils.defaultOptions);
        adapter.viewBinder = new CardViewBinder(this);

        resultListView.setAdapter(adapter);


        // Registered here and unregistered in onDestroy; receiver handles both actions.
        BroadcastUtils.registerReceiver(receiver, "com.prirarix.whistle.action_card_add_state_changed",
                "com.prirarix.whistle.action_receive_app_disable");
        searchEditText.startListener = new SearchOpenListener(this);
        searchEditText.cancelListener = new SearchCloseListener(this);
        searchInput.setTimeoutListener(new TimeoutListener(this));

        searchInput.setOnKeyListener(new InputKeyListener(this));

        loadingView.listener = new RetryListener(this);
        return rootView;
    }

    protected final void search(String text) {
        loadingView.setState(1);
        // 匹配结果
        searchText = text;
        // 输入测试、开发环境前缀
        String upperText = text.toUpperCase(Locale.getDefault());
        // Example: "//testfoo" upper-cases to "//TESTFOO", is longer than 6 characters and starts
        // with "//TEST", so searchText becomes "foo". Typing exactly "//TEST" is not stripped,
        // because the text must be longer than the prefix.
        if (text.length() > testPrefix.length() && upperText.startsWith(testPrefix)) {
            searchText = text.substring(testPrefix.length());
        } else if (text.length() > devPrefix.length() && upperText.startsWith(devPrefix)) {
            searchText = text.substring(devPrefix.length());
        }
        WhistleHttpApi api = WhistleHttpApi.getInstance();
        DefaultResponseListener listener = new DefaultResponseListener(loadingView) {

            @Override
            public void onSuccess(HttpResponse2 response) {
                GetAllSchoolAppResultBean bean = (GetAllSchoolAppResultBean) ((DataObject) response.data).getData();
                // A null bean, a null list and an empty list all take the empty branch.
                if (bean != null && bean.getList_data() != null && bean.getList_data().size() != 0) {
                    loadingView.hide();
                    // Old rows are dropped only here, once a non-empty result arrives.
                    items.clear();

                    List<AppBean> resultList = bean.getList_data();
                    for (final AppBean appBean : resultList) {
                        Map<String, Object> item = new HashMap<>();
                        item.put(appIdKey, appBean.getApp_id());
                        item.put(mapKeys[0], appBean.getIcon());
                        // The name is highlighted with searchText, so a stripped prefix is not
                        // part of the match.
                        item.put(mapKeys[1], (DisplayUtils.highlightText(context, appBean.getApp_name(), searchText)));
                        // Each row gets its own listener bound to its AppBean.
                        item.put(mapKeys[2], new CardAddClickListener(CardManageSearchFragment.this, appBean));
                        item.put(mapKeys[3], appBean.isAddCard());
                        item.put(mapKeys[4], new ContinuousClickListener(500) {
                            @Override
                            public void onContinuousClick(View view) {
                                // nextSort is read when the row is clicked, not when it is built.
                                CardPopupHelper.showCardPreview(hostActivity, appBean, activity.manageFragment.nextSort);
                            }
                        });
                        item.put("app_id", appBean.getApp_id());
                        items.add(item);
                    }
                    // appBeans keeps the raw results beside the row maps.
                    appBeans.clear();
                    appBeans.addAll(resultList);
                    adapter.notifyDataSetChanged();
                    super.onSuccess(response);
                } else {
                    // The adapter is notified here so the old rows do not stay on screen under
                    // the empty view.
                    items.clear();
                    adapter.notifyDataSetChanged();
                    loadingView.setEmptyTitle(R.string.search_results_empty);
                    loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
                    loadingView.setState(0);
                }
            }
        };
        HashMap<String, String> params = new HashMap<>();
        // The unstripped text is sent, prefix included.
        params.put("name", text);
        params.put("type", "card");
        Type type = new AllSchoolAppTypeToken19().getType();
        HttpDispatcher.dispatch(new HttpResponse2(400006, "m=app&a=search", params, listener, type,
                HttpRequest.HttpMethod.GET));
    }

    /**
     * Resets the keyword and empties the rows; appBeans keeps the last results.
     */
    protected final void clearSearch() {
        loadingView.hide();
        keyword = "";
        items.clear();
        adapter.notifyDataSetChanged();
    }

    // 查询框
    SearchEditText searchEditText;
    // 开启查询状态
    SearchEditText.OnSearchStartListener openListener;
    // 取消查询状态
    SearchEditText.OnSearchCancelListener closeListener;
    // 查询结果视图
    View resultContainer;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the receiver registered in createContentView so broadcasts no longer reach this
        // fragment's views.
        BroadcastUtils.unregisterReceiver(receiver);
    }
}
