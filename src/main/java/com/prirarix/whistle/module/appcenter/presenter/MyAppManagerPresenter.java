/*
 * Holds the state of the app-management screen and turns it into two row lists: gridItems for the
 * top apps and listItems for the grouped remaining favourites. loadMyApps fetches both sets, drops
 * favourites that duplicate a top app, and calls refreshDisplay, which rebuilds both lists and
 * passes them to showApps. addToMyApps edits the sets from the rows on screen, then rebuilds.
 * hasChanges compares the current rows and pendingSortItems with the snapshot taken after loading,
 * and toSortJson serialises pendingSortItems.
 */
package com.prirarix.whistle.module.appcenter.presenter;

import android.support.annotation.NonNull;

import com.prirarix.baselib.view.IPresenter;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.GetAllFavoriteResultBean;
import com.prirarix.whistle.common.entity.GetAllSchoolAppResultBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.module.appcenter.adapter.AppListBuilder;
import com.prirarix.whistle.module.appcenter.adapter.AppSortComparator;
import com.prirarix.whistle.module.appcenter.view.AppManageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MyAppManagerPresenter<T extends AppManageView> extends IPresenter<T> {


    /**
     * Apps whose ids toSortJson writes out in list order. Any entry here makes hasChanges return
     * true.
     */
    public List<AppBean> pendingSortItems = new ArrayList<>();
    //当前界面grid和list的实体列表
    List<AppBean> topApps = new ArrayList<>();
    List<AppBean> favoriteApps = new ArrayList<>();
    public List<AppBean> gridItems = new ArrayList<>();
    public List<AppBean> listItems = new ArrayList<>();
    /**
     * Snapshot of the rows shown right after loading. hasChanges compares against it.
     */
    List<AppBean> savedGridItems = new ArrayList<>();
    List<AppBean> savedListItems = new ArrayList<>();


    public final void loadMyApps(final WhistleLoadingView whistleLoadingView) {
        whistleLoadingView.setState(1);
        WhistleHttpApi.getInstance().getFavoriteList(999999, new DefaultResponseListener(whistleLoadingView, false) {
            @Override
            public final void onSuccess(HttpResponse2 response) {
                super.onSuccess(response);
                GetAllFavoriteResultBean data = ((DataObject<GetAllFavoriteResultBean>) response.data).getData();
                // A null result or collection leaves all lists and the view untouched.
                if (data != null && data.getCollection() != null) {
                    GetAllSchoolAppResultBean collection = data.getCollection();
                    List<AppBean> topAppList = collection.getMain_data();
                    List<AppBean> favoriteList = collection.getList_data();
                    // Removes from favoriteList one entry per top app with the same id, so a
                    // favourite that is also a top app appears only in the grid.
                    removeMatchingApps(favoriteList, topAppList);
                    topApps.clear();
                    topApps.addAll(topAppList);
                    favoriteApps.clear();
                    favoriteApps.addAll(favoriteList);
                    refreshDisplay();
                    // The snapshot is taken after refreshDisplay so it matches exactly the rows
                    // just shown. It is appended to, not replaced.
                    savedListItems.addAll(listItems);
                    savedGridItems.addAll(gridItems);
                }
            }

        });
    }


    /**
     * The grid shows at most 11 top apps. It gets an add-button row only when fewer than 11 are
     * shown, and a separator tagged "8" always ends it. Example: 3 top apps give [a, b, c, add,
     * sep 8]; 14 give the first 11 followed by sep 8.
     */
    final void refreshDisplay() {
        gridItems.clear();
        listItems.clear();

        List<AppBean> tempTopApps;
        if (!ListUtils.isEmpty(topApps)) {
            if (topApps.size() > 11) {
                tempTopApps = new ArrayList<>(topApps.subList(0, 11));
            } else {
                tempTopApps = new ArrayList<>(topApps);
            }
        } else {
            tempTopApps = new ArrayList<>();
        }
        if (!ListUtils.isEmpty(tempTopApps)) {
            gridItems.addAll(tempTopApps);
        }

        //当应用满了之后，最后不显示加号
        if (tempTopApps.size() < 11) {
            AppBean addButtonItem = getAddButtonItem();
            gridItems.add(addButtonItem);
        }
        gridItems.add(AppListBuilder.createSeparatorItem(8));

        // With no favourites the list holds only the header, without the closing "8" separator
        // that buildMyAppList would add.
        if (ListUtils.isEmpty(favoriteApps)) {
            AppBean header = new AppBean();
            header.setItemType(4);
            header.setApp_name("我的应用");
            header.setDescribe("（长按图标进行删除）");
            listItems.add(header);
            ((AppManageView) view).showApps(gridItems, listItems);
        } else {
            listItems.addAll(AppListBuilder.buildMyAppList(favoriteApps));
            ((AppManageView) view).showApps(gridItems, listItems);
        }
    }


    private AppBean addButtonItem;

    /**
     * 获取"添加应用"按钮的缓存实例，避免重复创建
     */
    @NonNull
    public final AppBean getAddButtonItem() {
        // Created on first use, so every rebuild puts this same instance into gridItems.
        if (addButtonItem == null) {
            addButtonItem = new AppBean();
            addButtonItem.setApp_name("");
            addButtonItem.setItemType(5);
        }
        return addButtonItem;
    }

    public class SortBean implements Serializable {

        public void setApp_id(String app_id) {
            this.app_id = app_id;
        }

        public void setSort(String sort) {
            this.sort = sort;
        }

        private String sort;

        private String app_id;

    }

    //点击之后马上显示在我的应用
    public final void addToMyApps(AppBean app) {
        // Both sets are rebuilt from the rows on screen, keeping only type-0 apps, so headers,
        // separators and the add button are dropped.
        topApps.clear();
        topApps.addAll(AppListBuilder.filterNormalApps(gridItems));
        favoriteApps.clear();
        favoriteApps.addAll(AppListBuilder.filterNormalApps(listItems));
        // remove and contains here use AppBean.equals. removeMatchingApps below matches by app_id,
        // dropping any favourite whose id is still in the top set.
        topApps.remove(app);
        if (!favoriteApps.contains(app)) {
            favoriteApps.add(app);
        }
        removeMatchingApps(favoriteApps, topApps);
        Collections.sort(favoriteApps, new AppSortComparator());
        refreshDisplay();
    }


    /**
     * 从目标列表中移除另一个列表中的重复应用
     */
    static void removeMatchingApps(List<AppBean> targetList, List<AppBean> sourceList) {
        // For each source app, only the first target entry with the same app_id is removed.
        // Example: target ids [a, b, a] and source [a] leave [b, a]. Target entries need a
        // non-null app_id, because equals is called on it.
        for (AppBean sourceApp : sourceList) {
            int index = -1;
            for (int i = 0; i < targetList.size(); i++) {
                if (targetList.get(i).getApp_id().equals(sourceApp.getApp_id())) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                targetList.remove(index);
            }
        }
    }


    /**
     * 判断顺序有无更改
     */
    public final boolean hasChanges() {
        // Checks run in order: grid row count, list row count, pending sort entries, then the
        // grid's type-0 app ids position by position against the snapshot. Favourites are compared
        // only by row count. Example: grid [a, b, add, sep] saved as [b, a, add, sep] returns true
        // at the first id.
        boolean hasChanges = false;
        if (gridItems.size() != savedGridItems.size()) {
            hasChanges = true;
        } else if (listItems.size() != savedListItems.size()) {
            hasChanges = true;
        } else if (pendingSortItems.size() > 0) {
            hasChanges = true;
        } else {
            List<AppBean> normalGridApps = AppListBuilder.filterNormalApps(gridItems);
            List<AppBean> savedNormalGridApps = AppListBuilder.filterNormalApps(savedGridItems);
            for (int i = 0; i < normalGridApps.size(); i++) {
                AppBean normalApp = normalGridApps.get(i);
                AppBean savedApp = savedNormalGridApps.get(i);
                if (!normalApp.getApp_id().equals(savedApp.getApp_id())) {
                    return true;
                }
            }
        }
        return hasChanges;
    }

    /**
     * 待排序的应用数据,转换为json
     */
    public final String toSortJson() {
        // The output is a one-element array, for example [{"app_id":["x","y"]}] for two pending
        // apps. An empty pending list gives [{"app_id":[]}], and a JSONException gives "{}".
        String result = "";
        try {
            JSONArray array = new JSONArray();
            JSONObject sortJson = new JSONObject();

            JSONArray sortArray = new JSONArray();
            for (int i = 0; i < pendingSortItems.size(); i++) {
                AppBean appBean = pendingSortItems.get(i);
                sortArray.put(i, appBean.getApp_id());
            }
            sortJson.put("app_id", sortArray);
            array.put(0, sortJson);
            result = array.toString();
        } catch (JSONException e) {
            result = "{}";
            e.printStackTrace();
        }
        return result;
    }

}
