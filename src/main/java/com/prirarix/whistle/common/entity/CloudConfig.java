/*
 * Holds a configuration record with server and upload URLs, a disclaimer notice, analytics app
 * keys, school identity, card background images and feature switches, all behind plain accessors.
 * Several int fields act as flags that boolean helpers read, most of them counting only the value
 * 1 as on. DisclaimerBean carries the notice and its read state, and SchoolCardBg carries three
 * image values.
 */
package com.prirarix.whistle.common.entity;

import java.io.Serializable;

public class CloudConfig implements Serializable {
    public DisclaimerBean getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(DisclaimerBean disclaimer) {
        this.disclaimer = disclaimer;
    }
    /**
     * Equality looks only at title and content, so a read copy and an unread copy of the same
     * notice compare equal.
     */
    public static class DisclaimerBean implements Serializable{
        /**
         * isShow treats exactly 1 as shown; any other value, including the default 0, means
         * hidden.
         */
        public int is_show;
        /**公告是否已读，1已读 0未读*/
        public int is_read;
        /**公告标题*/
        public String title;
        /**公告内容*/
        public String content;

        @Override
        public boolean equals(Object o) {
            boolean flag = false;
            if (this == o) {
                flag =  true;
            } else if (!(o instanceof DisclaimerBean)) {
                flag =  false;
            } else {
                DisclaimerBean msgBox = (DisclaimerBean)o;
                // A null content or title only matches a null content or title.
                flag =  (content == null ? msgBox.content == null : content.equals(msgBox.content))
                        && (title == null ? msgBox.title == null : title.equals(msgBox.title));
            }
            // super.equals is Object's identity check, already handled by the first branch, so
            // differing fields give false.
            return flag ? flag : super.equals(o);
        }

        public boolean isShow() {
            return is_show == 1;
        }

        public boolean isRead() {
            return is_read == 1;
        }
    }
    private DisclaimerBean disclaimer;
    private String memo_ex;
    public String getMemo_ex() {
        return memo_ex;
    }

    public void setMemo_ex(String memo_ex) {
        this.memo_ex = memo_ex;
    }
    private String config_update_time;

    public String getConfig_update_time() {
        return config_update_time;
    }

    public void setConfig_update_time(String config_update_time) {
        this.config_update_time = config_update_time;
    }

    private String name;//学校名称

    /**
     * The accessor names drop the "and_" prefix of the fields they read and write.
     */
    public String getUmeng_app_key() {
        return and_umeng_app_key;
    }

    public void setUmeng_app_key(String umeng_app_key) {
        this.and_umeng_app_key = umeng_app_key;
    }

    public String getUmeng_app_secret() {
        return and_umeng_app_secret;
    }

    public void setUmeng_app_secret(String umeng_app_secret) {
        this.and_umeng_app_secret = umeng_app_secret;
    }

    private String and_umeng_app_key;// 友盟android的app key
    private String and_umeng_app_secret;// 友盟android的app secret
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    private String domain;//学校Domain

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    private String pinyin;//学校名字拼音

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    private boolean default11;

    public boolean isDefault11() {
        return default11;
    }

    public void setDefault11(boolean default11) {
        this.default11 = default11;
    }
    private String url_main_server;//接口地址

    public String getUrl_crash_upload() {
        return url_crash_upload;
    }

    public void setUrl_crash_upload(String url_crash_upload) {
        this.url_crash_upload = url_crash_upload;
    }

    private String url_crash_upload;//崩溃日志上传地址
    private String url_download;
    public String getUrl_download() {
        return url_download;
    }

    public void setUrl_download(String url_download) {
        this.url_download = url_download;
    }

    public String getUrl_main_server() {
        return url_main_server;
    }

    public void setUrl_main_server(String url_main_server) {
        this.url_main_server = url_main_server;
    }

    public String getUrl_upload() {
        return url_upload;
    }

    public void setUrl_upload(String url_upload) {
        this.url_upload = url_upload;
    }

    private String url_upload;//上传地址

    public String getUploadurl_hx() {
        return uploadurl_hx;
    }
    public String getUploadvideourl() {
        return uploadvideourl;
    }

    public void setUploadurl_hx(String uploadurl_hx) {
        this.uploadurl_hx = uploadurl_hx;
    }

    private String uploadurl_hx;//环信上传
    private String uploadvideourl;

    public int getUploadurl_overtime() {
        return uploadurl_overtime;
    }

    public void setUploadurl_overtime(int uploadurl_overtime) {
        this.uploadurl_overtime = uploadurl_overtime;
    }

    private int uploadurl_overtime;

    private String memo;

    public String getMemo() {
        return memo;
    }

    private String  api_server;

    public String getApi_server() {
        return api_server;
    }

    public void setApi_server(String api_server) {
        this.api_server = api_server;
    }
    private String QRUrl;//分享二维码链接

    public String getQRUrl() {
        return QRUrl;
    }

    public void setQRUrl(String qRUrl) {
        QRUrl = qRUrl;
    }
    private String  icon_url;
    private SchoolCardBg campuscard_bgd_img_new;
    public class SchoolCardBg implements Serializable{
        private String teacher_bkg_img;
        private String student_bkg_img;
        private String other_bkg_img;

        public String getOther_bkg_img() {
            return other_bkg_img;
        }

        public String getStudent_bkg_img() {
            return student_bkg_img;
        }

        public String getTeacher_bkg_img() {
            return teacher_bkg_img;
        }
    }
    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    private String  campuscard_bgd_img;

    public String getCampuscard_bgd_img() {
        return campuscard_bgd_img;
    }

    public SchoolCardBg getCampuscard_bgd_img_new() {
        return campuscard_bgd_img_new;
    }

    public void setCampuscard_bgd_img_new(SchoolCardBg campuscard_bgd_img_new) {
        this.campuscard_bgd_img_new = campuscard_bgd_img_new;
    }

    public void setCampuscard_bgd_img(String campuscard_bgd_img) {
        this.campuscard_bgd_img = campuscard_bgd_img;
    }

    private int is_scores;

    public int getIs_scores() {
        return is_scores;
    }
    /**
     * Only the value 1 means scores are open.
     */
    public boolean isScoresOpen(){
        return is_scores == 1;
    }


    private CustomTitleBarBean ex_field;

    public CustomTitleBarBean getEx_field() {
        return ex_field;
    }

    public void setEx_field(CustomTitleBarBean ex_field){ this.ex_field = ex_field;
    }

    /**是否开启产品定制 如果不为0则说明使用云服务器传过来的自定义字段显示 否则全部默认*/
    private int customized = 1;
    public int getCustomized() {
        return customized;
    }

    public void setCustomized(int customized) {
        this.customized = customized;
    }

    /**
     * Any nonzero value counts as customized, unlike the other flags, which need exactly 1. The
     * default of 1 means customized until set otherwise.
     */
    public boolean isCustomized() {
        return customized == 0 ? false : true;
    }

    private String app_url;

    public String getApp_url() {
        return app_url;
    }

    public void setApp_url(String app_url) {
        this.app_url = app_url;
    }


    private AppConfigBean app_cfg;

    public AppConfigBean getApp_cfg() {
        // Never returns null. When no config is set it returns a new default AppConfigBean each
        // call, and since that object is not stored, changes made through it are lost.
        return app_cfg == null ? new AppConfigBean() : app_cfg;
    }

    public void setApp_cfg(AppConfigBean app_cfg) {
        this.app_cfg = app_cfg;
    }

    private int set_flag;

    public int getSet_flag() {
        return set_flag;
    }

    /** 是否支持课程表 0=不支持 1=支持 */
    private int schedule_status;
    public boolean isScheduleOpen(){
        // Only 1 means the schedule is supported; 0 and any other value mean it is not.
        return 1 == schedule_status;
    }

    public boolean showGift(){
        // Reads the field rather than getApp_cfg, so an unset config gives false instead of a
        // default object. It needs scores open, a config present and "score" among its modules.
        return isScoresOpen() && app_cfg != null && app_cfg.getModule_array().contains("score");
    }
}
