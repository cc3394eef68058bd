package com.prirarix.whistle.common.entity;

import android.content.Context;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.manager.NativeAppManager;

import java.io.Serializable;

/**
 * A school app (service) as the app center, the favourites list, cards and app messages send it.
 */
public class AppBean implements Serializable {

    public static int iconRes = R.drawable.app_center_normal;

    private String app_id;
    private String app_name;
    /** see AppType */
    private String type;
    /** study, life, social, fun or office */
    private String category;
    private String icon;
    private String url;
    private String card_url;
    private String describe;
    private Developer developer;
    private Score score;
    /** number of uses, as a decimal string */
    private String popularity;
    private CustomInfo custom_info;
    /** JSON with the browser to open a web app in, see OpenWithBean */
    private String open_with;
    private String android_pakage_name;
    private String android_pakage_url;
    private String folderId;
    /** opening, recommend, testing, develop or delete */
    private String status;
    private long cs_mtime;
    private int iscollection;
    private int recommend;
    private int is_canel_recomend;
    /** 0 not followed, 1 followed, 2 always followed (a school service) */
    private int issubscription;
    /** above 0 while the app is new to the user */
    private int is_new;
    private int is_add_card;
    private int sort;

    /** row kind in the "my apps" lists; not from the server */
    private int itemType;
    /** whether the app's card is shown expanded; not from the server */
    private boolean expand;
    /** View visibility of the app's cell while it is dragged in "my apps"; not from the server */
    private int visibility;

    public transient NativeAppManager.NativeAppStatus nativeStatus;

    /**
     * The fixed "app center" entry shown after the user's own apps.
     */
    public static AppBean getAppCenterInfo(Context context) {
        AppBean appCenter = new AppBean();
        appCenter.app_id = AppInfo.AppType.APP_CENTER.value;
        appCenter.type = AppInfo.AppType.APP_CENTER.value;
        appCenter.app_name = context.getString(R.string.app_center);
        return appCenter;
    }

    public String getApp_id() {
        return app_id;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public String getCard_url() {
        return card_url;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public Developer getDeveloper() {
        return developer;
    }

    public Score getScore() {
        return score;
    }

    public String getPopularity() {
        return popularity;
    }

    public void setPopularity(String popularity) {
        this.popularity = popularity;
    }

    /**
     * Popularity for display: "8650", or "1.2万" from ten thousand up.
     */
    public String getAppPopularity() {
        long count;
        try {
            count = Long.parseLong(popularity);
        } catch (NumberFormatException e) {
            return popularity == null ? "0" : popularity;
        }
        if (count < 10000) {
            return String.valueOf(count);
        }
        return String.format(java.util.Locale.CHINA, "%.1f万", count / 10000.0);
    }

    public CustomInfo getCustom_info() {
        return custom_info;
    }

    public String getOpen_with() {
        return open_with;
    }

    public String getAndroid_pakage_name() {
        return android_pakage_name;
    }

    public String getAndroid_pakage_url() {
        return android_pakage_url;
    }

    public String getFolderId() {
        return folderId;
    }

    /**
     * Only apps that are open (or recommended) can be used; deleted, testing and developing ones
     * cannot.
     */
    public boolean notCanUse() {
        return status != null && !"opening".equals(status) && !"recommend".equals(status);
    }

    public long getCs_mtime() {
        return cs_mtime;
    }

    public boolean isCollection() {
        return iscollection == 1;
    }

    public void setIscollection(boolean collection) {
        this.iscollection = collection ? 1 : 0;
    }

    public boolean isRecommend() {
        return recommend == 1;
    }

    public void setIsRecommend(boolean recommend) {
        this.recommend = recommend ? 1 : 0;
    }

    public boolean getIsCanelRecomend() {
        return is_canel_recomend == 1;
    }

    public void setIsCanelRecomend(boolean canceled) {
        this.is_canel_recomend = canceled ? 1 : 0;
    }

    public int getIssubscription() {
        return issubscription;
    }

    public void setIssubscription(boolean subscription) {
        this.issubscription = subscription ? 1 : 0;
    }

    public boolean isSubscribe() {
        return issubscription != 0;
    }

    public int getIsNewApp() {
        return is_new;
    }

    public boolean isNewApp() {
        return is_new > 0;
    }

    public void setNewApp(int isNew) {
        this.is_new = isNew;
    }

    public boolean isAddCard() {
        return is_add_card == 1;
    }

    public void setIsAddCard(boolean addCard) {
        this.is_add_card = addCard ? 1 : 0;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    /**
     * Two beans are the same app when their ids match; beans without an id only equal themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof AppBean && app_id != null && app_id.equals(((AppBean) o).app_id);
    }

    @Override
    public int hashCode() {
        return app_id == null ? System.identityHashCode(this) : app_id.hashCode();
    }

    public static class Developer implements Serializable {
        private String name;

        public String getName() {
            return name;
        }
    }

    public static class Score implements Serializable {
        private double average;

        public double getAverage() {
            return average;
        }
    }

    public static class CustomInfo implements Serializable {
        private String package_name;

        public String getPackage_name() {
            return package_name;
        }
    }
}
