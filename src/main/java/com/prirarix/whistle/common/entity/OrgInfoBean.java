/*
 * Models an organization node in a receiver-selection tree. For each authority id it records
 * whether the node itself is selected, which parent it hangs under, and how many orgs and users
 * below it are selected. setSelectedFrom first clears the node's direct children found in the
 * shared org-tree map. It then updates selectedFrom and the shared selected-org map and pushes
 * count changes up the parentList chain through onChildSelectedChange. On selection it asks the
 * parent to check whether all of its direct children are now selected.
 */
package com.prirarix.whistle.common.entity;

import com.google.gson.annotations.Expose;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;
import com.prirarix.whistle.common.utils.AppLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组织信息
 */
public class OrgInfoBean extends BaseOrgBean implements Serializable, Cloneable, Comparable<OrgInfoBean> {

    /**
     * These values are used both as receiverType and as the type argument of
     * onChildSelectedChange, where they choose which count map changes.
     */
    public static final int TYPE_ORGANIZATION = 0;
    public static final int TYPE_USER = 1;

	private static final long serialVersionUID = -5450223908684867427L;

    /**
     * Lazily created shared placeholder nodes that are not checkable; see getSearchOrg and
     * getTreeOrg.
     */
    private static OrgInfoBean SEARCH_ORG;

    private static OrgInfoBean ORG_TREE;
	
	private List<AuthorityBean> auth;
	
	public List<AuthorityBean> getAuth() {
		// Creates and keeps an empty list on the first call, so callers never get null and items
		// they add persist.
		if (auth == null) {
			auth = new ArrayList<AuthorityBean>();
		}
		return auth;
	}
	
	public void setAuth(List<AuthorityBean> auth) {
		this.auth = auth;
	}
	
	@Override
	public String getId() {
		return getOrganization_id();
	}
	
	private String path;
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	private String authority_id;
	
	public String getAuthority_id() {
		return authority_id;
	}
	
	public void setAuthority_id(String authority_id) {
		this.authority_id = authority_id;
	}
	
	private List<OrgInfoBean> orgPath;
	
	public List<OrgInfoBean> getOrgPath() {
		return orgPath;
	}
	
	public void setOrgPath(List<OrgInfoBean> orgPath) {
		this.orgPath = orgPath;
	}
	
	/**
	 * Starts as TYPE_USER until setReceiverType is called.
	 */
	private int receiverType = TYPE_USER;
	
	/**
	 * 获取样式
	 * @see #TYPE_ORGANIZATION
	 * @see #TYPE_USER
	 */
	@Override
	public int getReceiverType() {
		return receiverType;
	}
	
	public void setReceiverType(int receiverType) {
		this.receiverType = receiverType;
	}
	
	/**
	 * 记录由哪些权限导致选中
	 */
	@Expose(serialize = false)
	private List<AuthorityBean> selectedFrom = new ArrayList<AuthorityBean>();
	
	public List<AuthorityBean> getSelectedFrom() {
		return selectedFrom;
	}
	
	@Expose(serialize = false)
	private List<AuthorityBean> tempSelectedFrom = new ArrayList<AuthorityBean>();
	
	public List<AuthorityBean> getTempSelectedFrom() {
		return tempSelectedFrom;
	}
	
	public void setTempSelectedFrom(List<AuthorityBean> tempSelectedFrom) {
		this.tempSelectedFrom = tempSelectedFrom;
	}
	
	private String schema_name;
	
	public String getSchema_name() {
		return schema_name;
	}

	@Override
	public boolean isSelectedFrom(AuthorityBean from) {
		// Matches by authority id rather than by object identity, so a different AuthorityBean
		// instance with the same id counts as selected.
		for (AuthorityBean fromAuthority : selectedFrom) {
			if (fromAuthority.getAuthority_id().equals(from.getAuthority_id())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void removeSelectedFrom(AuthorityBean from) {
		
		// Removes only the first entry with a matching id and returns at once, so iteration stops
		// right after the list is modified.
		for (AuthorityBean author : selectedFrom) {
			if (author.getAuthority_id().equals(from.getAuthority_id())) {
				selectedFrom.remove(author);
				return;
			}
		}
		
	}
	
	@Override
	public void setSelectedFrom(AuthorityBean from, boolean selected) {
		// Passes true so that parent counts and the all-children check are updated.
		setSelectedFrom(from, selected, true);
	}
	
	public void setSelectedFrom(AuthorityBean from, boolean selected, boolean isFireChildChecked) {
		
		// The selected-org and org-tree maps are fetched again on every call, because the transient
		// fields are null after deserialization.
		selectedOrgInfoManager = WhistleApplication.getInstance2().getPersonalManager().getOrgInfoMap();
		orgTreeInfoManager = WhistleApplication.getInstance2().getPersonalManager().getOrgTreeMap();
		
		// Looked up before any state changes; it is null for a node that has no parent link under
		// this authority.
		OrgInfoBean parent = parentList.get(from.getAuthority_id());
		
		// 先把子类的选择去掉
		removeChildSelectedFrom(from);
		
		// Children were already cleared above, so even this early return leaves the subtree
		// unselected.
		if (selected == isSelectedFrom(from) && !isParentSelectedFrom(from)) {
			// 状态和记录状态一致
			return;
		}
		
		if (selected) {
			selectedFrom.add(from);
			// 选中的信息立刻放入缓存
			selectedOrgInfoManager.put(ReceiverSelectionManager.buildOrgKey(this, from), this);
		} else {
			removeSelectedFrom(from);
			// The cache entry for this authority is dropped; entries for other authorities stay.
			selectedOrgInfoManager.remove(ReceiverSelectionManager.buildOrgKey(this, from));
		}
		
		// Adds or subtracts one in the parent's org count, and the parent forwards it upward.
		// Skipped when isFireChildChecked is false, so removeChildSelectedFrom can report a whole
		// batch in one call.
		if (parent != null && !isParentSelectedFrom(from) && isFireChildChecked) {// 表面不是父节点的选择导致的
			parent.onChildSelectedChange(from, selected, 1, TYPE_ORGANIZATION);
		}
		
		if (!selected && isParentSelectedFrom(from) && isFireChildChecked) { // 表明为因为父节点选择导致的
			setOtherItemSelectedFrom(from);
		}
		
		// Can cascade. Example: a parent has two child users and one is selected. Selecting the
		// second makes the direct count 2, which equals the total of 2. The parent then selects
		// itself, and its removeChildSelectedFrom clears both children.
		if (selected && parent != null && parent.isCanChecked()) {
			parent.checkIsAllChildChecked(from);
		}
		
	}
	
	/**
	 * Turns a parent-wide selection into individual ones: the parent is unselected, then every
	 * sibling org and every user in the parent's tree is selected.
	 */
	private void setOtherItemSelectedFrom(AuthorityBean authority) {
		OrgInfoBean parent = parentList.get(authority.getAuthority_id());
		if (parent != null) {
			parent.setSelectedFrom(authority, false);
			
			OrgTreeBean orgTree = orgTreeInfoManager.get(ReceiverSelectionManager.buildOrgKey((BaseOrgBean) parent, authority));
			
			if (orgTree != null) {
				List<OrgInfoBean> orgList = orgTree.getOrg();
				
				if (orgList != null) {
					for (OrgInfoBean orgInfo : orgList) {
						// Orgs are compared by organization id so that this node itself is
						// skipped.
						if (!orgInfo.getOrganization_id().equals(
						        organization_id)) {
							orgInfo.setSelectedFrom(authority, true);
						}
					}
				}
				
				List<OrgUserBean> userList = orgTree.getUser();
				
				if (userList != null) {
					for (OrgUserBean orgUserBean : userList) {
						orgUserBean.setSelectedFrom(authority, true);
					}
				}
			}
			
		}
	}
	
	/**
	 * Each child is cleared with isFireChildChecked false so that it does not notify this node one
	 * by one. The counts are then reduced in a single call per type, which also reaches every
	 * ancestor. Example: three selected users give one call with change 3.
	 */
	private void removeChildSelectedFrom(AuthorityBean authority) {
		OrgTreeBean orgTree = orgTreeInfoManager.get(ReceiverSelectionManager.buildOrgKey((BaseOrgBean) this, authority));
		
		if (orgTree != null) {
			
			List<OrgInfoBean> orgList = orgTree.getOrg();
			if (orgList != null) {
				int removeCount = 0;
				// A child that is partly selected through its own children is also cleared, so the
				// whole subtree is cleared; only children selected themselves are counted here.
				for (OrgInfoBean org : orgList) {
					if (org.isSelectedFrom(authority) || 
							org.getSelectedChildOrgCount(authority.getAuthority_id()) != 0 ||
							org.getSelectedChildUserCount(authority.getAuthority_id()) != 0) {
						if (org.isSelectedFrom(authority)) {
							removeCount++;
						}
						// For a child org this runs its own removeChildSelectedFrom first, so
						// deeper levels are emptied before this level.
						org.setSelectedFrom(authority, false, false);
					}
				}
				if (removeCount != 0) {
					onChildSelectedChange(authority, false, removeCount, TYPE_ORGANIZATION);
				}
			}
			
			List<OrgUserBean> userList = orgTree.getUser();
			if (userList != null) {
				int removeCount = 0;
				for (OrgUserBean user : userList) {
					if (user.isSelectedFrom(authority)) {
						user.setSelectedFrom(authority, false, false);
						removeCount++;
					}
				}
				
				if (removeCount != 0) {
					onChildSelectedChange(authority, false, removeCount, TYPE_USER);
				}
				
			}
						
		}
	}
	
	/**
	 * Maps an authority id to this node's parent in that authority's tree, so one node can have a
	 * different parent per authority.
	 */
	@Expose(serialize = false)
	private Map<String, OrgInfoBean> parentList = new HashMap<String, OrgInfoBean>();
	
	/**
	 * 获取自己的父节点
	 */
	public OrgInfoBean getParentInfo(AuthorityBean adhocid) {
		return getParentInfo(adhocid.getAuthority_id());
	}
	
	/**
	 * 获取自己的父节点
	 */
	public OrgInfoBean getParentInfo(String adhocId) {
		// Behaves like a map get and returns null when no entry exists; adhocId must be non-null
		// because equals is called on it.
		for (Map.Entry<String, OrgInfoBean> it : parentList.entrySet()) {
			if (adhocId.equals(it.getKey())) {
				return it.getValue();
			}
		}
		return null;
	}
	
	public void addParentInfo(AuthorityBean authority, OrgInfoBean parent) {
		addParentInfo(authority.getAuthority_id(), parent);
	}
	
	public void addParentInfo(String adhocId, OrgInfoBean parent) {
		// Goes through getParentList, which recreates the map if it is null.
		getParentList().put(adhocId, parent);
	}
	
	/**
	 * 存放选择的子节点组织和用户数量
	 */
	private Map<String, Integer> selectChildOrgCountList = new HashMap<String, Integer>();
	private Map<String, Integer> selectChildUserCountList = new HashMap<String, Integer>();
	
	public int getSelectedChildUserCount(String adhocId) {
		return selectChildUserCountList.get(adhocId) == null? 
				0 : selectChildUserCountList.get(adhocId);
	}
	
	public int getSelectedChildOrgCount(String adhocId) {
		return selectChildOrgCountList.get(adhocId) == null? 
				0 : selectChildOrgCountList.get(adhocId);
	}
	
	@Override
	public int getSelectedChildCount(String adhocId) {
		return getSelectedChildOrgCount(adhocId) + getSelectedChildUserCount(adhocId);
	}
	
	/**
	 * 处理子节点选择的变化
	 * 
	 * @param change
	 *            变化的数量
	 */
	public void onChildSelectedChange(AuthorityBean authority, boolean isInc, int change, int type) {
		
		OrgInfoBean parent = parentList.get(authority.getAuthority_id());
		
		switch (type) {
		case TYPE_ORGANIZATION:
			Integer bouthCount = selectChildOrgCountList.get(authority.getAuthority_id());
			int orgCount = bouthCount == null? 0 : bouthCount;
			
			AppLogger.debug(OrgInfoBean.class.getSimpleName(), name + "  before  selected child org count : " + orgCount);
			
			// Example: a count of 1 with isInc true and change 2 becomes 3; with isInc false it
			// becomes -1.
			orgCount = isInc? orgCount + change : orgCount - change;
			selectChildOrgCountList.put(authority.getAuthority_id(), orgCount);
			
			AppLogger.debug(OrgInfoBean.class.getSimpleName(), name + "  after selected child org count : " + orgCount);
			break;
		case TYPE_USER:
			Integer bothCount = selectChildUserCountList.get(authority.getAuthority_id());
			int userCount = bothCount == null? 0 : bothCount;
			
			AppLogger.debug(OrgInfoBean.class.getSimpleName(), name + "  before  selected child org count : " + userCount);
			
			userCount = isInc? userCount + change : userCount - change;
			selectChildUserCountList.put(authority.getAuthority_id(), userCount);
			
			AppLogger.debug(OrgInfoBean.class.getSimpleName(), name + "  after selected child user count : " + userCount);
			break;
		}
		
		// Recursion runs to the root, so each ancestor's count is a total for its whole subtree.
		// One user selected two levels down raises both the parent's and the grandparent's user
		// count by 1.
		if (null != parent) {
			parent.onChildSelectedChange(authority, isInc, change, type);
		}
	}
	
	public void checkIsAllChildChecked(AuthorityBean authority) {
		// Refetched because the transient field can be null after deserialization.
		orgTreeInfoManager = WhistleApplication.getInstance2().getPersonalManager().getOrgTreeMap();
		OrgTreeBean orgTree = orgTreeInfoManager.get(ReceiverSelectionManager.buildOrgKey((BaseOrgBean) this, authority));
		
		// An org with no children in the map is never auto-selected.
		if (orgTree == null || (orgTree.getOrg().size() == 0 && orgTree.getUser().size() == 0)) {
			return;
		}
		
		int TotalCount = orgTree.getOrg().size() + orgTree.getUser().size();
		
		// Totals include grandchildren passed up by onChildSelectedChange, so the direct children
		// that are themselves selected are counted here instead.
		int selectDirectCount = 0;
		for (OrgInfoBean org : orgTree.getOrg()) {
			if (org.isSelectedFrom(authority)) {
				selectDirectCount++;
			}
		}
		for (OrgUserBean user : orgTree.getUser()) {
			if (user.isSelectedFrom(authority)) {
				selectDirectCount++;
			}
		}
		if (TotalCount == selectDirectCount) {
			// Selecting with fire true clears the children again and may trigger the same check in
			// this node's own parent.
			setSelectedFrom(authority, true, true);
		}
		
	}
	
	@Override
	public boolean isParentSelectedFrom(AuthorityBean authority) {
		// Returns false for every org node, so in setSelectedFrom the parent-driven checks depend
		// only on their other conditions.
		return false;
	}
	
	public Map<String, OrgInfoBean> getParentList() {
		// Lazily recreated so that callers such as addParentInfo never get null.
		if (parentList == null) {
			parentList = new HashMap<String, OrgInfoBean>();
		}
		return parentList;
	}
	
	public void setParentList(Map<String, OrgInfoBean> parentList) {
		this.parentList = parentList;
	}
	
	/**
	 * These shared maps come from the application's personal manager. They are transient, so they
	 * are fetched again in setSelectedFrom and checkIsAllChildChecked.
	 */
	private transient Map<String, OrgTreeBean> orgTreeInfoManager = WhistleApplication.getInstance2()
	        .getPersonalManager()
	        .getOrgTreeMap();
	
	private transient Map<String, OrgInfoBean> selectedOrgInfoManager = WhistleApplication.getInstance2()
	        .getPersonalManager()
	        .getOrgInfoMap();
	
	private transient Map<String, OrgUserBean> selectedUserInfoManager = WhistleApplication.getInstance2()
	        .getPersonalManager()
	        .getOrgUserMap();
	
	/**
	 * 清空选择
	 */
	public void removeSelected() {
		// Walks backwards because each call removes that entry from selectedFrom; a forward index
		// would skip the element that shifts into the freed slot.
		for (int i = selectedFrom.size() - 1; i >= 0; i--) {
			setSelectedFrom(selectedFrom.get(i), false);
		}
	}
	
	public void copySelectedFrom() {
		// Copies the contents, so later changes to selectedFrom do not show in the snapshot.
		tempSelectedFrom.clear();
		tempSelectedFrom.addAll(selectedFrom);
	}

	/**
	 * 用当前对象替换父节点树中的旧对象，并逐级向上重建父节点关系
	 */
	public void rebuildParentTree(String adhocKey, OrgInfoBean parentOrgBean) {
		// Tree keys here are organization id, an underscore, then adhocKey. Each level replaces
		// the matching entry in the parent's org list with this instance. It then records the
		// instance the grandparent's list holds for the parent as this node's parent and repeats
		// one level up. It stops at the first lookup that finds nothing.
		Map<String, OrgTreeBean> treeMap = ReceiverSelectionManager.getInstance().getOrgTreeMap();
		OrgTreeBean parentTree = treeMap.get(parentOrgBean.getOrganization_id() + "_" + adhocKey);

		if (parentTree != null) {
			List<OrgInfoBean> orgList = parentTree.getOrg();

			// indexOf relies on equals, which is defined outside this class; -1 ends the rebuild.
			int index = orgList.indexOf(this);
			if (index != -1) {
				orgList.set(index, this);

				OrgInfoBean tempParentOrgBean = parentOrgBean.getParentInfo(adhocKey);

				if (tempParentOrgBean != null) {
					OrgTreeBean tempParentTree = treeMap.get(tempParentOrgBean.getOrganization_id() + "_" + adhocKey);

					if (tempParentTree != null) {
						List<OrgInfoBean> tempParentOrgList = tempParentTree.getOrg();

						if (tempParentOrgList != null) {
							index = tempParentOrgList.indexOf(parentOrgBean);
							if (index != -1) {
								parentOrgBean = tempParentOrgList.get(index);
								addParentInfo(adhocKey, parentOrgBean);

								OrgInfoBean oeoeoeoeBean = parentOrgBean.getParentInfo(adhocKey);
								if (oeoeoeoeBean != null) {
									parentOrgBean.rebuildParentTree(adhocKey, oeoeoeoeBean);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public List<? extends BaseOrgBean> getTreeList(OrgTreeBean orgTree) {
		return orgTree.getOrg();
	}

	@Override
	public String getSelectKey() {
		return organization_id + "-" + recv_user_lable;
	}

	@Override
	public int compareTo(OrgInfoBean another) {
		// Sorts in descending numeric id order: comparing "5" with "9" gives 9 - 5 = 4, so "9"
		// comes first. Ids must parse as integers.
		return Integer.parseInt(another.getOrganization_id()) - Integer.parseInt(getOrganization_id());
	}

    @Override
    public Object clone() {
        OrgInfoBean bean = null;
        try {
            bean = (OrgInfoBean) super.clone();
            // super.clone is shallow, so the clone shares parentList, the count maps and
            // tempSelectedFrom, but it starts with no selections of its own.
            bean.selectedFrom = new ArrayList<>();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return bean;
    }

    public static OrgInfoBean getSearchOrg() {
        if (SEARCH_ORG != null) {
            return SEARCH_ORG;
        } else {
            // Built on first call and reused afterwards; it cannot be checked.
            SEARCH_ORG = new OrgInfoBean();
            SEARCH_ORG.setOrganization_id("search");
            SEARCH_ORG.setCanChecked(false);
            return SEARCH_ORG;
        }
    }

    public static OrgInfoBean getTreeOrg() {
        if (ORG_TREE != null) {
            return ORG_TREE;
        } else {
            ORG_TREE = new OrgInfoBean();
            ORG_TREE.setOrganization_id("org_tree");
            ORG_TREE.setCanChecked(false);
            return ORG_TREE;
        }
    }
}
