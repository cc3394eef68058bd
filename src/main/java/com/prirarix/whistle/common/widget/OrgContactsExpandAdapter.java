/*
 * Feeds an expandable list whose groups are the orgList entries. The children of a group are the
 * sub-organisations and then the members stored under that group's organisation id.
 * getChildrenCount and getChild both split the child index at the number of sub-organisations, so
 * the organisations come first and the members follow. No groups show until dataLoaded is true.
 * The adapter never refreshes the list itself, so any change to orgList, the maps or the flag
 * needs the caller to notify the list.
 */
package com.prirarix.whistle.common.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.listener.UserCardClickListener;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.contact.view.ContactsFragment;
import com.prirarix.whistle.module.contact.view.OrgListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Organisations as groups that open into their sub-organisations and then their members, once
 * the caller has put them in orgChildrenMap and orgUserMap under the organisation id. A
 * sub-organisation opens in the contacts fragment; a member opens the member's details, or in
 * select mode sends the member's card with forwardMessage.
 */
public class OrgContactsExpandAdapter extends BaseExpandableListAdapter {

    /**
     * The fragment supplies the activity used for inflating and for click targets, its index as
     * authType, and pushFragment for opening sub-organisations.
     */
    private final ContactsFragment fragment;
    public final List<OrgInfoBean> orgList;
    public final Map<String, List<OrgInfoBean>> orgChildrenMap = new HashMap<>();
    public final Map<String, List<OrgUserBean>> orgUserMap = new HashMap<>();
    public boolean selectMode;
    /**
     * This is handed to UserCardClickListener for members tapped in select mode.
     */
    public EMMessage forwardMessage;
    /**
     * No group shows before the first load has set this.
     */
    public boolean dataLoaded;

    public OrgContactsExpandAdapter(ContactsFragment fragment, List<OrgInfoBean> orgList) {
        this.fragment = fragment;
        this.orgList = orgList;
    }

    /**
     * A missing map entry yields a new empty list, so a group with no loaded data counts zero
     * children.
     */
    private List<OrgInfoBean> getChildOrgs(int groupPosition) {
        List<OrgInfoBean> orgs = orgChildrenMap.get(orgList.get(groupPosition).getOrganization_id());
        return orgs == null ? new ArrayList<OrgInfoBean>() : orgs;
    }

    private List<OrgUserBean> getUsers(int groupPosition) {
        List<OrgUserBean> users = orgUserMap.get(orgList.get(groupPosition).getOrganization_id());
        return users == null ? new ArrayList<OrgUserBean>() : users;
    }

    @Override
    public int getGroupCount() {
        // Returns 0 before the first load, even if orgList already holds entries.
        return dataLoaded ? orgList.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getChildOrgs(groupPosition).size() + getUsers(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return orgList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<OrgInfoBean> orgs = getChildOrgs(groupPosition);
        // Example: with 2 sub-organisations and 3 members there are 5 children; position 1 is the
        // second organisation, and position 3 is members.get(1), the second member.
        return childPosition < orgs.size() ? orgs.get(childPosition) : getUsers(groupPosition).get(childPosition - orgs.size());
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are unique only within a group, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_org_contacts_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_org_group_name)).setText(orgList.get(groupPosition).getName());
        // This is set on every bind, since a recycled row may still carry the state of another
        // group.
        convertView.findViewById(R.id.iv_org_group_arrow).setSelected(isExpanded);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_org_contacts_child, parent, false);
        }
        // Rows are recycled between organisations and members, so the head, the name and the click
        // listener are all reset on every bind.
        CustomHeadView headView = (CustomHeadView) convertView.findViewById(R.id.chv_org_child_head);
        TextView nameView = (TextView) convertView.findViewById(R.id.tv_org_child_name);
        Object child = getChild(groupPosition, childPosition);
        if (child instanceof OrgInfoBean) {
            final OrgInfoBean org = (OrgInfoBean) child;
            headView.setOrg(org);
            nameView.setText(org.getName());
            convertView.setOnClickListener(new ContinuousClickListener(1000) {
                @Override
                public void onContinuousClick(View v) {
                    // Each tap builds a new OrgListFragment for the tapped organisation and pushes
                    // it, titled with its name, carrying the contacts fragment's index as
                    // authType.
                    OrgListFragment orgListFragment = new OrgListFragment();
                    orgListFragment.orgId = org.getOrganization_id();
                    orgListFragment.authType = fragment.index;
                    fragment.pushFragment(org.getName(), orgListFragment);
                }
            });
        } else {
            // Any child past the sub-organisations is a member, since getChild returns nothing
            // else.
            final OrgUserBean user = (OrgUserBean) child;
            headView.setUser(user);
            nameView.setText(user.getName());
            // selectMode is read when the row is bound, not when it is tapped, so a change only
            // reaches rows bound afterwards.
            if (selectMode) {
                convertView.setOnClickListener(new UserCardClickListener(fragment.getActivity(), user, forwardMessage));
            } else {
                convertView.setOnClickListener(new ContinuousClickListener(1000) {
                    @Override
                    public void onContinuousClick(View v) {
                        WhistleUtils.openUserDetail(fragment.getActivity(), user);
                    }
                });
            }
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child, organisation or member, can be tapped.
        return true;
    }
}
