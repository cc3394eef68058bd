/*
 * Rows of a calendar card can be read into this type through CardInfoBean.getData, which fills the
 * private fields by their JSON names; nothing here changes them afterwards.
 */
package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * One day of a calendar card (template 6) and its events.
 */
public class CalendarCardItemBean {

    /** the day, in seconds */
    private long day;
    private List<EventBean> events;

    public long getDay() {
        return day;
    }

    public List<EventBean> getEvents() {
        return events;
    }

    /**
     * One event of the day; desc is a list of strings rather than one text, and url is the page
     * the event opens.
     */
    public static class EventBean {
        private String icon;
        private String name;
        private List<String> desc;
        private String url;

        public String getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        public List<String> getDesc() {
            return desc;
        }

        public String getUrl() {
            return url;
        }
    }
}
