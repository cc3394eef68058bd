package com.prirarix.whistle.common.entity;

/**
 * An app of an app card (template 7).
 */
public class AppCardItemBean {
    /**
     * Filled only from the card's JSON rows; the class has no setters.
     */
    private String icon;
    private String name;
    private String url;

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
