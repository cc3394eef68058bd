/*
 * Shows a chat group's details: its name, a mute switch, a grid of member tiles, and buttons that
 * open the chat or the full member list. onCreate finds the group in the local cache using the
 * "groupId" extra, wires the views and calls loadGroupData. loadGroupData refreshes the group from
 * the server in a background task, then posts up to 20 member ids to the user-info API and turns
 * the answer into grid items. Click handlers are wired only after the group was found, and they
 * read the shared group and members fields. A broadcast receiver closes the screen when the user
 * is removed from the group or the group is destroyed.
 */
package com.prirarix.whistle.module.chat.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.utils.EaseUtils;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.OrgTreeBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.manager.IMSettingManager;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.baselib.widget.SettingSwitch;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;
import com.prirarix.whistle.common.widget.WholeHeightGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserGroupDetailActivity extends SwipeBackActivity implements View.OnClickListener {

    private static final String logTag = UserGroupDetailActivity.class.getSimpleName();

    private int[] itemLayout = {R.layout.item_gridview_custom_org_detail};
    /**
     * The single grid layout's keys and view ids pair up by position: name goes to the name text,
     * head to the head image view and onclick to the rl_item view. Every map in items supplies
     * these three keys.
     */
    String[] itemKeys = {"name", "head", "onclick"};
    private int[] itemIds = {R.id.tv_item_gv_name, R.id.iv_item_gv_head, R.id.rl_item};
    /**
     * This is the adapter's backing list. loadGroupData clears and refills it in place, so the
     * adapter keeps the same reference.
     */
    List<Map<String, Object>> items = new ArrayList<>();

    MultiLayoutAdapter adapter;

    /**
     * Holds the last user-info answer. allMemberClickListener passes it on to the member list
     * screen when the group is small.
     */
    List<OrgUserBean> members;

    EMGroup group;

    private TextView footerAllMemberText;

    private SettingSwitch muteSwitch;

    IMSettingManager imSettingManager;

    /**
     * Both actions carry groupId and groupName extras. For a matching group the screen always
     * finishes. The toast appears only when this screen is the top activity, and its message is
     * picked by the action.
     */
    private BroadcastReceiver removedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String groupId = intent.getExtras().getString("groupId");
            String groupName = intent.getExtras().getString("groupName");
            if ("com.prirarix.whistle.action_emgroup_user_removed".equals(action)
                    || "com.prirarix.whistle.action_emgroup_destroy".equals(action)) {
                if(group.getGroupId().equals(groupId)){
                    finish();
                    AppLogger.debug(logTag, "userGroupDetail finish");
                    if(application.topActivity instanceof UserGroupDetailActivity){
                        AppLogger.debug(logTag, "userGroupDetail show remove from group toast");
                        ToastUtils.makeText("com.prirarix.whistle.action_emgroup_user_removed".equals(action)?getString(R.string.remove_from, groupName):getString(R.string.group_destroy, groupName), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_group_detail);
        BroadcastUtils.registerReceiver(removedReceiver,
                "com.prirarix.whistle.action_emgroup_user_removed", "com.prirarix.whistle.action_emgroup_destroy");
        // RESULT_OK is the default result. loadGroupData overwrites it with 13 when the current
        // user is no longer a member.
        setResult(Activity.RESULT_OK);
        String groupId = getIntent().getStringExtra("groupId");
        group = EMClient.getInstance().groupManager().getGroup(groupId);
        // With no cached group the screen shows a failure toast and closes before any view or
        // listener is wired.
        if(group == null) {
            ToastUtils.makeText(this, R.string.network_data_get_failed, Toast.LENGTH_SHORT).show();
            finish();
        }else{
            if (group != null) {
                // The title uses the cached member count. loadGroupData rewrites it after the
                // server refresh.
                setIphoneTitle(getString(R.string.group_chat_with_count, "" + EaseUtils.getMemberCount(group)));
            } else {
                setIphoneTitle(R.string.user_group);
            }
            TextView groupNameView = (TextView) findViewById(R.id.tv_chat_group_name);
            groupNameView.setText(group.getGroupName());
            findViewById(R.id.ll_chat_group_name).setOnClickListener(this);
            WholeHeightGridView gridView = (WholeHeightGridView) findViewById(R.id.act_user_group_detail_gv);


            TextView settingType = (TextView) findViewById(R.id.setting_item_tv);
            settingType.setText("消息免打扰");

            footerAllMemberText = (TextView) findViewById(R.id.footer_user_group_detail_tv_all);
            findViewById(R.id.footer_user_group_detail_ll_all_member).setOnClickListener(allMemberClickListener);
            muteSwitch = (SettingSwitch) findViewById(R.id.setting_item_switch);
            imSettingManager = WhistleApplication.getInstance2().imSettingManager;
            // The switch starts from the stored reject set. Its listener is assigned only
            // afterwards, so this initial value is set before the listener below exists.
            muteSwitch.setSwitchChecked(imSettingManager.isGroupRejected(group.getGroupId()));

            muteSwitch.checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    boolean isRejected = imSettingManager.isGroupRejected(group.getGroupId());

                    // The listener acts only when the switch disagrees with the stored set. A
                    // callback that matches the saved state writes nothing and sends no broadcast.
                    if (isRejected != isChecked) {
                        if (isChecked) {
                            imSettingManager.rejectedGroups.add(group.getGroupId());
                            // The whole set is saved under "rejectGroup" after every change, so
                            // the preference always mirrors the in-memory set.
                            PreferenceUtils.putStringSet("rejectGroup", imSettingManager.rejectedGroups);
                        } else {
                            imSettingManager.rejectedGroups.remove(group.getGroupId());
                            PreferenceUtils.putStringSet("rejectGroup", imSettingManager.rejectedGroups);
                        }
                        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(group.getGroupId());
                        // Unread totals elsewhere change only when this conversation has unread
                        // messages, so that broadcast is skipped for a read or missing
                        // conversation.
                        if(conversation != null && conversation.getUnreadMsgCount() != 0){
                            BroadcastUtils.sendBroadcast("com.prirarix.whistle.converastion_unread_changed");
                        }
                        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_group_reject_changed");
                    }
                }
            };

            findViewById(R.id.act_user_group_detail_btn_chat).setOnClickListener(this);
            Map<Integer, String[]> layouts = new HashMap<>();
            layouts.put(itemLayout[0], itemKeys);
            Map<Integer, int[]> ids = new HashMap<>();
            ids.put(itemLayout[0], itemIds);
            // The maps key the keys and the ids by layout resource, which lets the multi-layout
            // adapter look up bindings for the one layout used here.
            adapter = new MultiLayoutAdapter(this, items, itemLayout, layouts, ids, ImageLoaderUtils.defaultOptions);
            adapter.actionListener = new UserGroupDetailTextActionListener();
            gridView.setAdapter(adapter);
            loadGroupData();

            setLoadingViewListener(new WhistleLoadingView.ActionListener() {
                @Override
                public void onRetryClick() {
                    // A retry checks the network with a toast first. The empty-page click relies
                    // on the quiet check inside loadGroupData.
                    if (WhistleUtils.checkNetworkWithToast(UserGroupDetailActivity.this)) {
                        loadGroupData();
                    }
                }

                @Override
                public void onEmptyClick(View view) {
                    loadGroupData();
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_chat_group_name: {
                Intent intent = new Intent(this, ChatGroupNameActivity.class);
                intent.putExtra("groupId", group.getGroupId());
                startActivity(intent);

                break;
            }
            case R.id.act_user_group_detail_btn_chat: {
                WhistleUtils.startGroupChat(this, group.getGroupId());
                break;
            }
        }
    }

    /**
     * Nothing is loaded when the quiet network check fails. Otherwise the group is refreshed off
     * the main thread and the member request is sent from onPostExecute.
     */
    private void loadGroupData() {
        if (WhistleUtils.checkNetworkQuietly(this, getAnanLoadingView())) {
            new AsyncTask<Void, Void, Void>() {
                private void fetchGroup() {
                    try {
                        // If the server fetch throws, group keeps its cached value, so
                        // onPostExecute still works with the old data.
                        group = EaseUtils.getGroupFromServer(group.getGroupId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onPreExecute() {
                    setLoadingViewState(1);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    fetchGroup();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // A null group or a group with no members ends in loading state 2, and no
                    // member request is sent.
                    if (group == null || EaseUtils.getMemberCount(group) == 0){
                        setLoadingViewState(2);
                    }else{
                        if (group != null && EaseUtils.getMemberCount(group) != 0){
                            setIphoneTitle(getString(R.string.group_chat_with_count, "" + EaseUtils.getMemberCount(group)));
                        }else{
                            setIphoneTitle(R.string.user_group);
                        }
                        int count = EaseUtils.getMemberCount(group);
                        AppLogger.debug(logTag, "user group members count --->  " + count);
                        footerAllMemberText.setText(getResources().getString(R.string.all_member)
                                + "(" + count + ")");
                        List<String> memberJids = EaseUtils.getMemberList(group);
                        AppLogger.debug(logTag, "user group get members size --->  " + memberJids.size());
                        String myJid = application.getCurrentUser().getJid();

                        // The current user's jid is lowercased before the lookup, so "User@Host"
                        // matches a member entry "user@host". An empty jid counts as not a member
                        // and closes the screen with result 13.
                        if (TextUtils.isEmpty(myJid) || !memberJids.contains(myJid.toLowerCase())) {
                            setResult(13);
                            ToastUtils.makeText("您已不在本群组...", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // only the first members are requested; the rest is reachable through "more"
                            if (memberJids.size() > 20) {
                                memberJids = new ArrayList<>();
                                List<String> allMembers = EaseUtils.getMemberList(group);
                                // Example: a group with 35 members sends only its first 19 ids. A
                                // group of exactly 20 is not over the limit, so it sends all 20
                                // and gets no "more" tile.
                                for (int i = 0; i < 19; i++) {
                                    String memberJid = allMembers.get(i);
                                    memberJids.add(memberJid);
                                }
                            }
                            Map<String, Object> params = new HashMap<>();
                            params.put("user", memberJids);
                            // The request body is a JSON object whose "user" field holds the id
                            // list.
                            String json = WhistleUtils.gson.toJson(params);

                            WhistleHttpApi.getInstance().getImUserInfo(json, new DefaultResponseListener(actLoadingView) {

                                @Override
                                public void onSuccess(HttpResponse2 responseJson) {
                                    DataObject<OrgTreeBean> object = (DataObject<OrgTreeBean>) (responseJson.data);
                                    members = object.getData().getUser();
                                    if (members.size() == 0) { //显示空页面
                                        setLoadingViewState(0);
                                    } else {
                                        // Clearing first makes a retry replace the tiles instead
                                        // of appending duplicates.
                                        items.clear();
                                        for (final OrgUserBean bean : members) {
                                            Map<String, Object> item = new HashMap<>();
                                            item.put(itemKeys[0], bean.getName());
                                            item.put(itemKeys[1], bean);
                                            // bean is final, so each tile's listener opens the
                                            // detail of its own member.
                                            item.put(itemKeys[2], new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    WhistleUtils.openUserDetail(UserGroupDetailActivity.this, bean);
                                                }
                                            });
                                            items.add(item);
                                        }

                                        int memberCount = EaseUtils.getMemberCount(group);
                                        // Groups over 20 get a "more" tile that reuses the
                                        // footer's listener. With 19 member tiles this makes 20
                                        // tiles in all.
                                        if (memberCount > 20) {
                                            Map<String, Object> item = new HashMap<>();

                                            item.put(itemKeys[0], "查看更多");
                                            item.put(itemKeys[1], R.drawable.icon_user_group_more);
                                            item.put(itemKeys[2], allMemberClickListener);

                                            items.add(item);
                                        }
                                        adapter.notifyDataSetChanged();

                                        // The base listener's onSuccess runs only for a non-empty
                                        // answer. The empty branch sets loading state 0 itself.
                                        super.onSuccess(responseJson);
                                    }
                                }
                            });
                        }
                    }
                }
            }.execute();
        }
    }

    private class UserGroupDetailTextActionListener implements MultiLayoutAdapter.ActionListener {

        @Override
        public void onAction(int action, Map<String, Object> item) {
        }
    }

    View.OnClickListener allMemberClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(UserGroupDetailActivity.this, UserGroupMemberListActivity.class);
            intent.putExtra("groupId", group.getGroupId());
            // The member list is passed only for groups of 15 or fewer. Such groups were requested
            // in full above, and the list screen reads this extra only in that case.
            if (EaseUtils.getMemberCount(group) <= 15) {
                intent.putExtra("USER_GROUP_MEMBERS", (ArrayList<OrgUserBean>) members);
            }
            startActivity(intent);
        }
    };

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    @Override
    protected void onDestroy() {
        // This undoes the registration made in onCreate for both actions.
        BroadcastUtils.unregisterReceiver(removedReceiver);
        super.onDestroy();
    }
}
