/*
 * Lists every member of a chat group. Each row has a name, a head image, the member's organisation
 * and title, a teacher flag and a chat button. loadMembers finds the group in the local cache by
 * the "groupId" extra. With more than 15 member ids it posts all of them to the user-info API;
 * otherwise it uses the list passed in the "USER_GROUP_MEMBERS" extra. showMembers turns members
 * into adapter items, a view binder draws the teacher flag next to the name, and a broadcast
 * receiver closes the screen if the group goes away while this screen is on top.
 */
package com.prirarix.whistle.module.chat.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.utils.EaseUtils;
import com.mikepenz.iconics.IconicsDrawable;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.FanrRefreshListView;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserGroupMemberListActivity extends SwipeBackActivity {

    private FanrRefreshListView listView;
    private List<String> memberJids;
    List<Map<String, Object>> items;
    ArrayList<OrgUserBean> members;
    private MultiLayoutAdapter adapter;

    private EMGroup group;

    private int[] itemLayout = {R.layout.item_list_double_line};
    /**
     * Keys pair with itemIds by position. msgClick and showMsg both target the message icon. name
     * and showTeacherFlag both target the name text, the first with a String and the second with a
     * Boolean.
     */
    private String[] itemKeys = {"name", "head", "userOrg", "itemClick", "msgClick", "showMsg", "showTeacherFlag"};
    private int[] itemIds = {R.id.item_list_double_line_tv_name, R.id.item_list_double_line_civ_head,
            R.id.item_list_double_line_tv_desc, R.id.item_list_double_line_tv_item, R.id.item_list_double_line_iv_msg,
            R.id.item_list_double_line_iv_msg, R.id.item_list_double_line_tv_name};//老师

    private BroadcastReceiver removedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String groupId = intent.getExtras().getString("groupId");
            String groupName = intent.getExtras().getString("groupName");
            if ("com.prirarix.whistle.action_emgroup_user_removed".equals(action)
                    || "com.prirarix.whistle.action_emgroup_destroy".equals(action)) {
                // The id is compared with the intent extra rather than the group field, so the
                // check works before loadMembers has set group.
                if(groupId != null && groupId.equals(getIntent().getStringExtra("groupId"))){
                    if(application.topActivity instanceof UserGroupMemberListActivity){
                        finish();
                        ToastUtils.makeText("com.prirarix.whistle.action_emgroup_user_removed".equals(action)?getString(R.string.remove_from, groupName):getString(R.string.group_destroy, groupName), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refresh_list_common_layout);
        BroadcastUtils.registerReceiver(removedReceiver,
                "com.prirarix.whistle.action_emgroup_user_removed", "com.prirarix.whistle.action_emgroup_destroy");
        listView = (FanrRefreshListView) findViewById(R.id.rlv_list);
        items = new ArrayList<>();
        Map<Integer, String[]> layouts = new HashMap<>();
        layouts.put(itemLayout[0], itemKeys);
        Map<Integer, int[]> ids = new HashMap<>();
        ids.put(itemLayout[0], itemIds);
        adapter = new MultiLayoutAdapter(this, items, itemLayout, layouts, ids, ImageLoaderUtils.defaultOptions);
        adapter.actionListener = new UserGroupMemberTextActionListener();
        adapter.viewBinder = new MultiLayoutAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, Object item) {
                // The Boolean on the name view is the teacher flag, drawn right of the name.
                if (view.getId() != R.id.item_list_double_line_tv_name || !(data instanceof Boolean)) {
                    // A String, such as the name, or any other view returns false here and is left
                    // to the adapter's default binding.
                    return false;
                }
                TextView textView = (TextView) view;
                Drawable flag = null;
                if ((Boolean) data) {
                    flag = new IconicsDrawable(UserGroupMemberListActivity.this, WhistleIconFont.Icon.ico_flag_teacher).colorRes(R.color.app_theme_color).sizeDp(16);
                    // setCompoundDrawables uses the drawable's bounds, so the flag needs bounds
                    // set to its own size before it is attached.
                    flag.setBounds(0, 0, flag.getMinimumWidth(), flag.getMinimumHeight());
                }
                // Padding and drawable are set on every call, including null and 0. This clears
                // any flag left on the view from an earlier binding.
                textView.setCompoundDrawablePadding(flag == null ? 0 : (int) getResources().getDimension(R.dimen.padding_flag_teacher));
                textView.setCompoundDrawables(null, null, flag, null);
                return true;
            }
        };
        listView.setAdapter(adapter);

        // The first load runs only when the quiet network check passes. The retry and empty-page
        // clicks use the checking variant.
        if (WhistleUtils.checkNetworkQuietly(this, getAnanLoadingView())) {
            loadMembers();
        }

        setLoadingViewListener(new WhistleLoadingView.ActionListener() {
            @Override
            public void onRetryClick() {
                if (WhistleUtils.checkNetwork(UserGroupMemberListActivity.this, getAnanLoadingView())) {
                    loadMembers();
                }
            }

            @Override
            public void onEmptyClick(View view) {
                if (WhistleUtils.checkNetwork(UserGroupMemberListActivity.this, getAnanLoadingView())) {
                    loadMembers();
                }
            }
        });
    }

    private void loadMembers() {
        Intent intent = getIntent();
        String groupId = intent.getStringExtra("groupId");
        // The group is looked up from the local cache on every load, including retries.
        group = EMClient.getInstance().groupManager().getGroup(groupId);
        int count = EaseUtils.getMemberCount(group);
        setIphoneTitle(getString(R.string.group_member_with_count, String.valueOf(count)));
        memberJids = EaseUtils.getMemberList(group);
        if (memberJids == null || memberJids.size() == 0) { //显示空页面
            setLoadingViewState(0);
        } else if (memberJids.size() > 15) {
            Map<String, Object> params = new HashMap<>();
            params.put("user", memberJids);
            String json = WhistleUtils.gson.toJson(params);

            WhistleHttpApi.getInstance().getImUserInfo(json, new DefaultResponseListener(actLoadingView) {

                @Override
                public void onSuccess(HttpResponse2 responseJson) {
                    DataObject<OrgTreeBean> object = (DataObject<OrgTreeBean>) (responseJson.data);
                    members = (ArrayList<OrgUserBean>) object.getData().getUser();
                    // The empty state is shown only when the server returned nobody and no rows
                    // are already on screen.
                    if (members.size() == 0 && items.size() == 0) { //显示空页面
                        setLoadingViewState(0);
                    } else {
                        showMembers();
                        super.onSuccess(responseJson);
                    }
                }
            });
        } else {
            // The detail screen adds this extra only for groups of 15 or fewer. When it is
            // missing, the empty state is shown.
            members = (ArrayList<OrgUserBean>) intent.getSerializableExtra("USER_GROUP_MEMBERS");

            if (members == null || members.size() == 0) {
                setLoadingViewState(0);
            } else {
                showMembers();
            }
        }
    }

    final void showMembers() {
        // The current user's id decides showMsg for each row.
        String myUserId = application.getCurrentUser().getUser_id();
        for (final OrgUserBean bean : members) {
            Map<String, Object> item = new HashMap<>();
            item.put(itemKeys[0], bean.getName());
            item.put(itemKeys[1], bean);
            // Example: organisation "Math" with title "Lecturer" gives "Math - Lecturer". An empty
            // title leaves just "Math".
            String title = TextUtils.isEmpty(bean.getTitle()) ? "" : " - " + bean.getTitle();
            item.put(itemKeys[2], bean.getOrg_name() + title);
            item.put(itemKeys[3], new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    WhistleUtils.openUserDetail(UserGroupMemberListActivity.this, bean);
                }
            });
            item.put(itemKeys[4], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WhistleUtils.startSingleChat(UserGroupMemberListActivity.this, bean.getJid(), bean.getName(), bean.getSex());
                }
            });
            // This flag is false only on the current user's own row.
            item.put(itemKeys[5], !myUserId.equals(bean.getUser_id()));
            item.put(itemKeys[6], bean.isTeacher());
            items.add(item);
        }
        // Items are appended to the adapter's list, so one notify refreshes every new row at once.
        adapter.notifyDataSetChanged();
    }

    private class UserGroupMemberTextActionListener implements MultiLayoutAdapter.ActionListener {

        @Override
        public void onAction(int action, Map<String, Object> item) {
        }
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    @Override
    protected void onDestroy() {
        BroadcastUtils.unregisterReceiver(removedReceiver);
        super.onDestroy();
    }
}
