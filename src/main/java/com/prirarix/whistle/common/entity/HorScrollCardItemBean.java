package com.prirarix.whistle.common.entity;

/**
 * An item of a horizontally scrolling card (template 3).
 */
public class HorScrollCardItemBean {
    /**
     * Filled only from the card's JSON; there are no setters.
     */
    private String img;
    private String title;
    private String url;

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
