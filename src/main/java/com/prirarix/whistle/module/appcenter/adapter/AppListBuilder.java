/*
 * Turns a flat list of AppBean entries into the row list a multi-type adapter renders, using
 * itemType to mark each row's role: 0 for an app, 1 or 6 for a category title, 3 for a separator
 * whose tag is stored as text in app_name, and 4 for the top header. filterNormalApps keeps only
 * type-0 apps. The grouping methods sort those apps into category buckets and insert title and
 * separator rows. buildMyAppList puts a fixed header in front of the grouped result. All methods
 * are static and only read their input lists.
 */
package com.prirarix.whistle.module.appcenter.adapter;

import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

public final class AppListBuilder {


    /**
     * Keeps input order. An empty input gives an empty list, and a null input throws
     * NullPointerException at the loop.
     */
    public static List<AppBean> filterNormalApps(List<AppBean> list) {
        List<AppBean> filteredList = new ArrayList<>();
        for (AppBean bean : list) {
            if (bean.getItemType() == 0) {
                filteredList.add(bean);
            }
        }
        return filteredList;
    }


    /**
     * 按分类分组应用，每组前加分类标题
     */
    private static List<AppBean> groupAppsByCategory(List<AppBean> normalApps) {
        // For each non-empty category, in the fixed order study, life, social, fun, office, the
        // result gets a type-1 title, that category's apps in input order, then a separator tagged
        // "1". A separator tagged "8" always closes the list. Example: apps [life L1, study S1,
        // study S2] give [title, S1, S2, sep 1, title, L1, sep 1, sep 8]. Empty input gives just
        // [sep 8].
        List<AppBean> groupedList = new ArrayList<>();


        List<AppBean> studyApps = new ArrayList<>();
        List<AppBean> lifeApps = new ArrayList<>();
        List<AppBean> socialApps = new ArrayList<>();
        List<AppBean> entertainmentApps = new ArrayList<>();
        List<AppBean> workApps = new ArrayList<>();

        for (AppBean app : normalApps) {
            // Matching is exact and case-sensitive. Apps with any other category are left out of
            // the result, and a null category throws NullPointerException, since a String switch
            // calls hashCode.
            switch (app.getCategory()) {
                case "study":
                    studyApps.add(app);
                    break;
                case "life":
                    lifeApps.add(app);
                    break;
                case "social":
                    socialApps.add(app);
                    break;
                case "fun":
                    entertainmentApps.add(app);
                    break;
                case "office":
                    workApps.add(app);
                    break;
            }
        }

        if (!ListUtils.isEmpty(studyApps)) {
            groupedList.add(createHeaderItem("学习类"));
            groupedList.addAll(studyApps);
            groupedList.add(createSeparatorItem(1));
        }
        if (!ListUtils.isEmpty(lifeApps)) {
            groupedList.add(createHeaderItem("生活类"));
            groupedList.addAll(lifeApps);
            groupedList.add(createSeparatorItem(1));
        }
        if (!ListUtils.isEmpty(socialApps)) {
            groupedList.add(createHeaderItem("社交类"));
            groupedList.addAll(socialApps);
            groupedList.add(createSeparatorItem(1));
        }
        if (!ListUtils.isEmpty(entertainmentApps)) {
            groupedList.add(createHeaderItem("娱乐类"));
            groupedList.addAll(entertainmentApps);
            groupedList.add(createSeparatorItem(1));
        }
        // Office is the only group without a trailing "1" separator. When office is empty, the
        // previous group's "1" separator is followed directly by the "8" one.
        if (!ListUtils.isEmpty(workApps)) {
            groupedList.add(createHeaderItem("工作类"));
            groupedList.addAll(workApps);
        }
        // Added even when no group was emitted. MyAppAdapter.refreshApps recognises a list with no
        // apps by its size of two and this trailing "8" tag.
        groupedList.add(createSeparatorItem(8));

        return groupedList;
    }

    /**
     * 按分类分组应用，分类标题使用分组标题条目
     */
    public static List<AppBean> groupAppsByCategoryCompact(List<AppBean> normalApps) {
        // Same bucketing, order and separators as groupAppsByCategory. Only the title rows differ:
        // they use type 6 instead of type 1.
        List<AppBean> groupedList = new ArrayList<>();
        List<AppBean> studyApps = new ArrayList<>();
        List<AppBean> lifeApps = new ArrayList<>();
        List<AppBean> socialApps = new ArrayList<>();
        List<AppBean> entertainmentApps = new ArrayList<>();
        List<AppBean> workApps = new ArrayList<>();

        for (AppBean app : normalApps) {
            switch (app.getCategory()) {
                case "study":
                    studyApps.add(app);
                    break;
                case "life":
                    lifeApps.add(app);
                    break;
                case "social":
                    socialApps.add(app);
                    break;
                case "fun":
                    entertainmentApps.add(app);
                    break;
                case "office":
                    workApps.add(app);
                    break;
            }
        }

        if (!ListUtils.isEmpty(studyApps)) {
            groupedList.add(createGroupTitleItem("学习类"));
            groupedList.addAll(studyApps);
            groupedList.add(createSeparatorItem(1));
        }
        if (!ListUtils.isEmpty(lifeApps)) {
            groupedList.add(createGroupTitleItem("生活类"));
            groupedList.addAll(lifeApps);
            groupedList.add(createSeparatorItem(1));
        }
        if (!ListUtils.isEmpty(socialApps)) {
            groupedList.add(createGroupTitleItem("社交类"));
            groupedList.addAll(socialApps);
            groupedList.add(createSeparatorItem(1));
        }
        if (!ListUtils.isEmpty(entertainmentApps)) {
            groupedList.add(createGroupTitleItem("娱乐类"));
            groupedList.addAll(entertainmentApps);
            groupedList.add(createSeparatorItem(1));
        }
        if (!ListUtils.isEmpty(workApps)) {
            groupedList.add(createGroupTitleItem("工作类"));
            groupedList.addAll(workApps);
        }
        groupedList.add(createSeparatorItem(8));
        return groupedList;
    }

    /**
     * The result always has at least two rows. For empty input, or input whose categories all
     * miss, it is [type-4 header, separator "8"].
     */
    public static List<AppBean> buildMyAppList(List<AppBean> normalApps) {
        List<AppBean> myAppList = new ArrayList<>();

        AppBean header = new AppBean();
        header.setItemType(4);
        header.setApp_name("我的应用");
        header.setDescribe("（长按图标进行删除）");
        myAppList.add(header);

        List<AppBean> groupedApps = groupAppsByCategory(normalApps);
        myAppList.addAll(groupedApps);

        return myAppList;
    }

    /**
     * The argument is not kept as a number. It goes into app_name as text, so readers compare it
     * as a string, for example "8".
     */
    public static AppBean createSeparatorItem(int type) {
        AppBean bean = new AppBean();
        bean.setItemType(3);
        bean.setApp_name(String.valueOf(type));
        return bean;
    }

    /**
     * Title rows carry their text in app_name, the same field app rows use for the app name.
     */
    private static AppBean createHeaderItem(String title) {
        AppBean bean = new AppBean();
        bean.setApp_name(title);
        bean.setItemType(1);
        return bean;
    }

    private static AppBean createGroupTitleItem(String title) {
        AppBean bean = new AppBean();
        bean.setApp_name(title);
        bean.setItemType(6);
        return bean;
    }
}
