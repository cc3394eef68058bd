/*
 * Builds a sectioned four-column grid of the user's apps from the server's favorite collection. It
 * has a leading block that carries up to seven main apps as JSON, an optional recent-use section
 * read from preferences, and the favorite apps grouped by category. The flat list items drives
 * both the adapter and the span lookup, and refreshItems rebuilds it from the last server result,
 * which is kept so a recent-use change can redraw the grid without a request. Three broadcasts
 * trigger reloads or redraws; the app-disabled one first deletes that app from the stored recent
 * list. Empty-state views are switched according to which sections have data.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.GetAllFavoriteResultBean;
import com.prirarix.whistle.common.entity.GetAllSchoolAppResultBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.listener.AppItemClickListener;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.adapter.base.listener.ItemClickListener;
import com.prirarix.whistle.module.appcenter.adapter.AppBeanListTypeToken;
import com.prirarix.whistle.module.appcenter.adapter.AppListAdapter;
import com.prirarix.whistle.module.appcenter.adapter.AppListBuilder;

import java.util.ArrayList;
import java.util.List;

public class MyAppListActivity extends SwipeBackActivity {

    private final String tag = MyAppListActivity.class.getSimpleName();

    private AppListAdapter adapter;
    /**
     * Last collection loaded from the server; it stays null until the first load succeeds, so
     * recent-use broadcasts that arrive before then are ignored.
     */
    private GetAllSchoolAppResultBean schoolAppResult;
    private View manageButton;

    /**
     * Flat row model shared by AppListAdapter and the span lookup; refreshItems clears and refills
     * this same list.
     */
    List<AppBean> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_app_list_layout);
        setIphoneTitle("我的应用");
        findViewById(R.id.tv_service_center_link).setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                startActivity(new Intent(MyAppListActivity.this, AppCenterActivity.class));
                StatisticsUtils.onCountEvent(MyAppListActivity.this, "088", StatisticsUtils.buildDomainParams());
            }
        });
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new AppListAdapter(MyAppListActivity.this, items);
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Only type-0 rows whose type is "websso" respond to a tap, with popularity
                // increased before launch; headers, separators and other app types do nothing
                // here.
                if (!ListUtils.isEmpty(items)) {
                    AppBean item = items.get(position);

                    if (item.getItemType() == 0) {
                        // 打开内置APP
                        if ("websso".equals(item.getType())) {
                            AppItemClickListener.increasePopularity(item);
                            AppItemClickListener.launchApp(MyAppListActivity.this, item);
                        }
                    }
                }
            }

            @Override
            public boolean onItemLongClick(RecyclerView.ViewHolder vh, int position) {
                return false;
            }
        });
        recyclerView.setAdapter(adapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // The grid has four spans. Types 1, 2, 3 and 6 take all four and so sit on a row of
            // their own; any other type takes one, which gives four app cells per row.
            @Override
            public int getSpanSize(int position) {
                int itemType = items.get(position).getItemType();
                // 标题、分隔符等类型占满一行
                switch (itemType) {
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                        return 4;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        // One receiver handles all three actions and is unregistered in onDestroy.
        BroadcastUtils.registerReceiver(receiver, "com.prirarix.whistle.action_receive_service_manager_edit",
                "com.prirarix.whistle.action_recent_use_app_sp_changed", "com.prirarix.whistle.action_receive_app_disable");
        setLoadingViewListener(new MyAppListLoadingViewListener(this));

        loadAppList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastUtils.unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirarix.whistle.action_receive_service_manager_edit".equals(action)) {
                loadAppList();
            } else if ("com.prirarix.whistle.action_recent_use_app_sp_changed".equals(action)) {   // 最近使用APP变化过
                if (schoolAppResult != null) {
                    refreshItems(schoolAppResult);
                }
            } else if ("com.prirarix.whistle.action_receive_app_disable".equals(action)) { // APP已停用  移除应用
                // The "data" extra holds the disabled app's id; a missing or empty id leaves
                // everything unchanged.
                String appId = intent.getStringExtra("data");
                if (!TextUtils.isEmpty(appId)) {
                    String data = PreferenceUtils.getString("key_recent_use_service_list", "");
                    // Gson returns null for the empty default string, so a missing stored list
                    // becomes an empty list.
                    List<AppBean> limitList = WhistleUtils.gson.fromJson(data, new AppBeanListTypeToken().getType());
                    if (limitList == null) {
                        limitList = new ArrayList<>();
                    }
                    AppBean removeTo = null;
                    // The loop remembers only the last entry with this id, so at most one entry is
                    // removed per broadcast.
                    for (AppBean ab : limitList) {
                        if (ab.getApp_id().equals(appId)) {
                            removeTo = ab;
                        }
                    }
                    if (removeTo != null) {
                        limitList.remove(removeTo);
                    }
                    // The stored list is cut to its first eight entries, so nine remaining entries
                    // are saved as eight; the reload then rebuilds every section.
                    PreferenceUtils.putString("key_recent_use_service_list", WhistleUtils.gson.toJson(limitList.size() > 8 ? limitList.subList(0, 8) : limitList));
                    loadAppList();
                }
            }
        }
    };

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    @Override
    protected View createRightView() {
        manageButton = generateTextRightView("管理");
        // Stays disabled until refreshItems finds main or favorite data; refreshItems also needs
        // this view to exist when it runs.
        manageButton.setEnabled(false);
        manageButton.setOnClickListener(new ContinuousClickListener() {
            @Override
            public void onContinuousClick(View view) {
                startActivity(new Intent(MyAppListActivity.this, MyAppManageActivity.class));
            }
        });
        return manageButton;
    }

    void loadAppList() {
        // The loading view is set to state 1 directly, without a network check; in onSuccess the
        // default handling runs first and the data is applied after it.
        actLoadingView.setState(1);
        WhistleHttpApi.getInstance().getFavoriteList(999999, new DefaultResponseListener(actLoadingView, false) {
            @Override
            public void onSuccess(HttpResponse2 resp) {
                super.onSuccess(resp);
                DataObject ret = (DataObject) resp.data;
                // The collection is stored for later redraws, passed to the adapter through
                // replaceData, and then expanded into rows by refreshItems.
                GetAllSchoolAppResultBean mainData = ((GetAllFavoriteResultBean) ret.getData()).getCollection();
                schoolAppResult = mainData;
                adapter.replaceData(mainData.getList_data());
                refreshItems(mainData);
            }

            @Override
            public void onFailure(HttpResponse2 resp) {
                super.onFailure(resp);
            }
        });
    }

    /**
     * Rows are rebuilt in a fixed order: one type-2 block; then, if recents exist, a separator, a
     * type-6 "最近使用" title and the recent apps; then always a separator; then the category groups
     * when there are favorites.
     */
    private void refreshItems(GetAllSchoolAppResultBean result) {
        items.clear();
        List<AppBean> dataSourceList = new ArrayList<>();
        List<AppBean> dataSourceListRaw = result.getMain_data();

        // Only the first seven main apps are kept, so 10 main apps become 7 while 5 stay 5; a null
        // or empty source leaves an empty list.
        final int maxCount = 7;
        if (!ListUtils.isEmpty(dataSourceListRaw)) {
            if (dataSourceListRaw.size() > maxCount) {
                dataSourceList = new ArrayList<>(dataSourceListRaw.subList(0, maxCount));
            } else {
                dataSourceList = new ArrayList<>(dataSourceListRaw);
            }
        }

        // This block row carries its apps as JSON in the name field instead of as separate rows.
        AppBean main = new AppBean();
        main.setItemType(2);
        main.setApp_name(WhistleUtils.gson.toJson(dataSourceList));
        items.add(main);

        List<AppBean> datas = result.getList_data();
        // Enabled when either the raw main data or the favorite list has entries, whether or not
        // there are recents.
        manageButton.setEnabled(!ListUtils.isEmpty(dataSourceListRaw) || !ListUtils.isEmpty(datas));

        // 最近应用
        String limitsJson = PreferenceUtils.getString("key_recent_use_service_list", "");
        // The recent list is read from preferences again on every rebuild, so changes written by
        // the receiver are picked up.
        List<AppBean> limitList = WhistleUtils.gson.fromJson(limitsJson, new TypeToken<List<AppBean>>() {
        }.getType());

        if (!ListUtils.isEmpty(limitList)) {
            items.add(createSeparatorItem());
            AppBean recentAppTitle = new AppBean();
            recentAppTitle.setApp_name("最近使用");
            recentAppTitle.setItemType(6);
            items.add(recentAppTitle);

            items.addAll(limitList);
        }
        items.add(createSeparatorItem());

        // Three cases: no recents and no favorites shows the all-empty view; recents but no
        // favorites shows the my-app empty view; otherwise both views are hidden and the grouped
        // favorites are appended.
        if (ListUtils.isEmpty(limitList) && ListUtils.isEmpty(datas)) {
            findViewById(R.id.empty_all_view).setVisibility(View.VISIBLE);
            findViewById(R.id.empty_my_app_view).setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } else if (ListUtils.isEmpty(datas)) {
            findViewById(R.id.empty_my_app_view).setVisibility(View.VISIBLE);
            findViewById(R.id.empty_all_view).setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } else {
            findViewById(R.id.empty_my_app_view).setVisibility(View.GONE);
            findViewById(R.id.empty_all_view).setVisibility(View.GONE);
            items.addAll(AppListBuilder.groupAppsByCategoryCompact(datas));
            // 去最后面的无效separator
            if (!ListUtils.isEmpty(items) && items.size() > 2) {
                AppBean toCheck = items.get(items.size() - 2);
                if (toCheck.getItemType() == 3 && "1".equals(toCheck.getApp_name())) {
                    items.remove(items.size() - 2);
                }
            }


            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Separator row of type 3 named "8", which the span lookup stretches across the full row.
     */
    private static AppBean createSeparatorItem() {
        AppBean appBean = new AppBean();
        appBean.setItemType(3);
        appBean.setApp_name("8");
        return appBean;
    }

}
