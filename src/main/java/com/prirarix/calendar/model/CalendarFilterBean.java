package com.prirarix.calendar.model;

import java.util.List;

/**
 * The calendar types the day list shows; noFilter shows them all.
 */
public class CalendarFilterBean {

    /**
     * Defaults to false.
     */
    private boolean noFilter;
    private List<Integer> filterList;

    /**
     * The list is stored as given, not copied.
     */
    public CalendarFilterBean(List<Integer> filterList) {
        this.filterList = filterList;
    }

    public boolean isNoFilter() {
        return noFilter;
    }

    public void setNoFilter(boolean noFilter) {
        this.noFilter = noFilter;
    }

    public List<Integer> getFilterList() {
        return filterList;
    }
}
