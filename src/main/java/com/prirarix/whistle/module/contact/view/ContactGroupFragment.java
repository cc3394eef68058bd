/*
 * Shows the contact tab's first list. It has header sections for joined chat groups, the user's
 * own departments and organizations, above an expandable list of organizations whose children load
 * when a group is first opened. loadData fetches the top-level org tree and files its orgs under
 * teacher or non-teacher lists by the current user's role. It then calls loadJoinedGroups, which
 * fetches groups on a worker handler and posts showListData to the main thread to rebuild the
 * headers. Expansion goes through the handler's what == 1 message. The adapter's child maps cache
 * each org's loaded children, and the parent fragment's index carries the auth type between
 * requests.
 */
package com.prirarix.whistle.module.contact.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.mikepenz.iconics.IconicsDrawable;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.BaseFragment;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.listener.UserCardClickListener;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.GroupComparator;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.CustomHeadView;
import com.prirarix.whistle.common.widget.OrgContactsExpandAdapter;
import com.prirarix.whistle.module.chat.view.UserGroupDetailActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactGroupFragment extends BaseFragment {
  private View fragmentView;
  private SwipeRefreshLayout swipeRefreshLayout;
  private ExpandableListView listView;
  private OrgContactsExpandAdapter adapter;
  private EMMessage forwardMessage;
  ContactsFragment parentFragment; // 上级fragment
  UserBean currentUser;
  private boolean replyMode;
  private boolean loaded;
  private View myOrgHeaderView;
  private View teacherOrgHeaderView;
  private View nonTeacherOrgHeaderView;
  private View groupHeaderView;
  private View footerView;
  /**
   * Written on the work handler thread by loadJoinedGroups and read on the main thread by
   * showListData.
   */
  private List<EMGroup> groups = new ArrayList<EMGroup>(); // 加入的群
  /**
   * Passed to the adapter in initViews as its group data, so an expandable group position is an
   * index into this list and clearing it also empties the adapter.
   */
  List<OrgInfoBean> teacherOrgs = new ArrayList<OrgInfoBean>(); // 机构－老师
  /**
   * Non-teacher users get their orgs here, shown only as a flat header section built by
   * buildSection and never as expandable groups.
   */
  List<OrgInfoBean> nonTeacherOrgs = new ArrayList<OrgInfoBean>(); // 机构－非老师
  List<OrgInfoBean> myOrgs = new ArrayList<OrgInfoBean>(); // 我的部门
  /**
   * Holds the latest response; loadData and loadOrgChildren both overwrite it.
   */
  OrgTreeBean orgTree;

  @Override
  public final View createContentView(LayoutInflater inflater, ViewGroup container) {
    fragmentView = inflater.inflate(R.layout.fragment_contacts_first_list, container, false);
    UserBean user = application.getCurrentUser();
    // Reply mode is passed to the adapter as selectMode and makes group rows in buildSection
    // forward forwardMessage instead of opening group details.
    replyMode = getActivity().getIntent().getBooleanExtra("is_for_reply", false);
    forwardMessage = (EMMessage) getActivity().getIntent().getParcelableExtra("im_message");
    // The default user is detected by identity; in that case initViews is skipped, so listView,
    // adapter and swipeRefreshLayout stay null until a retry builds them.
    if (user == UserBean.getDefaultUser()) {
      setLoadingProgress(2);
      return fragmentView;
    }
    initViews();
    return fragmentView;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    loaded = false;
    // without a logged-in user the views are not set up, and the retry tells so
    if (application.getCurrentUser() != UserBean.getDefaultUser()) {
      loadData();
    }
    setLoadingListener(new WhistleLoadingView.ActionListener() {
      @Override
      public void onRetryClick() {
        if (application.getCurrentUser() == UserBean.getDefaultUser()) {
          ToastUtils.show("");
        } else {
          // Every retry runs initViews again, building a new adapter and listeners over the same
          // teacherOrgs list before reloading.
          initViews();
          loaded = true;
          if (WhistleUtils.isNetworkAvailable(hostActivity)) {
            loadData();
          }
        }
      }

      @Override
      public void onEmptyClick(View v) {
        if (WhistleUtils.isNetworkAvailable(hostActivity)) {
          loadData();
        }
      }
    });
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The receiver registered here for the two group actions is unregistered in onDestroy, so it
    // stays active for the fragment's whole life.
    BroadcastUtils.registerReceiver(groupChangeReceiver, "com.prirarix.whistle.action_emgroup_user_removed",
        "com.prirarix.whistle.action_emgroup_destroy");
  }

  private void initViews() {
    currentUser = application.getCurrentUser();
    swipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.fm_list_swipe_layout);
    swipeRefreshLayout.setColorSchemeResources(R.color.pull_refresh_color_1);
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // The swipe spinner is cleared at once; loadData shows its own loading state 3, and
        // nothing is shown when refreshData finds no network.
        refreshData();
        swipeRefreshLayout.setRefreshing(false);
      }
    });
    listView = (ExpandableListView) fragmentView.findViewById(R.id.lv_list);
    // A null indicator hides the default expand arrow of each group row.
    listView.setGroupIndicator(null);
    parentFragment = (ContactsFragment) getParentFragment();
    adapter = new OrgContactsExpandAdapter(parentFragment, teacherOrgs);
    adapter.selectMode = replyMode;
    adapter.forwardMessage = forwardMessage;
    listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View clickedView, int groupPosition, long id) {
        // Each group row holds its own empty panel, used both as a loading spinner during
        // loadOrgChildren and as an inline "no members" message.
        View emptyPanel = clickedView.findViewById(R.id.empty_panel);
        TextView emptyText = (TextView) clickedView.findViewById(R.id.empty_text);
        View emptyLoading = clickedView.findViewById(R.id.empty_loading);
        if (listView.isGroupExpanded(groupPosition)) {
          emptyPanel.setVisibility(View.GONE);
          listView.collapseGroup(groupPosition);
        } else {
          String organization_id = teacherOrgs.get(groupPosition).getOrganization_id();
          // An org counts as loaded once either cache map holds its id. For example, after
          // loadOrgChildren stored empty lists for an org, a second click only toggles the empty
          // message and sends no new request.
          if ((adapter.orgChildrenMap != null && adapter.orgChildrenMap.containsKey(organization_id))
              || (adapter.orgUserMap != null && adapter.orgUserMap.containsKey(organization_id))) {
            List<OrgInfoBean> childOrgs = adapter.orgChildrenMap.get(organization_id);
            List<OrgUserBean> userList = adapter.orgUserMap.get(organization_id);
            // Both lists empty means the org was loaded and has nothing; each click flips the
            // panel between hidden and showing the text with the spinner hidden.
            if (ListUtils.isEmpty(childOrgs) && ListUtils.isEmpty(userList)) {
              if (emptyPanel.getVisibility() == View.VISIBLE) {
                emptyPanel.setVisibility(View.GONE);
              } else {
                emptyPanel.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                emptyLoading.setVisibility(View.GONE);
              }
            } else {
              // Expansion is sent through the handler rather than done inline; handleMessage
              // expands arg1 and calls showContent.
              Message message = handler.obtainMessage();
              message.what = 1;
              message.arg1 = groupPosition;
              handler.sendMessage(message);
              emptyPanel.setVisibility(View.GONE);
            }
          } else {
            // No cached entry yet, so children are fetched; the empty panel shows while the
            // request runs.
            loadOrgChildren(organization_id, groupPosition, clickedView);
          }
        }
        // true if the group click event has been handled
        return true;
      }
    });
  }

  // 加载机构的子部门和成员
  private void loadOrgChildren(String orgId, final int position, final View clickedView) {
    final View emptyPanel = clickedView.findViewById(R.id.empty_panel);
    final View emptyLoading = clickedView.findViewById(R.id.empty_loading);
    final TextView emptyText = (TextView) clickedView.findViewById(R.id.empty_text);
    emptyPanel.setVisibility(View.VISIBLE);
    // The auth type is read from parentFragment.index, which loadData set from the top-level
    // response, and is sent as a string.
    WhistleHttpApi.getInstance(context).getOrgInfoByAuthType(orgId, "" + this.parentFragment.index, new DefaultResponseListener() {
      @Override
      public void onSuccess(HttpResponse2 response) {
        super.onSuccess(response);
        DataObject data = (DataObject) response.data;
        orgTree = (OrgTreeBean) data.getData();
        // A null tree leaves both maps without this org, so the next click on it sends the request
        // again.
        if (orgTree == null) {
          showContent();
          return;
        }
        List<OrgInfoBean> orgs = orgTree.getOrg();
        // The cache key is taken from teacherOrgs at the given position when the response arrives,
        // not from the orgId argument.
        String organization_id = teacherOrgs.get(position).getOrganization_id();
        adapter.orgChildrenMap.remove(organization_id);
        // Empty lists are stored instead of nothing so that later clicks reach the cached branch
        // in the group click listener rather than refetching.
        adapter.orgChildrenMap.put(organization_id, !ListUtils.isEmpty(orgs) ? orgs : new ArrayList<OrgInfoBean>());
        List<OrgUserBean> users = orgTree.getUser();
        adapter.orgUserMap.remove(organization_id);
        adapter.orgUserMap.put(organization_id, !ListUtils.isEmpty(users) ? users : new ArrayList<OrgUserBean>());
        if (ListUtils.isEmpty(users) && ListUtils.isEmpty(orgs)) {
          emptyLoading.setVisibility(View.GONE);
          emptyText.setVisibility(View.VISIBLE);
          // isEmpty on the tree picks between the out-of-authority message and the plain
          // empty-list message.
          if (orgTree.isEmpty()) {
            emptyText.setText(R.string.number_list_is_empty_out_of_authority);
          } else {
            emptyText.setText(R.string.number_list_is_empty);
          }
          adapter.notifyDataSetChanged();
          // the only org is loaded before the list is shown
          showContent();
        } else {
          // Results exist, so the panel is hidden and the group is expanded through the same
          // handler message as a cached click.
          emptyPanel.setVisibility(View.GONE);
          Message message = handler.obtainMessage();
          message.what = 1;
          message.arg1 = position;
          handler.sendMessage(message);
        }
      }

      @Override
      public void onFailure(HttpResponse2 response) {
        super.onFailure(response);
        // On failure the caches stay untouched, so the next click on this org retries the request.
        emptyPanel.setVisibility(View.GONE);
        showContent();
      }
    });
  }

  /**
   * 查询列表数据
   */
  public final void loadData() {
    // Clearing the adapter's list and both child maps before the request forces every org's
    // children to be fetched again after a refresh.
    setLoadingProgress(3);
    adapter.orgList.clear();
    adapter.orgChildrenMap.clear();
    adapter.orgUserMap.clear();
    adapter.notifyDataSetChanged();
    removeHeaders();
    WhistleHttpApi.getInstance(hostActivity).getOrgInfo("-1", new DefaultResponseListener() {
      @Override
      public void onSuccess(HttpResponse2 response) {
        // The response is dropped when the activity is gone or finishing, since the views it would
        // update are no longer shown.
        if (getActivity() == null || getActivity().isFinishing()) {
          return;
        }
        teacherOrgs.clear();
        myOrgs.clear();
        nonTeacherOrgs.clear();
        DataObject data = (DataObject) response.data;
        orgTree = (OrgTreeBean) data.getData();
        if (orgTree == null) {
          showContent();
          return;
        }
        // The auth type is kept on the parent fragment; getOrgTypeHint, loadOrgChildren and the
        // OrgListFragment pushed from buildSection all read it from there.
        parentFragment.index = orgTree.getAuth_type();
        // The same org list goes to exactly one of the two lists: teachers get expandable groups,
        // other users get a flat header section.
        if (currentUser.isTeacher()) {
          if (!ListUtils.isEmpty(orgTree.getOrg())) {
            teacherOrgs.addAll(orgTree.getOrg());
          }
        } else {
          if (!ListUtils.isEmpty(orgTree.getOrg())) {
            nonTeacherOrgs.addAll(orgTree.getOrg());
          }
        }
        if (!ListUtils.isEmpty(orgTree.getMy_org())) {
          myOrgs.addAll(orgTree.getMy_org());
        }
        // The list is not rebuilt here; showListData runs only after the joined groups have also
        // been fetched.
        loadJoinedGroups();
      }

      @Override
      public void onFailure(HttpResponse2 response) {
        // The error status picks the loading view state: 404 gives 4, 408 gives 5, and any other
        // status stays 2.
        int status = ((DataObject) response.data).getStatus();
        int errType = 2;
        switch (status) {
          case 404:
            errType = 4;
            break;
          case 408:
            errType = 5;
            break;
        }
        loadingView.setState(errType);
      }
    });
  }

  public final void refreshData() {
    // When offline nothing happens and no message is shown.
    if (WhistleUtils.isNetworkAvailable(hostActivity)) {
      loadData();
    }
  }

  /**
   * The removed views stay referenced in their fields; showListData replaces them with new ones on
   * each rebuild.
   */
  private void removeHeaders() {
    if (groupHeaderView != null) {
      listView.removeHeaderView(groupHeaderView);
    }
    if (myOrgHeaderView != null) {
      listView.removeHeaderView(myOrgHeaderView);
    }
    if (teacherOrgHeaderView != null) {
      listView.removeHeaderView(teacherOrgHeaderView);
    }
    if (nonTeacherOrgHeaderView != null) {
      listView.removeHeaderView(nonTeacherOrgHeaderView);
    }
    if (footerView != null) {
      listView.removeFooterView(footerView);
    }
  }

  private BroadcastReceiver groupChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // The group name fills the format argument of the toast text chosen below.
      final String groupName = intent.getExtras().getString("groupName");
      if ("com.prirarix.whistle.action_emgroup_user_removed".equals(action)
          || "com.prirarix.whistle.action_emgroup_destroy".equals(action)) {
        Handler handler = application.getMainHandler();
        // The reload and toast run on the main handler one second after the broadcast arrives.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // 重新加载数据
            loadJoinedGroups();
            // A toast appears from MainActivity only while the parent contacts fragment is the
            // visible page; from ContactsActivity it always appears.
            if (application.topActivity instanceof MainActivity) {
              Fragment father = getParentFragment();
              if (father.getUserVisibleHint()) {
                // A destroyed group uses the group_destroy text; a user removal uses remove_from.
                int res = R.string.remove_from;
                if ("com.prirarix.whistle.action_emgroup_destroy".equals(action)) {
                  res = R.string.group_destroy;
                }
                ToastUtils.makeText(hostActivity.getResources().getString(res, groupName), Toast.LENGTH_SHORT)
                    .show();
                AppLogger.debug(ContactsFragment.class.getSimpleName(), "receiver ...   gName" + hostActivity.getResources().getString(res, groupName));
              }
            }
            if (application.topActivity instanceof ContactsActivity) {
              int res = R.string.remove_from;
              if ("com.prirarix.whistle.action_emgroup_destroy".equals(action)) {
                res = R.string.group_destroy;
              }
              ToastUtils.makeText(hostActivity.getResources().getString(res, groupName), Toast.LENGTH_SHORT)
                  .show();
              AppLogger.debug(ContactsFragment.class.getSimpleName(), "receiver ...   gName" + hostActivity.getResources().getString(res, groupName));
            }
          }
        }, 1000);

      }
    }
  };

  /**
   * 加载群列表
   */
  public final void loadJoinedGroups() {
    // The joined-groups request blocks, so it runs on the application's work handler and only the
    // list rebuild is posted back to the main thread.
    WhistleApplication.getInstance().getWorkHandler().post(new Runnable() {
      @Override
      public void run() {
        if (getActivity() == null || getActivity().isFinishing()) {
          return;
        }
        try {
          // 自己的群组
          List<EMGroup> groupsFromServer = EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
          // If the server call throws, control skips this clear and groups keeps its previous
          // contents, which showListData then shows again.
          groups.clear();
          if (!ListUtils.isEmpty(groupsFromServer)) {
            groups.addAll(groupsFromServer);
            // GroupComparator fixes the order in which groups appear in the header section.
            Collections.sort(groups, new GroupComparator());
            AppLogger.debug(ContactGroupFragment.class.getSimpleName(), "userGroupList size --- " + groups.size());
          }
        } catch (Exception e) {
          e.printStackTrace();
          AppLogger.error("EMChatError", e.getMessage());
        }
        // The rebuild runs on the main thread and only while the host activity is still alive.
        WhistleApplication.getInstance().getMainHandler().post(new Runnable() {
          @Override
          public void run() {
            if (WhistleUtils.isContextAlive(hostActivity)) {
              showListData();
            }
          }
        });
      }
    });
  }

  // 根据已加载的数据重建群、部门和机构的列表头
  private void showListData() {
    // When all four lists are empty, only the empty icon and title are set and no headers are
    // built.
    if (ListUtils.isEmpty(groups) && ListUtils.isEmpty(myOrgs) && ListUtils.isEmpty(teacherOrgs)
        && ListUtils.isEmpty(nonTeacherOrgs)) {
      loadingView.setEmptyIcon(R.drawable.icon_app_or_file_empty);
      loadingView.setEmptyTitle(R.string.no_related_content);
    } else {
      // Old headers and the footer are removed first, so repeated calls from the receiver or from
      // group detail results do not stack duplicate sections.
      removeHeaders();
      // Headers are added in a fixed order: joined groups, own departments, non-teacher orgs, then
      // the title above the expandable teacher orgs.
      if (!ListUtils.isEmpty(groups)) {
        groupHeaderView = buildSection("", groups);
        listView.addHeaderView(groupHeaderView);
      }
      if (!ListUtils.isEmpty(myOrgs)) {
        myOrgHeaderView = buildSection("", myOrgs);
        listView.addHeaderView(myOrgHeaderView);
      }
      if (!ListUtils.isEmpty(nonTeacherOrgs)) {
        nonTeacherOrgHeaderView = buildSection(getOrgTypeHint(), nonTeacherOrgs);
        listView.addHeaderView(nonTeacherOrgHeaderView);
      }
      if (!ListUtils.isEmpty(teacherOrgs)) {
        teacherOrgHeaderView = buildSectionTitle(getOrgTypeHint());
        listView.addHeaderView(teacherOrgHeaderView);
      }
      // A new footer is inflated on every rebuild; removeHeaders drops the previous one.
      footerView = LayoutInflater.from(hostActivity).inflate(R.layout.item_contacts_divider_list_foot, null);
      listView.addFooterView(footerView);
      // The adapter is attached only once; later rebuilds reuse it and only change headers, footer
      // and data.
      if (listView.getAdapter() == null) {
        listView.setAdapter(adapter);
      }
      adapter.dataLoaded = true;
      // With exactly one teacher org, its children are requested at once using a group view built
      // by the adapter, and loadOrgChildren's callbacks call showContent; with zero or several
      // orgs the list is shown collapsed.
      if (teacherOrgs.size() == 1) {
        loadOrgChildren(teacherOrgs.get(0).getOrganization_id(), 0, adapter.getGroupView(0, false, null, null));
      } else {
        adapter.notifyDataSetChanged();
        showContent();
      }
    }
  }

  /**
   * Builds one vertical block with a title row and one row per item; OrgInfoBean and EMGroup items
   * get their own content and click handling, and rows of any other type are added without them.
   */
  private <T> View buildSection(final String title, List<T> list) {
    LinearLayout layout = new LinearLayout(hostActivity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(buildSectionTitle(title));
    for (T bean : list) {
      View view = LayoutInflater.from(hostActivity).cloneInContext(hostActivity).inflate(R.layout.item_contacts_list_fm, null, false);
      View rootView = view.findViewById(R.id.ll_item);
      CustomHeadView iv_item_head = (CustomHeadView) rootView.findViewById(R.id.iv_item_head);
      TextView tv_item_desc = (TextView) rootView.findViewById(R.id.tv_item_desc);
      TextView tv_item_name = (TextView) rootView.findViewById(R.id.tv_item_name);
      ImageView iv_item_right2 = (ImageView) rootView.findViewById(R.id.iv_item_right2);
      if (bean instanceof OrgInfoBean) {
        final OrgInfoBean org = (OrgInfoBean) bean;
        iv_item_head.setOrg(org);
        tv_item_name.setText(org.getName());
        // The description line is shown only when the org has a non-empty schema name.
        if (!TextUtils.isEmpty(((OrgInfoBean) bean).getSchema_name())) {
          tv_item_desc.setVisibility(View.VISIBLE);
          tv_item_desc.setText(((OrgInfoBean) bean).getSchema_name());
        }
        // Opening an org pushes an OrgListFragment with the org id and auth type already set,
        // which OrgListFragment needs before its view is created, and names the root page after
        // this section's title.
        rootView.setOnClickListener(new ContinuousClickListener(1000) {
          @Override
          public void onContinuousClick(View v) {
            OrgListFragment fm = new OrgListFragment();
            fm.orgId = org.getOrganization_id();
            fm.authType = parentFragment.index;
            parentFragment.setRootTitle(title);
            parentFragment.pushFragment(org.getName(), fm);
          }
        });
      } else if (bean instanceof EMGroup) {
        final EMGroup group = (EMGroup) bean;
        iv_item_head.setGroup(group);
        tv_item_name.setText(group.getGroupName());
        // The message icon turns into its pressed glyph while touched.
        StateListDrawable iconicsDrawable = new StateListDrawable();
        iconicsDrawable.addState(new int[] {android.R.attr.state_pressed}, new IconicsDrawable(hostActivity)
            .icon(WhistleIconFont.Icon.ico_message_pressed).sizeDp(40)
            .color(hostActivity.getResources().getColorStateList(R.color.selector_btn_connect)));
        iconicsDrawable.addState(new int[0], new IconicsDrawable(hostActivity)
            .icon(WhistleIconFont.Icon.ico_msg_default).sizeDp(40)
            .color(hostActivity.getResources().getColorStateList(R.color.selector_btn_connect)));
        iv_item_right2.setImageDrawable(iconicsDrawable);
        // In reply mode a row click hands the group and forwardMessage to UserCardClickListener
        // and the chat icon is hidden; otherwise the row opens group details and the icon opens
        // the group chat.
        if (replyMode) {
          rootView.setOnClickListener(new UserCardClickListener(hostActivity, group, forwardMessage));
          iv_item_right2.setVisibility(View.GONE);
        } else {
          rootView.setOnClickListener(new GroupDetailClickListener(group));
          iv_item_right2.setVisibility(View.VISIBLE);
          iv_item_right2.setOnClickListener(new GroupIdClickListener(group.getGroupId()));
        }
      }
      layout.addView(rootView);
    }
    return layout;
  }

  private View buildSectionTitle(String title) {
    View view = LayoutInflater.from(this.hostActivity).inflate(R.layout.item_contacts_divider_list_title, null);
    TextView tv = (TextView) view.findViewById(R.id.divider_tv_title);
    tv.setText(title);
    return view;
  }

  /**
   * Non-teacher users get a label only for auth type 2; every other non-teacher type keeps the
   * initial value.
   */
  private String getOrgTypeHint() {
    String typeHint = "";
    int type = parentFragment.index;
    if (currentUser.isTeacher()) {
      if (type == 1) {
        typeHint = "";
      } else if (type == 2) {
        typeHint = "";
      } else if (type == 3) {
        typeHint = "";
      }
    } else {
      if (type == 2) {
        typeHint = "本院系教职工";
      }
    }
    return typeHint;
  }

  /**
   * Opens the group chat for the stored group id.
   */
  private final class GroupIdClickListener implements View.OnClickListener {
    private String groupId;

    public GroupIdClickListener(String groupId) {
      this.groupId = groupId;
    }

    @Override
    public void onClick(View v) {
      WhistleUtils.startGroupChat(hostActivity, groupId);
    }
  }

  /**
   * Opens the group detail screen with request code 110; a result code of 13 reloads the joined
   * groups, and any other result does nothing.
   */
  private final class GroupDetailClickListener extends ContinuousClickListener {
    private EMGroup group;

    public GroupDetailClickListener(EMGroup group) {
      super(1000);
      this.group = group;
    }

    @Override
    public void onContinuousClick(View v) {
      // 群详情页
      Intent intent = new Intent(hostActivity, UserGroupDetailActivity.class);
      intent.putExtra("groupId", group.getGroupId());
      hostActivity.startActivityForResult(intent,
          110, new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
              switch (resultCode) {
                case 13:
                  loadJoinedGroups();
                  break;
              }
              // The listener returns false for every result code, including 13.
              return false;
            }
          });
    }
  }

  @Override
  public void onDestroy() {
    // Unregisters the receiver registered in onActivityCreated before the fragment goes away.
    BroadcastUtils.unregisterReceiver(groupChangeReceiver);
    super.onDestroy();
  }

  @SuppressLint("HandlerLeak")
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (msg.what == 1) {
        // Passing false to expandGroup opens the group without animation; arg1 is the position in
        // teacherOrgs.
        listView.expandGroup(msg.arg1, false);
        showContent();
      }
    }
  };
}
