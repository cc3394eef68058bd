package com.prirarix.whistle.common.entity;

import com.google.gson.JsonElement;
import com.prirarix.baselib.widget.calendarview.Calendar;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of an app's main-page card, as the app's card_url returns it: the template (meta),
 * the badge and action button (global), the tabs, and the rows, whose kind depends on the
 * template. Also keeps what the user chose on the card: tab, week or month view, picked day.
 */
public class CardInfoBean {

    private MetaBean meta;
    private ConfigBean global;
    private CardTabsBean tabs;
    /**
     * Kept as raw JSON because the row type depends on meta.template; read it through getData.
     */
    private JsonElement data;

    /**
     * currentTab, monthViewMode and selectDate hold the user's choice on the card, not the reply.
     */
    private int currentTab;
    private boolean monthViewMode;
    /**
     * transient, so Gson neither reads nor writes it; only setSelectDate sets it.
     */
    private transient Calendar selectDate;

    public MetaBean getMeta() {
        return meta;
    }

    public ConfigBean getGlobal() {
        return global;
    }

    public CardTabsBean getTabs() {
        return tabs;
    }

    /**
     * The rows read as the template's item type, e.g. TextCardItemBean for template 1; null when
     * they do not have that shape.
     */
    public <T> List<T> getData(Class<T> itemClass) {
        List<T> items = new ArrayList<>();
        // Missing or JSON-null data gives an empty list, not null.
        if (data == null || data.isJsonNull()) {
            return items;
        }
        try {
            // getAsJsonArray throws when data is an object or plain value; the catch turns that
            // into null.
            for (JsonElement element : data.getAsJsonArray()) {
                items.add(WhistleUtils.gson.fromJson(element, itemClass));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return items;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }

    public boolean isMonthViewMode() {
        return monthViewMode;
    }

    public void setMonthViewMode(boolean monthViewMode) {
        this.monthViewMode = monthViewMode;
    }

    public Calendar getSelectDate() {
        return selectDate;
    }

    public void setSelectDate(Calendar selectDate) {
        this.selectDate = selectDate;
    }

    /**
     * template: 1 text, 2 picture and text, 3 horizontal scroll, 4 table, 5 data, 6 calendar,
     * 7 apps.
     */
    public static class MetaBean {
        private int template;

        public int getTemplate() {
            return template;
        }
    }

    /**
     * The unread badge (tips) and the action button of a card.
     */
    public static class ConfigBean {
        private int tips;
        private ActionBean action;
        private ThemeBean theme;

        public int getTips() {
            return tips;
        }

        public ActionBean getAction() {
            return action;
        }

        public ThemeBean getTheme() {
            return theme;
        }
    }

    public static class ActionBean {
        private String name;
        private String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * The text (up to two lines) shown when the card has no rows.
     */
    public static class ThemeBean {
        private List<String> noDataText;

        public List<String> getNoDataText() {
            return noDataText;
        }
    }
}
