package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * Reply of collectCard: the apps whose cards the user shows on the main page.
 */
public class CardListResultBean {

    /**
     * Null when the reply has no list_data.
     */
    private List<AppBean> list_data;
    private int total;

    public List<AppBean> getList_data() {
        return list_data;
    }

    public int getTotal() {
        return total;
    }
}
