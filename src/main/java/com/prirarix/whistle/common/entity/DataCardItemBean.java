package com.prirarix.whistle.common.entity;

/**
 * A figure of a data card (template 5): its title, value and colour ("#RRGGBB").
 */
public class DataCardItemBean {

    private String title;
    private String value;
    /**
     * Colour arrives as text such as "#FF0000" and may be absent, so parse with care.
     */
    private String color;

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }
}
