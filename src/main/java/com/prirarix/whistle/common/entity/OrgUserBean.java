/*
 * Tracks one organization member's place in a receiver-selection tree, along two tracks that share
 * the selection maps held by the application's personal manager. The plain track uses selectParent
 * and the manager's updateSelection. The per-authority track records in selectedFrom which
 * authorities the user was picked under, and in parentList its parent organization for each
 * authority. Changing a selection walks up through the parent nodes and, when a covered child is
 * unticked, sideways to its siblings. The rebuildParentTree methods re-link freshly loaded beans
 * into the cached org trees, so the same map lookups return this instance.
 */
package com.prirarix.whistle.common.entity;

import com.google.gson.annotations.Expose;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrgUserBean extends UserBean implements Comparable<OrgUserBean> {
    
    public static final int TYPE_ORGANIZATION = 0;
    
    public static final int TYPE_PERSON = 1;
    
    /**
     * Marked serialize=false, so this is not written when Gson is built to honor Expose
     * annotations.
     */
    @Expose(serialize = false)
    private List<AuthorityBean> selectedFrom = new ArrayList<>();
    
    @Expose(serialize = false)
    private List<AuthorityBean> tempSelectedFrom = new ArrayList<>();
    
    @Expose(serialize = false)
    private Map<String, OrgInfoBean> parentList = new HashMap<>();
    
    private String org_name;
    
    /**
     * These transient fields are filled from the application singleton when the object is
     * constructed, and both Java serialization and Gson's default settings skip them.
     */
    private transient ReceiverSelectionManager selectedManager = WhistleApplication.getInstance2().getPersonalManager();
    
    private transient Map<String, OrgTreeBean> orgTreeInfoManager = WhistleApplication.getInstance2().getPersonalManager()
            .getOrgTreeMap();
    
    private transient Map<String, OrgInfoBean> selectedOrgInfoManager = WhistleApplication.getInstance2()
            .getPersonalManager().getOrgInfoMap();
    
    private transient Map<String, OrgUserBean> selectedUserInfoManager = WhistleApplication.getInstance2()
            .getPersonalManager().getOrgUserMap();
    
    public List<AuthorityBean> getSelectedFrom() {
        return selectedFrom;
    }
    
    public List<AuthorityBean> getTempSelectedFrom() {
        return tempSelectedFrom;
    }
    
    public void setTempSelectedFrom(List<AuthorityBean> tempSelectedFrom) {
        this.tempSelectedFrom = tempSelectedFrom;
    }
    
    @Override
    public boolean isSelected() {
        return selectedManager.isSelected(this);
    }
    
    @Override
    public void setSelected(boolean isSelect) {
        setSelected(isSelect, true);
    }
    
    /**
     * When is1checkup is false, the parent is not notified. If a checkable ancestor is already
     * selected, it is not notified either, because it already covers this user.
     */
    public void setSelected(boolean isSelect, boolean is1checkup) {
        selectedManager.updateSelection(isSelect, this);
        if (is1checkup && selectParent != null && !isParentSelected()) {
            selectParent.onChildSelectChanged(isSelect, 2);
        }
        // Unticking a user whose ancestor is ticked removes the ancestor's blanket selection and
        // ticks the siblings instead. Ticking a user lets a checkable parent check whether all of
        // its children are now ticked.
        if (!isSelect && isParentSelected()) {
            setOtherItemSelect();
        } else if (isSelect && selectParent != null && selectParent.isCanChecked()) {
            selectParent.checkIsAllChildSelect();
        }
    }
    
    /**
     * Walks up through selectParent only while each node is checkable, and stops at the first
     * non-checkable node with false.
     */
    public boolean isParentSelected() {
        boolean result = false;
        if (selectParent != null && selectParent.isCanChecked()) {
            result = selectParent.isSelected();
            if (!result) {
                result = selectParent.isParentSelected();
            }
        }
        return result;
    }
    
    /**
     * The parent is cleared first, then every org, adhoc and label entry is ticked, along with
     * every user except this one, in the tree stored under this user's select path.
     */
    private void setOtherItemSelect() {
        if (selectParent != null) {
            selectParent.setSelected(false);
            OrgTreeBean selectParentTree = orgTreeInfoManager.get(getSelectPath());
            if (selectParentTree != null) {
                List<OrgInfoBean> orgList = selectParentTree.getOrg();
                for (OrgInfoBean orgInfo : orgList) {
                    orgInfo.setSelected(true);
                }
                List<OrgUserBean> userList = selectParentTree.getUser();
                for (OrgUserBean orgUserBean : userList) {
                    if (!orgUserBean.getUser_id().equals(this.getUser_id())) {
                        orgUserBean.setSelected(true);
                    }
                }
                List<AuthAdhocBean> adhocList = selectParentTree.getAdhoc();
                for (AuthAdhocBean adhocBean : adhocList) {
                    adhocBean.setSelected(true);
                }
                List<AuthLabelBean> labelList = selectParentTree.getLabel();
                for (AuthLabelBean labelBean : labelList) {
                    labelBean.setSelected(true);
                }
            }
        }
    }
    
    /**
     * Matches by authority_id rather than identity, so a different bean for the same authority
     * also counts.
     */
    public boolean isSelectedFrom(AuthorityBean authorityBean) {
        for (AuthorityBean one : selectedFrom) {
            if (one.getAuthority_id().equals(authorityBean.getAuthority_id())) {
                return true;
            }
        }
        return false;
    }
    
    public void removeSelectedFrom(AuthorityBean authorityBean) {
        for (AuthorityBean one : selectedFrom) {
            if (one.getAuthority_id().equals(authorityBean.getAuthority_id())) {
                // The break is needed because removing from selectedFrom inside the for-each and
                // then continuing would throw ConcurrentModificationException.
                selectedFrom.remove(one);
                break;
            }
        }
    }
    
    public void setSelectedFrom(AuthorityBean authorityBean, boolean isSelect) {
        setSelectedFrom(authorityBean, isSelect, true);
    }
    
    public void setSelectedFrom(AuthorityBean authorityBean, boolean isSelect, boolean is1checkup) {
        // Reads the map again on every call, so the current map from the manager is used instead
        // of the one captured at construction.
        selectedUserInfoManager = WhistleApplication.getInstance2().getPersonalManager().getOrgUserMap();
        // Runs when the state actually changes, or when an ancestor is selected from this
        // authority. That way unticking still redistributes even if this user never held the
        // authority itself.
        if ((isSelect != isSelectedFrom(authorityBean)) || isParentSelectedFrom(authorityBean)) {
            if (isSelect) {
                selectedFrom.add(authorityBean);
                selectedUserInfoManager.put(getUser_id(), this);
            } else {
                removeSelectedFrom(authorityBean);
                // The user leaves the shared map only after its last authority is removed.
                if (selectedFrom.size() == 0) {
                    selectedUserInfoManager.remove(getUser_id());
                }
            }
            
            OrgInfoBean parentOrgInfoBean = parentList.get(authorityBean.getAuthority_id());
            // The parent hears about the change only when no ancestor already covers this
            // authority.
            if (parentOrgInfoBean != null && !isParentSelectedFrom(authorityBean) && is1checkup) {
                parentOrgInfoBean.onChildSelectedChange(authorityBean, isSelect, 1, 1);
            }
            if (!isSelect && isParentSelectedFrom(authorityBean) && is1checkup) {// 存在父级已勾选且从该权限点选中的，需要给其他同级子项从该权限点勾选
                addSelectedFrom(authorityBean);
            } else if (isSelect) {
                if (parentOrgInfoBean != null && parentOrgInfoBean.isCanChecked()) {
                    parentOrgInfoBean.checkIsAllChildChecked(authorityBean);
                }
            }
        }
    }
    
    /**
     * Replaces the parent's selection with selections on every sibling. Sibling users are ticked
     * with is1checkup false so they don't each notify the parent, and a single batched
     * notification is sent afterwards. For example, with four users in the tree, this user is
     * skipped and changeSize is 3.
     */
    private void addSelectedFrom(AuthorityBean authorityBean) {
        OrgInfoBean parentOrgInfoBean = parentList.get(authorityBean.getAuthority_id());
        if (parentOrgInfoBean != null) {
            parentOrgInfoBean.setSelectedFrom(authorityBean, false);
            OrgTreeBean selectParentTree = orgTreeInfoManager.get(ReceiverSelectionManager
                    .buildOrgKey(parentOrgInfoBean, authorityBean));
            if (selectParentTree != null) {
                List<OrgInfoBean> orgList = selectParentTree.getOrg();
                if (orgList != null) {
                    for (OrgInfoBean orgInfo : orgList) {
                        orgInfo.setSelectedFrom(authorityBean, true);
                    }
                }
                List<OrgUserBean> userList = selectParentTree.getUser();
                int changeSize = 0;
                if (userList != null) {
                    for (OrgUserBean user : userList) {
                        if (!user.getUser_id().equals(this.getUser_id())) {
                            changeSize++;
                            user.setSelectedFrom(authorityBean, true, false);
                        }
                    }
                    if (changeSize != 0) {
                        parentOrgInfoBean.onChildSelectedChange(authorityBean, true, (int) changeSize,//保证参数3为OrgUserBean的总数
                                1);
                    }
                }
                
            }
        }
    }
    
    public OrgUserBean() {
        
    }
    
    public String getOrg_name() {
        return org_name;
    }
    
    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }
    
    public void addParentInfo(AuthorityBean authorityBean, OrgInfoBean orgInfoBean) {
        addParentInfo(authorityBean.getAuthority_id(), orgInfoBean);
    }
    
    public void addParentInfo(String authority_id, OrgInfoBean orgInfoBean) {
        this.getParentList().put(authority_id, orgInfoBean);
    }
    
    public OrgInfoBean getParentInfo(AuthorityBean authorityBean) {
        return getParentInfo(authorityBean.getAuthority_id());
    }
    
    /**
     * A linear scan over the entries, which gives the same result as parentList.get for non-null
     * ids. authority_id must not be null, since equals is called on it.
     */
    public OrgInfoBean getParentInfo(String authority_id) {
        OrgInfoBean result = null;
        for (Map.Entry<String, OrgInfoBean> entry : parentList.entrySet()) {
            if (authority_id.equals(entry.getKey())) {
                result = entry.getValue();
                break;
            }
        }
        return result;
    }
    
    public Map<String, OrgInfoBean> getParentList() {
        // Recreates the map lazily, for example after setParentList(null).
        if (parentList == null) {
            parentList = new HashMap<>();
        }
        return parentList;
    }
    
    public void setParentList(Map<String, OrgInfoBean> parentList) {
        this.parentList = parentList;
    }
    
    /**
     * Checks, for one authority at a time, whether any checkable ancestor up the parentList chain
     * is selected from it.
     */
    public boolean isParentSelectedFrom(AuthorityBean authorityBean) {
        boolean result = false;
        OrgInfoBean pNode = parentList.get(authorityBean.getAuthority_id());
        if (pNode != null && pNode.isCanChecked()) {
            result = pNode.isSelectedFrom(authorityBean);
            if (!result) {
                result = pNode.isParentSelectedFrom(authorityBean);
            }
        }
        
        return result;
    }
    
    /**
     * 取消勾选
     */
    public void removeSelected() {
        // Iterates backwards because each setSelectedFrom(false) call removes the item from
        // selectedFrom. Going from the end keeps the remaining indices valid.
        for (int i = selectedFrom.size() - 1; i >= 0; i--) {
            AuthorityBean sItem = selectedFrom.get(i);
            setSelectedFrom(sItem, false);
        }
    }
    
    public void copySelectedFrom() {
        // Takes a snapshot of the current authorities into the existing temp list, which holds the
        // same bean references.
        tempSelectedFrom.clear();
        tempSelectedFrom.addAll(selectedFrom);
    }
    
    public void rebuildParentTree(String authority_id, OrgInfoBean orgInfoBean) {
        ReceiverSelectionManager selectedManager = ReceiverSelectionManager.getInstance();
        Map<String, OrgTreeBean> orgTreeInfoManager = selectedManager.getOrgTreeMap();
        // Tree keys take the form organization id + "_" + authority id.
        OrgTreeBean orgTree = orgTreeInfoManager.get(orgInfoBean.getOrganization_id() + "_" + authority_id);
        if (orgTree != null) {
            List<OrgUserBean> userList = orgTree.getUser();
            // Matches by user_id rather than identity, so another bean for the same user is found.
            int index = -1;
            for (int i = 0; i < userList.size(); i++) {
                if (userList.get(i).getUser_id().equals(getUser_id())) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                // The cached tree now points to this instance. The method then climbs one level,
                // records the matching org from the parent tree as this user's parent, and lets
                // that org continue the rebuild upward.
                userList.set(index, this);
                OrgInfoBean parentInfoBean = orgInfoBean.getParentInfo(authority_id);
                if (parentInfoBean != null) {
                    OrgTreeBean parentOrgTree = orgTreeInfoManager.get(parentInfoBean.getOrganization_id() + "_"
                            + authority_id);
                    if (parentOrgTree != null) {
                        List<OrgInfoBean> orgList = parentOrgTree.getOrg();
                        if (orgList != null) {
                            index = orgList.indexOf(orgInfoBean);
                            if (index != -1) {
                                OrgInfoBean org = orgList.get(index);
                                addParentInfo(authority_id, org);
                                parentInfoBean = org.getParentInfo(authority_id);
                                if (parentInfoBean != null) {
                                    org.rebuildParentTree(authority_id, parentInfoBean);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The same re-linking as above for the plain track: the tree is keyed by the select path,
     * users are matched by getId, and the walk climbs through selectParent.
     */
    public void rebuildParentTree() {
        ReceiverSelectionManager selectedManager = ReceiverSelectionManager.getInstance();
        Map<String, OrgTreeBean> orgTreeInfoManager = selectedManager.getOrgTreeMap();
        OrgTreeBean orgTree = orgTreeInfoManager.get(getSelectPath());
        if (orgTree != null) {
            List<OrgUserBean> userList = orgTree.getUser();
            int index = -1;
            for (int i = 0; i < userList.size(); i++) {
                if (userList.get(i).getId().equals(getId())) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                userList.set(index, this);
                if (selectParent != null) {
                    selectParent.rebuildParentTree();
                }
            }
        }
    }
    
    @Override
    public boolean equals(Object o) {
        // Identity equality, so List.indexOf, contains and remove only find this exact bean, never
        // another bean with the same user id.
        return this == o;
    }
    
    @Override
    public int compareTo(OrgUserBean another) {
        // Sorts in descending numeric user id order. For ids "5" and "9", comparing 5 against 9
        // gives 9 - 5 = 4, so 5 sorts after 9. Ids must parse as integers, or a
        // NumberFormatException is thrown.
        return Integer.parseInt(another.getUser_id()) - Integer.parseInt(getUser_id());
    }
}
