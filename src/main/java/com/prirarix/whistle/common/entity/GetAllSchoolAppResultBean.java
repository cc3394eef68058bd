package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * A page of apps (app center, search, favourites): the apps, the pinned ones shown on the main
 * page, the total, and how many of them are new.
 */
public class GetAllSchoolAppResultBean {

    private List<AppBean> list_data;
    private List<AppBean> main_data;
    /**
     * total and count are separate fields and are passed on as sent.
     */
    private int total;
    private int count;
    /**
     * new_count and new_app_count are likewise separate; neither is derived from list_data here.
     */
    private int new_count;
    private int new_app_count;

    public List<AppBean> getList_data() {
        return list_data;
    }

    public List<AppBean> getMain_data() {
        return main_data;
    }

    public int getTotal() {
        return total;
    }

    public int getCount() {
        return count;
    }

    public int getNew_count() {
        return new_count;
    }

    public int getNew_app_count() {
        return new_app_count;
    }
}
