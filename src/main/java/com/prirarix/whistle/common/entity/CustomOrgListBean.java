/*
 * Receives the user's custom groups, each a receiver of type 0 that takes part in the BaseOrgBean
 * selection tree. Every per-authority selection method ignores the authority it is given and reads
 * or writes the group's single selection state in ReceiverSelectionManager through BaseBean. The
 * stored name stays URL-encoded and is decoded only when read.
 */
package com.prirarix.whistle.common.entity;

import java.net.URLDecoder;
import java.util.List;

/**
 * Reply of getCustomGroupList: the user's own receiver groups.
 */
public class CustomOrgListBean {

    private List<GroupInfo> group_info;

    public List<GroupInfo> getGroup_info() {
        return group_info;
    }

    /**
     * A custom group; picked as a whole, never per authority.
     */
    public static class GroupInfo extends BaseOrgBean {

        /**
         * 0 marks custom groups as a receiver type.
         */
        private int receiverType = 0;

        private String group_id;
        /** URL-encoded, as the client sends it */
        private String group_name;
        /**
         * Counts of the orgs, users, ad-hoc groups and labels in the group; they are only read
         * here, never set.
         */
        private int org_count;
        private int user_count;
        private int adhoc_count;
        private int label_count;

        @Override
        public String getId() {
            return group_id;
        }

        @Override
        public String getName() {
            // Goes through the decoding getter, so getName gives readable text while
            // getRawGroup_name keeps the encoded form.
            return getGroup_name();
        }

        @Override
        public int getReceiverType() {
            return receiverType;
        }

        public String getGroup_id() {
            return group_id;
        }

        public void setGroup_id(String group_id) {
            this.group_id = group_id;
        }

        /**
         * The readable name.
         */
        public String getGroup_name() {
            try {
                // With UTF-8, "a+b" and "a%20b" both decode to "a b"; a malformed escape such as
                // "50%" throws, and the name is then returned still encoded.
                return group_name == null ? null : URLDecoder.decode(group_name, "UTF-8");
            } catch (Exception e) {
                return group_name;
            }
        }

        /**
         * The name as stored, still encoded.
         */
        public String getRawGroup_name() {
            return group_name;
        }

        /**
         * Stores the value as given, without encoding it; getGroup_name later decodes whatever is
         * stored here.
         */
        public void setGroup_name(String group_name) {
            this.group_name = group_name;
        }

        public int getOrg_count() {
            return org_count;
        }

        public int getUser_count() {
            return user_count;
        }

        public int getAdhoc_count() {
            return adhoc_count;
        }

        public int getLabel_count() {
            return label_count;
        }

        @Override
        public boolean isSelectedFrom(AuthorityBean authority) {
            // The authority argument is ignored: a group has one selection state, whichever
            // authority asks.
            return isSelected();
        }

        @Override
        public void setSelectedFrom(AuthorityBean authority, boolean selected) {
            setSelected(selected);
        }

        @Override
        public boolean isParentSelectedFrom(AuthorityBean authority) {
            // Always false, so no parent selection ever makes a group count as selected.
            return false;
        }

        @Override
        public int getSelectedChildCount(String path) {
            // The path is ignored; the inherited getSelectChildTotalCount gives the same count
            // whatever branch asks.
            return getSelectChildTotalCount();
        }

        @Override
        public void removeSelectedFrom(AuthorityBean authority) {
            setSelected(false);
        }

        @Override
        public List<? extends BaseOrgBean> getTreeList(OrgTreeBean bean) {
            // Groups come from the tree's group list, unlike authorities, for which no tree lists
            // anything.
            return bean.getGroup();
        }
    }
}
