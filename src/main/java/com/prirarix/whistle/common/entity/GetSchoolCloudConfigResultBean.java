package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * Reply of getSchoolInfo: the school's cloud config (one item).
 */
public class GetSchoolCloudConfigResultBean {

    /**
     * A list though one item is expected; check its size before reading index 0.
     */
    private List<CloudConfig> items;

    public List<CloudConfig> getItems() {
        return items;
    }
}
