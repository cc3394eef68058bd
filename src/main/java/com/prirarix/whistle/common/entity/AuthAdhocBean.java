/*
 * Represents a temporary group in the organization selection tree, selected per authority rather
 * than through parent nodes. setSelectedFrom adds or removes an authority in selectedFrom and
 * keeps the personal manager's adhoc map in step: the group is put into the map when it is first
 * selected and removed once no authority selects it. The id is the organization id, and groups
 * sort by that id as a number, in descending order.
 */
package com.prirarix.whistle.common.entity;

import com.google.gson.annotations.Expose;
import com.prirarix.whistle.common.app.WhistleApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 临时群
 */
public class AuthAdhocBean extends BaseOrgBean implements Comparable<AuthAdhocBean> {
    /**
     * Receiver type 3 is returned by getReceiverType for temporary groups.
     */
    private int receiverType = 3;
    @Expose(serialize = false)
    private List<AuthorityBean> selectedFrom = new ArrayList<AuthorityBean>(); // 记录被哪些权限选中
    @Expose(serialize = false)
    private List<AuthorityBean> tempSelectedFrom = new ArrayList<>();


    /**
     * 重写，因为选择是针对权限
     */
    @Override
    public boolean isSelectedFrom(AuthorityBean cls) {
        // Matches by authority id, not by object identity, so another AuthorityBean with the same
        // id counts as selecting this group.
        for (AuthorityBean authority : selectedFrom) {
            if (authority.getAuthority_id().equals(cls.getAuthority_id())) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean isParentSelectedFrom(AuthorityBean cls) {
        return false;
    }
    
    @Override
    public void removeSelectedFrom(AuthorityBean cls) {
        for (AuthorityBean authority : selectedFrom) {
            if (authority.getAuthority_id().equals(cls.getAuthority_id())) {
                // Removing inside the for-each loop is harmless only because the loop breaks right
                // after the removal.
                selectedFrom.remove(authority);
                break;
            }
        }
    }
    
    /**
     * 重写设置是否被选中的方法
     */
    @Override
    public void setSelectedFrom(AuthorityBean cls, boolean selected) {
        Map<String, AuthAdhocBean> downTreeMap = WhistleApplication.getInstance2().getPersonalManager().getAuthAdhocMap();
        // Requests that would change nothing are skipped, so the same authority id is never added
        // twice.
        if (selected != isSelectedFrom(cls)) {
            if (selected) {
                selectedFrom.add(cls);
                downTreeMap.put(getId(), this);
            } else {
                removeSelectedFrom(cls);
                // The group leaves the map only after its last selecting authority is removed.
                if (selectedFrom.size() == 0) {
                    downTreeMap.remove(getId());
                }
            }
        }
    }

    /**
     * 返回组织树中的临时群列表
     */
    @Override
    public List<? extends BaseOrgBean> getTreeList(OrgTreeBean orgTreeBean) {
        return orgTreeBean.getAdhoc();
    }

    /**
     * @return 一定是0
     */
    @Override
    public int getSelectedChildCount(String receiver_id) {
        return 0;
    }

    @Override
    public boolean isCanChecked() {
        return super.isCanChecked();
    }

    
    @Override
    public int getReceiverType() {
        return receiverType;
    }

    /** 部门id */
    @Override
    public String getId() {
        return getOrganization_id();
    }

    @Override
    public int compareTo(AuthAdhocBean another) {
        // Sorts in descending numeric order: with ids "5" (this) and "12" (another), 12 - 5 = 7
        // places this group after the other. A non-numeric id throws NumberFormatException.
        return Integer.parseInt(another.getId()) - Integer.parseInt(getId());
    }

}
