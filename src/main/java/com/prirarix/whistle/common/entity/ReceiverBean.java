/*
 * Groups the receivers of one notice into five lists by kind: org, user, ad-hoc group, label and
 * custom group. No getter guards against null, so each list stays null until it is set, and
 * callers must handle that.
 */
package com.prirarix.whistle.common.entity;

import java.util.List;

/**
 * The receivers a notice was sent to, as stored with it: orgs, users, ad-hoc groups, labels and
 * custom groups.
 */
public class ReceiverBean {

    private List<OrgInfoBean> org;
    private List<OrgUserBean> user;
    private List<AuthAdhocBean> adhoc;
    private List<AuthLabelBean> label;
    /**
     * Custom groups reuse the group type of CustomOrgListBean rather than a type of their own.
     */
    private List<CustomOrgListBean.GroupInfo> custom;

    public List<OrgInfoBean> getOrg() {
        return org;
    }

    public void setOrg(List<OrgInfoBean> org) {
        this.org = org;
    }

    public List<OrgUserBean> getUser() {
        return user;
    }

    public void setUser(List<OrgUserBean> user) {
        this.user = user;
    }

    public void setAdhoc(List<AuthAdhocBean> adhoc) {
        this.adhoc = adhoc;
    }

    public void setLabel(List<AuthLabelBean> label) {
        this.label = label;
    }

    public List<CustomOrgListBean.GroupInfo> getCustom() {
        return custom;
    }

    public void setCustom(List<CustomOrgListBean.GroupInfo> custom) {
        this.custom = custom;
    }
}
