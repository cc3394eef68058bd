/*
 * Plain holder of one row's picture, title, description and link, filled by field name when a
 * card's rows are read as this type.
 */
package com.prirarix.whistle.common.entity;

/**
 * A row of a picture-and-text card (template 2).
 */
public class ImgTextCardItemBean {
    private String img;
    private String title;
    private String desc;
    private String url;

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getUrl() {
        return url;
    }
}
