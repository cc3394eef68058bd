package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * Reply of getUsrAuthority: whether the user may send notices (flag), official notices (isAuthor)
 * and SMS copies, the SMS template, and the authorities with the orgs shown by default.
 */
public class AuthorityListBean {

    /**
     * flag and isAuthor are passed on as the raw ints sent, with no boolean made of them.
     */
    private int flag;
    private int isAuthor;
    private int can_send_sms;
    /** 1 when the SMS copy is on by default */
    private int send_sms_open;
    /** 1 when the SMS text must follow the template */
    private int sms_template_flag;
    private String sms_template_text;
    /**
     * Kept as text, unlike the int flags above.
     */
    private String sms_url_flag;
    /**
     * Both lists are null, not empty, when the reply omits them.
     */
    private List<AuthorityBean> authority;
    private List<OrgInfoBean> defaultOrg;

    public int getFlag() {
        return flag;
    }

    public int getIsAuthor() {
        return isAuthor;
    }

    public boolean canSendSMS() {
        // Only 1 counts; a missing field reads as 0, so SMS is off.
        return can_send_sms == 1;
    }

    public boolean isSendSMSOpen() {
        return send_sms_open == 1;
    }

    public int getSms_template_flag() {
        return sms_template_flag;
    }

    public String getSms_template_text() {
        return sms_template_text;
    }

    public String getSms_url_flag() {
        return sms_url_flag;
    }

    public List<AuthorityBean> getAuthority() {
        return authority;
    }

    public List<OrgInfoBean> getDefaultOrg() {
        return defaultOrg;
    }
}
