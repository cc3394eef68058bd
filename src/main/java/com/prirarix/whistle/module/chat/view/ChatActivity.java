/*
 * Runs one conversation screen. It reads the chat id and chat type from the launching intent,
 * fills a custom title bar, and puts a WhistleChatFragment in the container with the saved draft
 * and the unread and at-me hints as arguments. A broadcast receiver, registered in onCreate, keeps
 * the title, the message list and the voice icon up to date from app-wide events. It also closes
 * the screen when the user is removed from the group or the group is destroyed. The draft and the
 * pending @-mentions are saved in preferences under the chat id on destroy and on a new intent,
 * and initViews reads them back. Downloads started from the chat are tracked in callbacks, so
 * back, the left button or a finished swipe-back can cancel them.
 */
package com.prirarix.whistle.module.chat.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseConstant;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.model.AtInfo;
import com.hyphenate.easeui.model.EaseAtMessageHelper;
import com.hyphenate.easeui.utils.EaseUtils;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.swipeback.SwipeBackLayout;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.manager.IMSettingManager;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.DialogCancelClickListener;
import com.prirarix.whistle.common.utils.DialogOkClickListener;
import com.prirarix.whistle.common.utils.DownloadUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.contact.view.ContactsActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatActivity extends SwipeBackActivity {
    public static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * 1 means a single chat and is the default when the extra is missing; 2 means a group. Any
     * other value takes the group branch of initViews but hides the detail button and skips the
     * group-only work in onResume and in the receiver.
     */
    private int chatType;
    /**
     * Set from the "uid" extra. In a group chat it is the group id. In a single chat, its part
     * before the first "_" is compared with user ids.
     */
    public String chatJid;
    private ImageView voiceModelIcon;
    private ImageView notDisturbIcon;

    private TextView titleView;
    private TextView rightView;
    private FragmentManager fragmentManager;
    private WhistleChatFragment chatFragment;
    private String pendingName;
    private IMSettingManager imSettingManager;
    /**
     * Holds downloads started from this chat that have not finished yet. downloading becomes true
     * on each addCallback and false when removeCallback empties the list or onNewIntent runs.
     */
    public List<DownloadUtils.DownloadTask> callbacks = new ArrayList<>();
    public boolean downloading = false;

    /**
     * The group-removed and group-destroyed branches return early unless the event's group id
     * equals chatJid. They show the toast only when this activity is application.topActivity, but
     * they finish either way.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.prirarix.whistle.update_user")) {
                if (chatFragment != null) {
                    chatFragment.refreshMessageList();
                }

                UserBean userBean = (UserBean) intent.getSerializableExtra("data");
                // The new name replaces the title only for the matching user: chatJid "42_x"
                // splits to "42", so only an update for user id "42" retitles.
                if (userBean != null && userBean.getUser_id().equals(chatJid.split("_")[0])) {
                    setTitleText(userBean.getName());
                }

            } else if (intent.getAction().equals("com.prirarix.whistle.chat_message_delete")) {
                //刷新消息列表
                if (chatFragment != null) {
                    String id = intent.getStringExtra("data");
                    chatFragment.deleteMessage(id);
                }

            } else if (intent.getAction().equals("com.prirarix.whistle.action_fetch_group_info_succeed")) {
                // The group is read again from the SDK's local group manager, which
                // GroupFetchTask's broadcast prompts after a server fetch.
                if (chatType == 2) {
                    EMGroup emGroup = EMClient.getInstance().groupManager().getGroup(chatJid);
                    if (emGroup != null) {
                        updateGroupTitle(emGroup);
                    }
                }

            } else if (intent.getAction().equals("com.prirarix.whistle.action_emgroup_user_removed")) {     // 消息监听
                String groupId = intent.getStringExtra("groupId");
                String groupName = intent.getStringExtra("groupName");

                if (!chatJid.equals(groupId)) {
                    return;
                }

                if (application.topActivity == ChatActivity.this) {
                    showToast(getString(R.string.remove_from, groupName));
                }

                finish();

            } else if (intent.getAction().equals("com.prirarix.whistle.action_emgroup_destroy")) {     // 消息监听
                String groupId = intent.getStringExtra("groupId");
                String groupName = intent.getStringExtra("groupName");

                if (!chatJid.equals(groupId)) {
                    return;
                }

                if (application.topActivity == ChatActivity.this) {
                    showToast(getString(R.string.group_destroy, groupName));
                }

                finish();

            } else if (intent.getAction().equals("com.prirarix.whistle.action_voice_play_model_changed")) {
                updateVoiceModelIcon();

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        initViews();

        // Registration comes after initViews, which throws when chatJid is null, so the receiver
        // always sees a non-null chatJid.
        BroadcastUtils.registerReceiver(receiver,
                "com.prirarix.whistle.update_user",
                "com.prirarix.whistle.chat_message_delete",
                "com.prirarix.whistle.action_fetch_group_info_succeed",
                "com.prirarix.whistle.action_emgroup_user_removed",
                "com.prirarix.whistle.action_emgroup_destroy",
                "com.prirarix.whistle.action_voice_play_model_changed"
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BroadcastUtils.unregisterReceiver(receiver);

        // Both calls use the chatJid and chatFragment left by the last initViews.
        markConversationRead();
        saveDrafts();
    }

    /**
     * Clears the unread count of chatJid's conversation and sends the unread-changed broadcast. It
     * does nothing when the SDK has no conversation for the id.
     */
    private void markConversationRead() {
        EMConversation emConversation = EMClient.getInstance().chatManager().getConversation(chatJid);

        if (emConversation != null) {
            emConversation.markAllMessagesAsRead();
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.converastion_unread_changed");
        }
    }

    /**
     * The input text is stored under "chat_draft_" plus chatJid, and the mentions as JSON under
     * "at_list_" plus chatJid. Text without AT_MARK blanks the stored list. Text with the mark but
     * no resolved mentions leaves the previous list in place.
     */
    private void saveDrafts() {
        String text = chatFragment.getInputText2();

        PreferenceUtils.putString("chat_draft_" + chatJid, text);

        if (text.contains(EaseConstant.AT_MARK)) {
            List<AtInfo> atInfos = EaseAtMessageHelper.get().getAtInfoList(text);

            if (!ListUtils.isEmpty(atInfos)) {
                PreferenceUtils.putString("at_list_" + chatJid, WhistleUtils.gson.toJson(atInfos));
            }
        } else {
            PreferenceUtils.putString("at_list_" + chatJid, "");
        }

        // The helper's list is shared, so it is cleared before another chat restores its own
        // mentions.
        EaseAtMessageHelper.get().cleanToAtUserList();
    }

    @Override
    protected View createLeftView() {
        View leftView = generateDefaultLeftView();
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleExit();
            }
        });
        return leftView;
    }

    @Override
    protected View createRightView() {
        // The view is kept in rightView because initViews shows it only for chatType 2.
        rightView = generateTextRightView(R.string.chat_group_detail);
        rightView.setOnClickListener(new ContinuousClickListener(1000) {
            @Override
            public void onContinuousClick(View v) {
                // The button is visible only for group chats. Nothing opens while the group is not
                // yet in the local cache.
                EMGroup emGroup = EMClient.getInstance().groupManager().getGroup(chatJid);
                if (emGroup == null) {
                    return;
                }
                Intent intent = new Intent(ChatActivity.this, UserGroupDetailActivity.class);
                intent.putExtra("groupId", emGroup.getGroupId());
                startActivity(intent);
            }
        });
        return rightView;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The old chat's draft and read state are saved before setIntent, because both methods key
        // on chatJid, and initViews then replaces chatJid.
        saveDrafts();
        markConversationRead();

        setIntent(intent);
        initViews();
        downloading = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (chatFragment != null) {
            chatFragment.hideTitleBar();
        }

        // Removes any pending notification for this chat while it is on screen. Group chats also
        // refresh the do-not-disturb icon and clear the at-me mark for the group.
        EaseUI.getInstance().getNotifier().cancelNotification(chatJid);

        if (chatType == 2) {
            updateNotDisturbFlag(chatJid);
            EaseAtMessageHelper.get().removeAtMeGroup(chatJid);
        }
    }

    /**
     * Called from onCreate and again from onNewIntent. The title views are bound before chatJid is
     * read, so every later setTitleText call has a target.
     */
    private void initViews() {
        imSettingManager = WhistleApplication.getInstance2().imSettingManager;

        // 初始化标题
        View titleView = LayoutInflater.from(this).inflate(R.layout.chat_title_view_layout, null);
        this.titleView = (TextView) titleView.findViewById(R.id.tv_title_name);
        voiceModelIcon = (ImageView) titleView.findViewById(R.id.iv_voice_model_flag);
        notDisturbIcon = (ImageView) titleView.findViewById(R.id.iv_not_disturb_flag);
        setTitleCenterView(titleView);
        updateVoiceModelIcon();
        // On a finished swipe-back, this listener cancels and clears the tracked downloads.
        swipeBackLayout.addSwipeListener(new DownloadCancelSwipeListener(this));

        // 初始化Fragment
        Intent intent = getIntent();
        final Bundle args = new Bundle();
        chatJid = intent.getStringExtra("uid");
        // Without a "uid" extra no conversation can be chosen, so the screen fails at once.
        if (chatJid == null) {
            throw new NullPointerException("you must give me a jid");
        }
        AppLogger.debug(TAG, "input jid is " + chatJid);

        // With the "statusbar" flag, the conversation is marked read straight away. The
        // unread-changed broadcast is sent even when no conversation exists yet.
        if (intent.getBooleanExtra("statusbar", false)) {
            EMConversation emConversation = EMClient.getInstance().chatManager().getConversation(chatJid);
            if (emConversation != null) {
                emConversation.markAllMessagesAsRead();
            }
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.converastion_unread_changed");
        }

        // 群聊/单聊
        chatType = getIntent().getIntExtra("chatType", 1);
        if (chatType == 1) {
            pendingName = intent.getStringExtra("name");
            setTitleText(pendingName);
            // The intent's name shows first. When the user is not cached, a user info request is
            // made, and the receiver's update_user branch retitles once a matching user arrives.
            if (application.noticeManagerRef.getCachedUser(chatJid) == null) {
                WhistleHttpApi.getInstance().getUserInfoByAid(chatJid);
            }

        } else {
            EMGroup emGroup = EMClient.getInstance().groupManager().getGroup(chatJid);
            // The task gets the cached group, which may be null. Until it reports back, the title
            // shows the cached member count or, with no cached group, the raw chatJid.
            WhistleApplication.getInstance().getWorkHandler().post(new GroupFetchTask(this, emGroup));

            if (emGroup != null) {
                updateGroupTitle(emGroup);
                updateNotDisturbFlag(emGroup.getGroupId());

            } else {
                setTitleText(chatJid);
            }

            // An empty string means no saved mentions. Otherwise the JSON written by saveDrafts is
            // parsed back into an AtInfo list for the helper.
            String atList = PreferenceUtils.getString("at_list_" + chatJid, "");
            if (!TextUtils.isEmpty(atList)) {
                Type atInfoListType = new TypeToken<List<AtInfo>>() {
                }.getType();
                EaseAtMessageHelper.get().initToAtUserList((List<AtInfo>) WhistleUtils.gson.fromJson(atList, atInfoListType));
            }
        }

        rightView.setVisibility(chatType == 2 ? View.VISIBLE : View.GONE);

        String chat_draft = PreferenceUtils.getString("chat_draft_" + chatJid, "");
        chatFragment = new WhistleChatFragment();
        args.putInt("chatType", chatType);
        args.putString("userId", chatJid);
        args.putString("chat_draft", chat_draft);
        // Missing extras become 0, null and false, which the fragment receives as is.
        args.putInt("newMsgCount", getIntent().getIntExtra("newMsgCount", 0));
        args.putString("lastMsgId", getIntent().getStringExtra("lastMsgId"));
        args.putBoolean("hasAtMeMsg", getIntent().getBooleanExtra("hasAtMeMsg", false));
        args.putString("firstAtMeMsgId", getIntent().getStringExtra("firstAtMeMsgId"));
        chatFragment.setArguments(args);
        chatFragment.hideTitleBar();
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        // The fragment is added the first time and replaced when a chat fragment is already in
        // the container.
        if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
            beginTransaction.add(R.id.fragment_container, chatFragment).commit();
        } else {
            beginTransaction.replace(R.id.fragment_container, chatFragment).commit();
        }
    }

    /**
     * With no group, or a count of zero or less, the generic group title shows. A group of 5
     * members gives group_chat_with_count filled with "5".
     */
    private void updateGroupTitle(EMGroup emGroup) {
        if (emGroup == null || EaseUtils.getMemberCount(emGroup) <= 0) {
            setTitleText(getString(R.string.user_group));

        } else {
            setTitleText(getString(R.string.group_chat_with_count, "" + EaseUtils.getMemberCount(emGroup)));
        }
    }

    private void setTitleText(String text) {
        titleView.setText(text);
    }

    private void updateVoiceModelIcon() {
        voiceModelIcon.setImageResource(imSettingManager.isHeadPhoneModel() ? R.drawable.icon_head_phone : R.drawable.icon_speaker_phone);
    }

    private void updateNotDisturbFlag(String jid) {
        // INVISIBLE rather than GONE, so the icon keeps its space in the title bar.
        notDisturbIcon.setVisibility(imSettingManager.isGroupRejected(jid) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * With no tracked downloads it only finishes. With tracked downloads still running it asks
     * first: OK cancels all of them and finishes, Cancel just closes the dialog. With tracked
     * downloads but downloading false, it cancels and finishes at once.
     */
    public void handleExit() {
        if (!ListUtils.isEmpty(callbacks)) {
            if (downloading) {
                final View.OnClickListener deleteListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitAndCleanup();
                    }
                };

                final AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).create();
                View dialogLayout = LayoutInflater.from(this).inflate(R.layout.down_loading_exit_confirm_dialog_layout, null);
                dialogLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                dialog.show();
                dialogLayout.findViewById(R.id.ok).setOnClickListener(new DialogOkClickListener(dialog, deleteListener));
                dialogLayout.findViewById(R.id.cancel).setOnClickListener(new DialogCancelClickListener(dialog));
                // The content is set after show(), once the dialog window exists.
                dialog.setContentView(dialogLayout);

            } else {
                exitAndCleanup();
            }
        } else {
            finish();
        }
    }

    /**
     * Keeps a download started from this chat, so that leaving the screen can cancel it.
     */
    public void addCallback(DownloadUtils.DownloadTask task) {
        callbacks.add(task);
        downloading = true;
    }

    /**
     * Removes every entry that is the same object as task. When the list is left empty,
     * downloading turns false.
     */
    public void removeCallback(DownloadUtils.DownloadTask task) {
        Iterator<DownloadUtils.DownloadTask> it = callbacks.iterator();
        while (it.hasNext()) {
            if (it.next() == task) {
                it.remove();
            }
        }

        if (ListUtils.isEmpty(callbacks)) {
            // 所有任务已完成
            downloading = false;
        }
    }

    /**
     * Forwards a message: the contacts screen, in forward mode (start_for 3), picks who gets it.
     */
    public void replyMessage(EMMessage message) {
        // The message goes as a Parcelable extra, and is_for_reply marks the request for
        // ContactsActivity.
        Intent intent = new Intent(this, ContactsActivity.class);
        intent.putExtra("start_for", 3);
        intent.putExtra("is_for_reply", true);
        intent.putExtra("im_message", message);
        startActivity(intent);
    }

    /**
     * Cancels each tracked task, empties the list, then finishes. With an empty list it neither
     * cancels nor finishes.
     */
    private void exitAndCleanup() {
        if (!ListUtils.isEmpty(callbacks)) {
            for (DownloadUtils.DownloadTask callback : callbacks) {
                callback.cancel();
            }

            callbacks.clear();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the left title button, so running downloads get the same
        // confirmation.
        handleExit();
    }

    /**
     * Runs on the application's work handler. It reads activity.chatJid when it runs, not when
     * posted. It broadcasts when the fetched group is a different object from the cached one,
     * compared by reference, so a null cached group and a fetched group also trigger a title
     * refresh.
     */
    static final class GroupFetchTask implements Runnable {
        final ChatActivity activity;
        final EMGroup group;

        GroupFetchTask(ChatActivity activity, EMGroup group) {
            this.activity = activity;
            this.group = group;
        }

        @Override
        public void run() {
            EMGroup emGroup2 = EaseUtils.getGroupFromServer(activity.chatJid);
            if (group != emGroup2) {
                BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_fetch_group_info_succeed");
            }
        }
    }

    static final class DownloadCancelSwipeListener implements SwipeBackLayout.SwipeListener {
        final ChatActivity activity;

        DownloadCancelSwipeListener(ChatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSwipeStart() {

        }

        /**
         * Cancels and clears the tracked downloads but leaves downloading as it was.
         */
        @Override
        public void onSwipeFinish() {
            if (!ListUtils.isEmpty(activity.callbacks)) {
                for (DownloadUtils.DownloadTask callback : activity.callbacks) {
                    callback.cancel();
                }
                activity.callbacks.clear();
            }
        }
    }
}
