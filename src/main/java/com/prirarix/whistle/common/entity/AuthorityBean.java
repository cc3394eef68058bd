package com.prirarix.whistle.common.entity;

import java.util.Collections;
import java.util.List;

/**
 * One authority of the user to send notices, e.g. to the teachers of a grade. Opening it lists
 * the orgs it reaches, which are then selected per authority.
 */
public class AuthorityBean extends BaseOrgBean {

    /**
     * 5 marks authorities as a receiver type.
     */
    private int receiverType = 5;

    /**
     * Gson fills these from the reply; getSelectKey turns authority_id 12 into "5-12".
     */
    private String authority_id;
    private String authority_name;

    {
        // No row offers an authority's own check box and the selection JSON has no place for one,
        // so choosing all it reaches leaves those orgs chosen instead of the authority.
        canChecked = false;
    }

    @Override
    public String getId() {
        return authority_id;
    }

    @Override
    public String getName() {
        return authority_name;
    }

    @Override
    public int getReceiverType() {
        return receiverType;
    }

    public String getAuthority_id() {
        return authority_id;
    }

    public void setAuthority_id(String authority_id) {
        this.authority_id = authority_id;
    }

    public String getAuthority_name() {
        return authority_name;
    }

    /**
     * An authority is picked as a whole, not through another authority.
     */
    @Override
    public boolean isSelectedFrom(AuthorityBean authority) {
        // The authority argument is ignored, so the answer is the same from every path.
        return isSelected();
    }

    @Override
    public void setSelectedFrom(AuthorityBean authority, boolean selected) {
        setSelected(selected);
    }

    @Override
    public boolean isParentSelectedFrom(AuthorityBean authority) {
        // Nothing sits above an authority, so no parent's choice ever covers it.
        return false;
    }

    @Override
    public int getSelectedChildCount(String path) {
        // The path is not used here; the count is the same for every path.
        return getSelectChildTotalCount();
    }

    @Override
    public void removeSelectedFrom(AuthorityBean authority) {
        setSelected(false);
    }

    /**
     * Authorities head the tree, so no tree lists them.
     */
    @Override
    public List<? extends BaseOrgBean> getTreeList(OrgTreeBean bean) {
        return Collections.emptyList();
    }
}
