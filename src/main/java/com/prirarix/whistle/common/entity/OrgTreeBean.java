/*
 * Holds one page of a tree node's contents: child orgs, users, ad hoc entries, labels and groups,
 * plus counts and paging fields. The list getters create an empty list on first call, so
 * OrgInfoBean can iterate org and user without null checks. getMy_org can still return null.
 */
package com.prirarix.whistle.common.entity;

import java.util.ArrayList;
import java.util.List;

public class OrgTreeBean {
	
	private int auth_type;
	
	private int adhocCount;
	
	private int labelCount;
	
	private int orgCount;
	
	private int userCount;
	
	/**
	 * isEmpty is true only when this equals 1; the default 0 means the tree has data.
	 */
	private int empty;// 1表示没有数据
	
	private int offset;
	
	/**
	 * Has a setter but no getter in this class.
	 */
	private int limit;
	
	private String searchStr;
	
	public String getSearchStr() {
		return searchStr;
	}

	public void setSearchStr(String searchStr) {
		this.searchStr = searchStr;
	}

	public int getOffset() {
		return offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public int getAuth_type() {
		return auth_type;
	}
	
	private List<OrgInfoBean> org;
	
	private List<OrgUserBean> user;
	
	private List<AuthAdhocBean> adhoc;
	
	private List<AuthLabelBean> label;
	
	private List<CustomOrgListBean.GroupInfo> group;
	
	private List<OrgInfoBean> my_org;
	
	public List<OrgInfoBean> getOrg() {
		if (org == null) {
			org = new ArrayList<OrgInfoBean>();
		}
		return org;
	}
	
	public List<OrgUserBean> getUser() {
		if (user == null) {
			user = new ArrayList<OrgUserBean>();
		}
		return user;
	}
	
	public List<AuthAdhocBean> getAdhoc() {
		if (adhoc == null) {
			adhoc = new ArrayList<AuthAdhocBean>();
		}
		return adhoc;
	}
	
	public List<AuthLabelBean> getLabel() {
		if (label == null) {
			label = new ArrayList<AuthLabelBean>();
		}
		return label;
	}
	
	public boolean isEmpty() {
		return empty == 1;
	}
	
	public List<CustomOrgListBean.GroupInfo> getGroup() {
		if (group == null) {
			group = new ArrayList<CustomOrgListBean.GroupInfo>();
		}
		return group;
	}
	
	public int getOrgCount() {
		return orgCount;
	}
	
	public int getUserCount() {
		return userCount;
	}
	
	public int getLabelCount() {
		return labelCount;
	}
	
	public int getAdhocCount() {
		return adhocCount;
	}
	
	public List<OrgInfoBean> getMy_org() {
		return my_org;
	}

}
