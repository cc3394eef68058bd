/*
 * Builds the scrollable list from which a user picks notice recipients or group members. It loads
 * data over HTTP through a fixed chain: an optional custom-group request, then the user's
 * authorities, then class info for teachers in admin mode. It then turns the results into row maps
 * for a MultiLayoutAdapter. Row taps push a ContactSelectFragment onto the host
 * SelectUserActivity's crumb trail. Group check state is read from and written to the shared
 * ReceiverSelectionManager. A broadcast receiver and the recent-contacts row keep check boxes in
 * step with selections made on other screens.
 */
package com.prirarix.whistle.module.contact.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.entity.AuthorityBean;
import com.prirarix.whistle.common.entity.AuthorityListBean;
import com.prirarix.whistle.common.entity.CustomOrgListBean.GroupInfo;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.feedback.FeedbackConfig;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;
import com.prirarix.whistle.common.db.GuidePrefs;
import com.prirarix.whistle.common.utils.CheckBtnResID;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.AsyncTask;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.whistle.common.widget.RecentContactsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be hosted by a SelectUserActivity, because createContentView casts getActivity() to it.
 * Rows are plain maps, and each map's "itemType" value matches a position in itemLayouts: 0 is the
 * tips row, 1 a normal entry, 2 a section header and 3 the recent-contacts row.
 */
public final class AuthoritySelectFragment extends BaseFragment {
    /**
     * Header rows store their title text under key 0, which pairs with the single id in
     * headerViewIds, the title TextView.
     */
    static final String[] headerKeys = new String[]{"showDivider", "title"};
    private static final int[] headerViewIds = new int[]{R.id.list_divider_tv_title};
    private static final int[] itemLayouts = new int[]{R.layout.item_list_tips, R.layout.item_list_fm, R.layout.divider_list_title, R.layout.item_list_recent_contacts};
    static final String[] checkKeys = new String[]{"itemCheckedChanged"};
    private static final int[] checkViewIds = new int[]{R.id.rc_item_contacts};
    /**
     * Each key binds to the view id at the same index in itemViewIds, so both arrays must keep the
     * same length and order. Indexes 4 to 6 all target the same check box.
     */
    static final String[] itemKeys = new String[]{"name", "head", "show_arrow", "onItemClick", "showCheckBox", "isSelected", "checkBoxClick", "showFlag", "flag"};
    private static final int[] itemViewIds = new int[]{R.id.tv_item_name, R.id.iv_item_head, R.id.iv_item_right, R.id.ll_item, R.id.cb_item, R.id.cb_item, R.id.cb_item, R.id.tv_item_desc, R.id.tv_item_desc};
    /**
     * Set in createContentView; all click listeners go through it to show hints and push crumbs.
     */
    SelectUserActivity activity;
    AuthorityListBean authorityList;
    List<AuthorityBean> authorities;
    List<OrgInfoBean> defaultOrgs;
    List<GroupInfo> groups;
    /**
     * Taken from the selection manager, so GroupInfo objects found here carry selection state
     * shared with other screens.
     */
    Map<String, GroupInfo> groupMap;
    MultiLayoutAdapter adapter;
    private ReceiverSelectionManager contactManager;
    /**
     * False for the first load and true after a retry. It is handed to the response listeners'
     * constructors.
     */
    private boolean forceRefresh;
    /**
     * Captured by ItemViewBinder when the recent-contacts row is bound, so it stays null until
     * that row is drawn.
     */
    private RecentContactsView recentContactsView;
    boolean isAdminMode;
    List<OrgInfoBean> schoolOrgs;
    boolean isSelectUser = true;
    List<Map<String, Object>> listData = new ArrayList();
    String[] tipKeys = new String[]{"tips", "closeClick"};
    private int[] tipViewIds = new int[]{R.id.item_list_tips_tv, R.id.item_list_tips_iv};
    private View rootView;
    private ListView listView;
    boolean showMyClassEntry = false;
    /**
     * Registered in createContentView and unregistered in onDestroy. It resyncs the
     * recent-contacts check boxes after a selection is changed from search.
     */
    private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("com.prirarix.whistle.update_selected_user_from_search".equals(intent.getAction())) {
                if (AuthoritySelectFragment.this.recentContactsView != null) {
                    AuthoritySelectFragment.this.recentContactsView.syncCheckBoxes();
                }
            }
        }
    };
    private View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            v.findViewById(R.id.cb_item).performClick();
        }
    };
    /**
     * Attached to the recent-contacts row through its map entry. It first tells other screens that
     * the selection changed. It redraws the list only when group rows exist, since those are the
     * only rows here whose check icon depends on selection.
     */
    RecentContactsView.OnContactsChangedListener recentListener = new RecentContactsView.OnContactsChangedListener() {
        @Override
        public final void onContactsChanged() {
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.update_selected_user");
            if (AuthoritySelectFragment.this.groups != null && !AuthoritySelectFragment.this.groups.isEmpty()) {
                AuthoritySelectFragment.this.adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Opens one default organization in a ContactSelectFragment with load type 103. Before handing
     * the org bean over, it marks that bean as not checkable.
     */
    private final class OrgClickListener implements View.OnClickListener {
        private OrgInfoBean orgInfo;

        public OrgClickListener(OrgInfoBean orgInfo) {
            this.orgInfo = orgInfo;
        }

        @Override
        public final void onClick(View v) {
            AuthoritySelectFragment.this.activity.showHint(R.string.notice_authority);
            ContactSelectFragment contactSelectFragment = new ContactSelectFragment();
            this.orgInfo.setCanChecked(false);
            contactSelectFragment.parentOrg = this.orgInfo;
            contactSelectFragment.loadType = 103;
            AuthoritySelectFragment.this.activity.addCrumb(this.orgInfo.getName(), contactSelectFragment);
        }
    }

    /**
     * Opens the synthetic my-class entry with load type 104. It passes a fresh AuthorityBean whose
     * id is "myClass", so the next fragment has an authority object to go with the org.
     */
    private final class MyClassClickListener implements View.OnClickListener {
        private OrgInfoBean orgInfo;

        public MyClassClickListener(OrgInfoBean orgInfo) {
            this.orgInfo = orgInfo;
        }

        @Override
        public final void onClick(View v) {
            AuthoritySelectFragment.this.activity.showHint(R.string.notice_authority);
            ContactSelectFragment contactSelectFragment = new ContactSelectFragment();
            AuthorityBean authority = new AuthorityBean();
            authority.setAuthority_id("myClass");
            contactSelectFragment.authority = authority;
            contactSelectFragment.parentOrg = this.orgInfo;
            contactSelectFragment.loadType = 104;
            AuthoritySelectFragment.this.activity.addCrumb(this.orgInfo.getName(), contactSelectFragment);
        }
    }

    /**
     * Opens one authority with load type 101. The same bean is passed both as the parent org and
     * as the authority, and its name becomes the crumb label.
     */
    private final class AuthorityClickListener implements View.OnClickListener {
        private AuthorityBean authority;

        public AuthorityClickListener(AuthorityBean authority) {
            this.authority = authority;
        }

        @Override
        public final void onClick(View v) {
            AuthoritySelectFragment.this.activity.showHint(R.string.notice_authority);
            ContactSelectFragment contactSelectFragment = new ContactSelectFragment();
            contactSelectFragment.parentOrg = this.authority;
            contactSelectFragment.authority = this.authority;
            contactSelectFragment.loadType = 101;
            AuthoritySelectFragment.this.activity.addCrumb(this.authority.getAuthority_name(), contactSelectFragment);
        }
    }

    /**
     * Opens a custom group with load type 105 and shows the custom_org hint instead of the
     * authority hint.
     */
    private final class GroupContinuousClickListener extends ContinuousClickListener {
        private GroupInfo group;

        public GroupContinuousClickListener(GroupInfo group) {
            this.group = group;
        }

        @Override
        public final void onContinuousClick(View v) {
            AuthoritySelectFragment.this.activity.showHint(R.string.custom_org);
            ContactSelectFragment contactSelectFragment = new ContactSelectFragment();
            contactSelectFragment.parentOrg = this.group;
            contactSelectFragment.loadType = 105;
            AuthoritySelectFragment.this.activity.addCrumb(this.group.getName(), contactSelectFragment);
        }
    }

    /**
     * Toggles a group's selection. The new state is the negation of what the selection manager
     * currently reports, not of the bean's own flag. It then sets the icon directly, without a
     * full list redraw, and updates the recent contacts and the summary.
     */
    private final class GroupCheckListener implements View.OnClickListener {
        private GroupInfo group;

        public GroupCheckListener(GroupInfo group) {
            this.group = group;
        }

        @Override
        public final void onClick(View v) {
            this.group.setSelected(!AuthoritySelectFragment.this.contactManager.isSelected(this.group));
            int resID = this.group.isSelected() ? CheckBtnResID.CHECKED.getResId() : CheckBtnResID.UNCHECKED.getResId();
            ((ImageView) v).setImageResource(resID);
            if (AuthoritySelectFragment.this.recentContactsView != null) {
                AuthoritySelectFragment.this.recentContactsView.syncCheckBoxes();
            }
            AuthoritySelectFragment.this.activity.updateSelectionSummary();
        }
    }

    /**
     * Handles the view/data pairs the adapter cannot bind by itself. These are head images, which
     * take one of four data types, the group check box, which has three states, and the
     * recent-contacts view. It returns false for every other pair.
     */
    private final class ItemViewBinder implements MultiLayoutAdapter.ViewBinder {
        private ItemViewBinder() {
        }

        @Override
        public final boolean setViewValue(View view, Object data, Object textRepresentation) {
            if (view.getId() == R.id.iv_item_head && (data instanceof Integer)) {
                ((CustomHeadView) view).setDefaultAvatar(((Integer) data).intValue());
                return true;
            } else if (view.getId() == R.id.iv_item_head && (data instanceof GroupInfo)) {
                ((CustomHeadView) view).setGroupInfo((GroupInfo) data);
                return true;
            } else if (view.getId() == R.id.iv_item_head && (data instanceof OrgInfoBean)) {
                ((CustomHeadView) view).setOrg((OrgInfoBean) data);
                return true;
            } else if (view.getId() == R.id.iv_item_head && (data instanceof AuthorityBean)) {
                AuthorityBean authorityBean = (AuthorityBean) data;
                CustomHeadView customHeadView = (CustomHeadView) view;
                // The value 8 is View.GONE, so authority rows never show the verified badge.
                customHeadView.verifiedIcon.setVisibility(8);
                customHeadView.setNameAndAvatar(authorityBean == null ? "神秘人" : authorityBean.getAuthority_name(), WhistleUtils.getOrgHeadBgRes());
                return true;
            } else if (view.getId() == R.id.cb_item && (data instanceof GroupInfo)) {
                int resId = CheckBtnResID.UNCHECKED.getResId();
                if (((GroupInfo) data).isSelected()) {
                    resId = CheckBtnResID.CHECKED.getResId();
                } else if (((GroupInfo) data).getSelectChildTotalCount() > 0) {
                    resId = CheckBtnResID.CHECKED_PART.getResId();
                }
                ((ImageView) view).setImageResource(resId);
                return true;
            } else if (view.getId() != R.id.rc_item_contacts || !(data instanceof RecentContactsView.OnContactsChangedListener)) {
                return false;
            } else {
                // Keeps the bound view so that refresh, the search receiver and GroupCheckListener
                // can resync it later.
                AuthoritySelectFragment.this.recentContactsView = (RecentContactsView) view;
                AuthoritySelectFragment.this.recentContactsView.onContactsChangedListener = (RecentContactsView.OnContactsChangedListener) data;
                return true;
            }
        }
    }

    /**
     * Sets up the adapter before starting the first load, because the load callbacks fill listData
     * and notify this adapter. Both maps are keyed by layout id: the first gives each layout its
     * data keys and the second gives the matching view ids.
     */
    @Override
    public final android.view.View createContentView(android.view.LayoutInflater inflater, android.view.ViewGroup container) {
        this.activity = (SelectUserActivity) getActivity();
        this.isAdminMode = FeedbackConfig.isCustomHost();
        this.rootView = inflater.inflate(R.layout.fragment_list, container, false);
        this.contactManager = this.application.getPersonalManager();
        this.groupMap = this.contactManager.getGroupInfoMap();
        // An empty list shows this icon and the no_related_content title.
        this.loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
        this.loadingView.setEmptyTitle(R.string.no_related_content);
        this.listView = (ListView) this.rootView.findViewById(R.id.lv_list);
        Map hashMap = new HashMap();
        hashMap.put(itemLayouts[0], this.tipKeys);
        hashMap.put(itemLayouts[1], itemKeys);
        hashMap.put(itemLayouts[2], headerKeys);
        hashMap.put(itemLayouts[3], checkKeys);
        Map hashMap2 = new HashMap();
        hashMap2.put(itemLayouts[0], this.tipViewIds);
        hashMap2.put(itemLayouts[1], itemViewIds);
        hashMap2.put(itemLayouts[2], headerViewIds);
        hashMap2.put(itemLayouts[3], checkViewIds);
        this.adapter = new MultiLayoutAdapter(this.activity, this.listData, itemLayouts, hashMap, hashMap2, ImageLoaderUtils.defaultOptions);
        this.adapter.viewBinder = new ItemViewBinder();
        this.listView.setAdapter(this.adapter);
        this.forceRefresh = false;
        loadData();
        BroadcastUtils.registerReceiver(this.searchReceiver, "com.prirarix.whistle.update_selected_user_from_search");
        // Retry reloads with forceRefresh set. An empty-view click does nothing.
        setLoadingListener(new WhistleLoadingView.ActionListener() {
            @Override
            public final void onEmptyClick(View view) {
            }

            @Override
            public final void onRetryClick() {
                AuthoritySelectFragment.this.forceRefresh = true;
                AuthoritySelectFragment.this.loadData();
            }
        });
        return this.rootView;
    }

    /**
     * Shows progress, then starts the chain. In select-user mode it begins with the custom group
     * list request, passing this fragment to the listener. Otherwise it goes straight to the
     * authority request.
     */
    private void loadData() {
        setLoadingProgress(1);
        if (this.isSelectUser) {
            CustomGroupListListener listener = new CustomGroupListListener(this, this.loadingView, this.forceRefresh);
            WhistleHttpApi.getInstance().getCustomGroupList(listener);
            return;
        }
        loadAuthority();
    }

    /**
     * Stores the default orgs and authorities from the response. Teachers in admin mode need class
     * info before the rows can be built, so for them showAuthorities is deferred until
     * loadClassInfo completes.
     */
    final void loadAuthority() {
        WhistleHttpApi.getInstance().getUsrAuthority(1, new DefaultResponseListener(this.loadingView, this.forceRefresh) {
            @Override
            public final void onSuccess(HttpResponse2 response) {
                super.onSuccess(response);
                DataObject dataObject = (DataObject) response.data;
                AuthoritySelectFragment.this.authorityList = (AuthorityListBean) dataObject.getData();
                AuthoritySelectFragment.this.defaultOrgs = AuthoritySelectFragment.this.authorityList.getDefaultOrg();
                AuthoritySelectFragment.this.authorities = AuthoritySelectFragment.this.authorityList.getAuthority();
                if (AuthoritySelectFragment.this.isAdminMode && AuthoritySelectFragment.this.application.getCurrentUser().isTeacher()) {
                    AuthoritySelectFragment.this.loadClassInfo();
                } else {
                    AuthoritySelectFragment.this.showAuthorities();
                }
            }
        });
    }

    /**
     * Any failed or empty response leaves schoolOrgs null. The list is still shown, but without
     * the my-class row, and school orgs no longer count toward having data.
     */
    private void loadClassInfo() {
        WhistleHttpApi.getInstance().getClassInfo(this.application.getCurrentUser().getIdentity(), new HttpCallback() {
            @Override
            public final void onResponse(HttpResponse2 result) {
                DataObject dataObject = (DataObject) result.data;
                if (!dataObject.isOk()) {
                    AuthoritySelectFragment.this.schoolOrgs = null;
                } else {
                    AuthoritySelectFragment.this.schoolOrgs = dataObject.getData() == null ? null : ((OrgTreeBean) dataObject.getData()).getOrg();
                }
                AuthoritySelectFragment.this.showAuthorities();
            }
        });
    }

    /**
     * Decides whether there is anything to show. Example: no default orgs and two authorities
     * gives true; in admin mode, no orgs or authorities but one school org also gives true. The
     * authority state is pushed to the application in either case. With no data, it stops the
     * progress view and shows the auth_empty toast instead of building rows.
     */
    private void showAuthorities() {
        boolean hasData = false;
        if (this.defaultOrgs == null || this.defaultOrgs.size() <= 0) {
            if (this.authorities != null && this.authorities.size() > 0) {
                hasData = true;
            }
        } else {
            hasData = true;
        }
        boolean showFm = this.schoolOrgs != null && this.schoolOrgs.size() > 0;
        // In admin mode the list is also shown when there are school orgs, even with no other
        // data.
        if (this.isAdminMode) {
            if (hasData || showFm) {
                hasData = true;
            } else {
                hasData = false;
            }
        }
        this.application.updateAuthority(hasData, this.authorityList.getIsAuthor() == 1, this.authorityList.canSendSMS());
        if (hasData) {
            // the list rows are built on the UI thread once the task completes
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected final Void doInBackground() {
                    return null;
                }

                @Override
                protected final void onPostExecute() {
                    // Cleared before the rows are rebuilt, so a retry does not leave duplicate
                    // rows.
                    AuthoritySelectFragment.this.listData.clear();
                    // Each mode reads its own preference key, so dismissing the tips in one mode
                    // does not hide them in the other.
                    if ((AuthoritySelectFragment.this.isSelectUser && GuidePrefs.getBoolean("sp_key_show_tips_select_user_auth", true)) || (!AuthoritySelectFragment.this.isSelectUser && GuidePrefs.getBoolean("sp_key_show_tips_create_group_auth", true))) {
                        AuthoritySelectFragment.this.addTipsItem();
                    }
                    // The recent contacts section needs both the showMyClassEntry flag and notice
                    // authority.
                    if (AuthoritySelectFragment.this.showMyClassEntry && AuthoritySelectFragment.this.application.canSendNotice) {
                        AuthoritySelectFragment.this.addRecentContactsItems();
                    }
                    // Row order is fixed: tips, recent contacts, custom groups, then authorities.
                    AuthoritySelectFragment.this.addCustomGroupItems();
                    AuthoritySelectFragment.this.addAuthorityItems();
                    AuthoritySelectFragment.this.showContent();
                    AuthoritySelectFragment.this.adapter.notifyDataSetChanged();
                }
            }.execute(new Void[0]);
            return;
        }
        setLoadingProgress(0);
        ToastUtils.show(this.activity, R.string.auth_empty);
    }

    /**
     * The close listener captures this exact map so it can remove its own row. It also stores
     * false under the key for the current mode, so later loads skip the tips.
     */
    private void addTipsItem() {
        final Map<String, Object> map = new HashMap();
        int stringId = this.isSelectUser ? R.string.notice_auth_tips : R.string.notice_group_auth_tips;
        map.put(this.tipKeys[0], this.context.getResources().getString(stringId));
        map.put(this.tipKeys[1], new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                AuthoritySelectFragment.this.listData.remove(map);
                AuthoritySelectFragment.this.adapter.notifyDataSetChanged();
                GuidePrefs.putBoolean(AuthoritySelectFragment.this.isSelectUser ? "sp_key_show_tips_select_user_auth" : "sp_key_show_tips_create_group_auth", false);
            }
        });
        map.put("itemType", Integer.valueOf(0));
        this.listData.add(map);
    }

    /**
     * Adds a section header and then the recent-contacts row. That row carries recentListener
     * under its only key, and ItemViewBinder attaches the listener to the view.
     */
    private void addRecentContactsItems() {
        Map<String, Object> map = new HashMap();
        map.put(headerKeys[0], "最近接收者");
        map.put("itemType", Integer.valueOf(2));
        this.listData.add(map);
        Map<String, Object> map2recent = new HashMap();
        map2recent.put(checkKeys[0], this.recentListener);
        map2recent.put("itemType", Integer.valueOf(3));
        this.listData.add(map2recent);
    }

    /**
     * Reverses the groups list in place before building rows, so the row order is the reverse of
     * the stored order. The header is added only if at least one group survives the filter.
     */
    private void addCustomGroupItems() {
        Map<String, Object> map3;
        if (this.groups != null && this.groups.size() > 0) {
            Collections.reverse(this.groups);
            List<Map<String, Object>> groupItems = new ArrayList();
            for (GroupInfo group : this.groups) {
                // Groups whose org, user, adhoc and label counts add up to zero are skipped. For
                // example, counts of 0, 0, 0 and 0 drop the group, while 2, 0, 1 and 0 keep it.
                if (group.getOrg_count() + group.getUser_count() + group.getAdhoc_count() + group.getLabel_count() != 0) {
                    GroupInfo item;
                    // Prefers the manager's cached GroupInfo, so the row and the selection state
                    // share one object. The cached copy takes the raw name from the fresh
                    // response.
                    if (this.groupMap.containsKey(group.getGroup_id())) {
                        item = this.groupMap.get(group.getGroup_id());
                        item.setGroup_name(group.getRawGroup_name());
                    } else {
                        item = group;
                    }
                    item.setSelectParent(OrgInfoBean.getTreeOrg());
                    map3 = new HashMap();
                    map3.put(itemKeys[0], item.getGroup_name());
                    map3.put(itemKeys[1], item);
                    map3.put(itemKeys[2], Boolean.valueOf(true));
                    map3.put(itemKeys[3], new GroupContinuousClickListener(item));
                    map3.put(itemKeys[4], Boolean.valueOf(true));
                    // The group itself is stored as the isSelected value, so ItemViewBinder can
                    // compute the three-state icon from it.
                    map3.put(itemKeys[5], item);
                    map3.put(itemKeys[6], new GroupCheckListener(item));
                    map3.put(itemKeys[7], Boolean.valueOf(false));
                    map3.put(itemKeys[8], "");
                    map3.put("itemType", Integer.valueOf(1));
                    groupItems.add(map3);
                }
            }
            if (!groupItems.isEmpty()) {
                map3 = new HashMap();
                map3.put(headerKeys[0], this.activity.getResources().getString(R.string.custom_org));
                map3.put("itemType", Integer.valueOf(2));
                this.listData.add(map3);
                this.listData.addAll(groupItems);
            }
        }
    }

    /**
     * Builds the authority section. The header comes first. The my-class row follows, only for
     * teachers in admin mode who have school orgs. Then come one row per default org and one row
     * per authority. None of these rows shows a check box.
     */
    private void addAuthorityItems() {
        Map<String, Object> map = new HashMap();
        map.put(headerKeys[0], this.activity.getResources().getString(R.string.notice_authority));
        map.put("itemType", Integer.valueOf(2));
        this.listData.add(map);
        if (this.isAdminMode && this.application.getCurrentUser().isTeacher() && this.schoolOrgs != null && this.schoolOrgs.size() > 0) {
            OrgInfoBean jsOrgInfo = new OrgInfoBean();
            jsOrgInfo.setName(this.context.getResources().getString(R.string.whistle_my_class));
            jsOrgInfo.setOrganization_id("-110");
            jsOrgInfo.setCanChecked(false);
            Map<String, Object> map3 = new HashMap();
            map3.put(itemKeys[0], jsOrgInfo.getName());
            // An Integer head value makes ItemViewBinder draw this drawable as the default avatar.
            map3.put(itemKeys[1], Integer.valueOf(R.drawable.icon_head_my_class));
            map3.put(itemKeys[2], Boolean.valueOf(true));
            map3.put(itemKeys[3], new MyClassClickListener(jsOrgInfo));
            map3.put(itemKeys[4], Boolean.valueOf(false));
            map3.put(itemKeys[5], null);
            map3.put(itemKeys[6], null);
            map3.put(itemKeys[7], Boolean.valueOf(true));
            map3.put(itemKeys[8], this.activity.getResources().getString(R.string.authority_desc_my_class));
            map3.put("itemType", Integer.valueOf(1));
            this.listData.add(map3);
        }
        if (this.defaultOrgs != null && this.defaultOrgs.size() > 0) {
            for (OrgInfoBean orgInfo : this.defaultOrgs) {
                Map<String, Object> map4 = new HashMap();
                map4.put(itemKeys[0], orgInfo.getName());
                map4.put(itemKeys[1], orgInfo);
                map4.put(itemKeys[2], Boolean.valueOf(true));
                map4.put(itemKeys[3], new OrgClickListener(orgInfo));
                map4.put(itemKeys[4], Boolean.valueOf(false));
                map4.put(itemKeys[5], null);
                map4.put(itemKeys[6], null);
                map4.put(itemKeys[7], Boolean.valueOf(true));
                map4.put(itemKeys[8], this.activity.getResources().getString(R.string.authority_desc_default));
                map4.put("itemType", Integer.valueOf(1));
                this.listData.add(map4);
            }
        }
        if (this.authorities != null && this.authorities.size() > 0) {
            for (AuthorityBean au : this.authorities) {
                Map<String, Object> map5 = new HashMap();
                map5.put(itemKeys[0], au.getAuthority_name());
                map5.put(itemKeys[1], au);
                map5.put(itemKeys[2], Boolean.valueOf(true));
                map5.put(itemKeys[3], new AuthorityClickListener(au));
                map5.put(itemKeys[4], Boolean.valueOf(false));
                map5.put(itemKeys[5], null);
                map5.put(itemKeys[6], null);
                // The description is shown only when the authority has a non-empty label.
                map5.put(itemKeys[7], Boolean.valueOf(!TextUtils.isEmpty(au.getLable_name())));
                map5.put(itemKeys[8], au.getLable_name());
                map5.put("itemType", Integer.valueOf(1));
                this.listData.add(map5);
            }
        }
    }

    /**
     * Lets the host activity redraw rows and resync the recent-contacts check boxes after
     * selections change elsewhere.
     */
    public final void refresh() {
        this.adapter.notifyDataSetChanged();
        if (this.recentContactsView != null) {
            this.recentContactsView.syncCheckBoxes();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in createContentView.
        BroadcastUtils.unregisterReceiver(this.searchReceiver);
    }
}
