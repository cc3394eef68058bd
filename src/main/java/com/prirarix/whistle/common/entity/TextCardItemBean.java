package com.prirarix.whistle.common.entity;

/**
 * A row of a text card (template 1).
 */
public class TextCardItemBean {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    /**
     * Null unless the reply gives a url for this row.
     */
    public String getUrl() {
        return url;
    }
}
