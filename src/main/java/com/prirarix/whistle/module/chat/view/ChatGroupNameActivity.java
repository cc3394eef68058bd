/*
 * Shows a group's name from the SDK's local group cache for the "groupId" extra, and closes itself
 * when the user is removed from that group or the group is destroyed. The receiver is registered
 * only when a group id is given, and is unregistered in onDestroy.
 */
package com.prirarix.whistle.module.chat.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.utils.AppLogger;

public class ChatGroupNameActivity extends SwipeBackActivity {

    private static final String TAG = ChatGroupNameActivity.class.getSimpleName();
    private BroadcastReceiver groupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both extras are read before the action is checked, so every intent delivered here
            // needs extras.
            String groupId = intent.getExtras().getString("groupId");
            String groupName = intent.getExtras().getString("groupName");

            if ("com.prirarix.whistle.action_emgroup_user_removed".equals(action)
                    || "com.prirarix.whistle.action_emgroup_destroy".equals(action)) {

                // Never null at this point, because onCreate registers the receiver only after a
                // non-null groupId was read.
                if (!ChatGroupNameActivity.this.groupId.equals(groupId)) {
                    return;
                }

                finish();

                AppLogger.debug(TAG, "userGroupDetail finish");

                // The toast shows only when a UserGroupDetailActivity is on top. Its text is
                // chosen by action: removed or destroyed.
                if (application.topActivity instanceof UserGroupDetailActivity) {
                    AppLogger.debug(TAG, "userGroupDetail show remove from group toast");
                    String toast = "com.prirarix.whistle.action_emgroup_user_removed".equals(action)
                            ? getString(R.string.remove_from, groupName)
                            : getString(R.string.group_destroy, groupName);
                    ToastUtils.makeText(toast, Toast.LENGTH_SHORT).show();
                }

            }
        }
    };
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_group_name);
        setIphoneTitle(R.string.title_group_name);

        groupId = getIntent().getStringExtra("groupId");
        if (groupId == null) {
            // Without a group id the screen closes at once, and the receiver is never registered.
            finish();

        } else {
            EMGroup emGroup = EMClient.getInstance().groupManager().getGroup(groupId);
            TextView groupName = (TextView) findViewById(R.id.tv_chat_group_name);
            // When the group is not cached, the text view keeps its layout default.
            if (emGroup != null) {
                groupName.setText(emGroup.getGroupName());
            }

            BroadcastUtils.registerReceiver(groupReceiver,
                    "com.prirarix.whistle.action_emgroup_destroy",
                    "com.prirarix.whistle.action_emgroup_user_removed");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadcastUtils.unregisterReceiver(groupReceiver);
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }
}
