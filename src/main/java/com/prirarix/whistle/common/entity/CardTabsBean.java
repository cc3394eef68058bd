package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * The tabs of a card; the chosen tab is sent back as the "tab" parameter.
 */
public class CardTabsBean {

    private List<TabBean> data;

    public List<TabBean> getData() {
        return data;
    }

    public boolean hasTabs() {
        // False for a missing list as well as an empty one, so getData may be null when this is
        // false.
        return data != null && !data.isEmpty();
    }

    public static class TabBean {
        private String name;

        public String getName() {
            return name;
        }
    }
}
