/*
 * Extends the EaseUI chat screen with app-specific behaviour: custom message rows chosen per
 * message type and direction, sequential voice playback, an @-mention picker and whole-mention
 * deletion in group chats, and file messages sent once an upload-finished broadcast arrives. The
 * nested helper is installed as the fragment listener before base setup runs, and it supplies the
 * row provider that maps each message to a row class. Messages carrying a minimum-version
 * attribute that this build does not meet fall back to the default row. Voice playback is handled
 * by a VoicePlayer that reports start, completion and errors back here so the matching row can
 * animate.
 */
package com.prirarix.whistle.module.chat.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.ui.EaseChatFragment;
import com.hyphenate.easeui.widget.EaseChatPrimaryMenu;
import com.hyphenate.easeui.widget.EaseChatPrimaryMenuBase;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.view.BaseActivity;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.fileselector.util.FileSelectorConstants;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.LocalImageInfo;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.manager.ChatMessageHelper;
import com.prirarix.whistle.common.manager.MediaPickerManager;
import com.prirarix.whistle.common.utils.BitmapUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.VoicePlayer;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.chat.ChatRowDefault;
import com.prirarix.whistle.common.widget.chat.ChatRowImage;
import com.prirarix.whistle.common.widget.chat.ChatRowText;
import com.prirarix.whistle.common.widget.chat.ChatRowVoice;
import com.prirarix.whistle.common.widget.chat.FileMessageRow;
import com.prirarix.whistle.module.notice.view.AttachmentSelectActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 聊天Fragment
 */
public final class WhistleChatFragment extends EaseChatFragment implements VoicePlayer.VoicePlayListener {
    /**
     * Created in onMessageListInit, so it is null before the message list exists; every voice
     * method checks for that.
     */
    private VoicePlayer voicePlayer;
    /**
     * Registered in initView and unregistered in onDestroy, so file messages are only sent while
     * the fragment's view is alive. A broadcast missing either the local or the server path is
     * ignored.
     */
    private BroadcastReceiver uploadFinishReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("com.prirarix.whistle.im_file_upload_finish".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String mFilePath = bundle.getString("file_local_path");
                    String serverPath = bundle.getString("file_path");
                    if (!TextUtils.isEmpty(mFilePath) && !TextUtils.isEmpty(serverPath)) {
                        WhistleChatFragment.this.sendFileMessage(mFilePath, serverPath);
                    }
                }
            }
        }
    };

    @Override
    protected final void initView() {
        super.initView();
        BroadcastUtils.registerReceiver(uploadFinishReceiver, "com.prirarix.whistle.im_file_upload_finish");
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stops any voice that is still playing so audio does not continue once the chat is no
        // longer in the foreground.
        stopPlayVoice();
    }

    @Override
    protected final void onMessageListInit() {
        super.onMessageListInit();
        voicePlayer = new VoicePlayer(this, holderAct);
    }

    /**
     * 播放连续语音
     *
     * @param messages 语音消息
     */
    @Override
    public final void playVoice(List<EMMessage> messages) {
        // Does nothing until the message list has been initialised and the player exists.
        if (voicePlayer != null) {
            VoicePlayer player = voicePlayer;
            if (messages != null && messages.size() != 0) {
                // 点击正在播放的语音时只停止播放
                boolean isSameMessage = player.message != null && player.isPlaying
                        && messages.get(0).getMsgId().equals(player.message.getMsgId());
                // Stopping always happens first, so tapping a new voice message interrupts the
                // current one before the new one starts.
                player.stop();
                // Starts playback only when the tap was not on the message that was already
                // playing; tapping that message again acts as a stop toggle.
                if (!player.isPlaying && !isSameMessage) {
                    EMMessage firstMessage = messages.get(0);
                    // Removes the head from the caller's own list. The remaining messages then
                    // replace any earlier queue in the player's pending list, so a tap on the
                    // first of three voice messages plays it and queues the other two.
                    messages.remove(0);
                    player.pendingMessages.clear();
                    player.pendingMessages.addAll(messages);
                    AppLogger.debug(VoicePlayer.TAG, "playVoice msgId ---> " + firstMessage.getMsgId());
                    player.play(firstMessage);
                }
            }
        }
    }

    /**
     * 停止播放语音
     */
    @Override
    public final void stopPlayVoice() {
        if (voicePlayer != null) {
            voicePlayer.stop();
        }
    }

    /**
     * 获取输入框内的数据
     *
     * @return 输入框内的数据
     */
    public final String getInputText2() {
        EaseChatPrimaryMenuBase primaryMenu = inputMenu.getPrimaryMenu();
        // Falls back to an empty string when the primary menu is not the standard
        // EaseChatPrimaryMenu, so callers never receive null from this path.
        return primaryMenu instanceof EaseChatPrimaryMenu ?
                ((EaseChatPrimaryMenu) primaryMenu).getInputText() : "";
    }

    @Override
    protected final void setUpView() {
        // The helper must be set before the base setup runs, because it provides the custom row
        // provider that the base class uses to build rows.
        setChatFragmentListener(new ChatFragmentHelper());
        // Posting to the main handler defers base setup until after this method returns, so the
        // group-chat listeners below are attached first.
        WhistleApplication.getInstance2().getMainHandler().post(new Runnable() {
            @Override
            public final void run() {
                WhistleChatFragment.super.setUpView();
            }
        });
        // 群聊
        if (chatType == 2) {
            AppLogger.debug("ChatFragment", "add text changed listener");
            EditText editText;
            editText = inputMenu.getPrimaryMenu().getEditText();
            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public final void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reacts only when exactly one character was inserted, so pasting text or
                    // deleting characters never opens the picker.
                    if (count == 1) {
                        String input = String.valueOf(s.charAt(start));
                        if ("@".equals(input)) {
                            // An '@' that directly follows a letter, digit or comma is treated as
                            // ordinary text. For example, typing "bob@" does not open the picker,
                            // while "@" at the start or after a space does.
                            if (start > 0 && String.valueOf(s.charAt(start - 1)).matches("^[a-z,A-Z,0-9].*$")) {
                                return;
                            }
                            AppLogger.debug("ChatFragment", "start PickAtUserActivity");
                            Intent intent = new Intent(getActivity(), PickAtUserActivity.class);
                            intent.putExtra("groupId", toChatUsername);
                            // Request code 15 is matched in onActivityResult, which inserts the
                            // chosen member into the input.
                            startActivityForResult(intent, 15);
                        }
                    }
                }

                @Override
                public final void afterTextChanged(Editable s) {
                }
            });
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public final boolean onKey(View v, int keyCode, KeyEvent event) {
                    // 监听删除键
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        String inputText = editText.getText().toString();
                        int index = editText.getSelectionEnd();
                        // Applies only when the cursor is a single caret, not a selected range,
                        // and the input is not empty.
                        if (!TextUtils.isEmpty(inputText) && index == editText.getSelectionStart()) {
                            // A mention is recognised when the character just before the cursor is
                            // the trailing marker character and an '@' exists somewhere in the
                            // text.
                            if (index > 1 && inputText.charAt(index - 1) == '\u200e' && inputText.contains("@")) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    // Searches backward from the cursor for the nearest '@'. For
                                    // "hi @Ann" followed by the marker, with the cursor at 8,
                                    // lastAt is 3, and delete(3, 8) leaves "hi ", removing the
                                    // whole mention in one keystroke.
                                    int lastAt = inputText.lastIndexOf("@", index);
                                    if (lastAt != -1) {
                                        editText.getText().delete(lastAt, index);
                                    }
                                }

                                // Consumes both the key-down and key-up events, so the default
                                // single-character delete never runs on a mention.
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. Any other request code, or a cancelled pick, is passed to the
        // base class.
        if (resultCode == -1 && requestCode == 15) { //@相关人
            String jid = data.getStringExtra("userJid");
            inputAtUsername(jid, false);
            // The keyboard is reopened after a 200 ms delay, giving the returning activity time to
            // settle before the input regains focus.
            WhistleApplication.getInstance2().getMainHandler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    inputMenu.showKeyboard();
                }
            }, 200L);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 发送文件消息
     *
     * @param mFilePath  文件本地路径
     * @param serverPath 服务器路径
     */
    protected final void sendFileMessage(String mFilePath, String serverPath) {
        File file = new File(mFilePath);
        String fileName = file.getName();
        // File messages travel as text messages whose body is a fixed prefix followed by the file
        // name. The attributes below carry the real file data.
        EMMessage emMessage = EMMessage.createTxtSendMessage("[\u6587\u4ef6]" + file.getName(), toChatUsername);
        // 标记为文件消息
        emMessage.setAttribute("msg_type", 1);
        emMessage.setAttribute("file_name", fileName);
        emMessage.setAttribute("file_path", serverPath);
        //本地地址
        emMessage.setAttribute("file_local_path", mFilePath);
        // File.length() returns 0 when the local file does not exist, so a missing file is sent
        // with size 0 rather than failing.
        emMessage.setAttribute("file_size", file.length());
        //文件下载状态
        emMessage.setAttribute("file_download_state", 0);
        // Takes the text after the last dot: "report.pdf" yields "pdf". With no dot, lastIndexOf
        // returns -1, so the whole name becomes the type.
        emMessage.setAttribute("file_type", fileName.substring(fileName.lastIndexOf(".") + 1));
        emMessage.setAttribute("file_create_time", System.currentTimeMillis());
        emMessage.setAttribute("file_download_ing_state", false);
        sendMessage(emMessage);
    }

    @Override
    protected final void showToast(String text) {
        getContext();
        ToastUtils.makeText(text, 0).show();
    }

    @Override
    protected final void showToast(int id) {
        ToastUtils.makeText(getContext(), id, 0).show();
    }

    public final void refreshMessageList() {
        // Lets outside callers redraw the list after they change message data, for example after a
        // download state update.
        messageList.refresh();
    }

    /**
     * 删除本地消息
     *
     * @param msgId 消息id
     */
    public final void deleteMessage(String msgId) {
        messageList.onMessageDelete(msgId);
    }


    // 播放回调
    @Override
    public final void onPlayStart(String msgId) {
        // The lookup can return null when the list has no row for this message id. Only voice rows
        // have an animation to start.
        EaseChatRow chatRow = messageList.getChatRowById(msgId);
        if (chatRow != null) {
            if (chatRow instanceof ChatRowVoice) {
                ((ChatRowVoice) chatRow).startPlayAnimation();
            }
        }
        AppLogger.debug(VoicePlayer.TAG, "onStart msgId ---> " + msgId);
    }

    @Override
    public final void onPlayComplete(String msgId) {
        // Completion and error both stop the same animation. They differ only in the log text.
        EaseChatRow chatRow = messageList.getChatRowById(msgId);
        if (chatRow != null) {
            if (chatRow instanceof ChatRowVoice) {
                ((ChatRowVoice) chatRow).stopPlayAnimation();
            }
        }
        AppLogger.debug(VoicePlayer.TAG, "onStop msgId ---> " + msgId);
    }

    @Override
    public final void onPlayError(String msgId) {
        EaseChatRow chatRow = messageList.getChatRowById(msgId);
        if (chatRow != null) {
            if (chatRow instanceof ChatRowVoice) {
                ((ChatRowVoice) chatRow).stopPlayAnimation();
            }
        }
        AppLogger.debug(VoicePlayer.TAG, "onFailed msgId ---> " + msgId);
    }

    @Override
    protected final void showResendDialog(final EMMessage message) {
        // Only the confirm button triggers a resend; the cancel button has no listener.
        WhistleUtils.showCenterDialogWithMode(getContext(), R.string.resend,
                R.string.confirm_resend, R.string.ok, R.string.cancel, true,
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        resendMessage(message);
                    }
                }, null, 2);
    }

    /**
     * 从本地选择文件
     */
    @Override
    protected final void selectFileFromLocal() {
        // The base implementation still runs first; afterwards the app's own attachment picker is
        // opened.
        super.selectFileFromLocal();
        Intent intent = new Intent(holderAct, AttachmentSelectActivity.class);
        // Passes this screen's activity class name as the source to the picker.
        intent.putExtra(FileSelectorConstants.EXTRA_SOURCE_CLASS, ChatActivity.class.getName());
        intent.putExtra(FileSelectorConstants.EXTRA_SINGLE_CHOICE, false);
        // Several files may be chosen, each up to 50 MB.
        intent.putExtra(FileSelectorConstants.EXTRA_SIZE_LIMIT, 50);
        startActivity(intent);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initView; without it the receiver would remain registered
        // after the fragment is destroyed.
        BroadcastUtils.unregisterReceiver(uploadFinishReceiver);
    }

    /**
     * Receives the base fragment's callbacks for outgoing attributes, avatar taps, extend-menu
     * items and row creation.
     */
    final class ChatFragmentHelper implements EaseChatFragmentHelper {

        private Gson gson;

        public ChatFragmentHelper() {
            // The strategy drops any field named "verify" from serialization and never skips whole
            // classes.
            ExclusionStrategy strategy = new ExclusionStrategy() {
                @Override
                public final boolean shouldSkipField(FieldAttributes f) {
                    return f.getName().equals("verify");
                }

                @Override
                public final boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            };

            gson = new GsonBuilder().setExclusionStrategies(strategy).create();
        }

        @Override
        public final void onSetMessageAttributes(EMMessage message) {
            if (null != message) {
                // The statistics event is recorded only while the host activity is still alive.
                // The message attributes are added either way.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    StatisticsUtils.onCountEvent(getActivity(), "013", StatisticsUtils.buildDomainParams());
                }
                // Adds the version attributes to every outgoing message.
                ChatMessageHelper.addVersionAttributes(message);
                // For group chats the conversation id is the group, taken from the recipient.
                // Otherwise the sender id is used.
                String tid = message.getChatType() == EMMessage.ChatType.GroupChat ? message.getTo() : message.getFrom();
                EMConversation conversation = EMClient.getInstance().chatManager().getConversation(tid);
                // A missing or empty conversation means this is the first message, so listeners
                // are told a new conversation has been created.
                if (conversation == null || conversation.getAllMessages().isEmpty()) { //新会话
                    BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_create_conversation");
                }
            }
        }

        @Override
        public final void onEnterToChatDetails() {

        }

        @Override
        public final void onAvatarClick(String userJid) {
            // Falls back to a minimal bean when the user is not cached, so the detail screen
            // always receives a non-null user.
            UserBean bean = WhistleApplication.getInstance2().noticeManagerRef.getCachedUser(userJid);
            if (bean == null) {
                bean = new UserBean();
                // The user id is the part of the jid before the first underscore: "42_abc" gives
                // "42". A jid with no underscore is used whole.
                bean.setUser_id(userJid.split("_")[0]);
                bean.setJid(userJid);
            }
            WhistleUtils.openUserDetail(getActivity(), bean);
        }

        @Override
        public final void onAvatarLongClick(String userJid) {
            // A long press on an avatar inserts a mention of that user, matching the result of the
            // @ picker.
            inputAtUsername(userJid);
        }

        @Override
        public final boolean onMessageBubbleClick(EMMessage message) {
            //消息框点击事件，这里不做覆盖，如需覆盖，return true
            return false;
        }

        @Override
        public final void onMessageBubbleLongClick(EMMessage message) {
            //消息框长按
        }

        @Override
        public final boolean onExtendMenuItemClick(int itemId, View view) {
            // Returns true for items this helper handles and false for any other id, leaving those
            // to the base fragment.
            switch (itemId) {
                case 1: // 拍照
                    // The media mode must be set before starting the camera, because it is shared
                    // state on the app-state manager.
                    WhistleApplication.getInstance2().appStateManagerRef.mediaMode = "mode_only_image";
                    WhistleApplication.getInstance2().appStateManagerRef.takePhoto((BaseActivity) getActivity(), new MediaPickerManager.PhotoTakenCallback() {
                        @Override
                        public final void onPhotoTaken(boolean canceled, String filePath) {
                            if (!canceled) {
                                sendImageMessage(filePath);
                            }
                        }
                    });
                    return true;
                case 2: // 相册
                    int REQUEST_CODE = 10;
                    int[] actionBarStr;
                    actionBarStr = new int[]{R.string.send, R.string.send_count};
                    WhistleApplication.getInstance2().appStateManagerRef.mediaMode = "mode_only_image";
                    // Request code 10 and the two action-bar strings configure the picker's send
                    // button.
                    WhistleApplication.getInstance2().appStateManagerRef.startSelect(getActivity(), REQUEST_CODE, false, actionBarStr, new MediaPickerManager.ImageSelectCallback() {
                        @Override
                        public final void onImagesSelected(boolean canceled, final ArrayList<LocalImageInfo> imageList) {
                            if (!canceled) {
                                // The selection is copied before posting, so the loop works on its
                                // own list even if the picker reuses the one it passed in.
                                final ArrayList<LocalImageInfo> tempList = new ArrayList<LocalImageInfo>(imageList);
                                WhistleApplication.getInstance2().getMainHandler().post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        for (LocalImageInfo localImageInfo : tempList) {
                                            String fileName = localImageInfo.imagePath;
                                            File f = new File(fileName);
                                            // The compressed copy is sent; when compressing fails
                                            // the original path is sent unchanged.
                                            String newFilePath = WhistleUtils.getImagesPath() + File.separator + f.getName();
                                            if (BitmapUtils.compressImage(fileName, newFilePath)) {
                                                sendImageMessage(newFilePath);
                                            } else {
                                                sendImageMessage(fileName);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                    return true;
                case 4: // 文件
                    selectFileFromLocal();
                    return true;
                default:
                    return false;

            }
        }

        /**
         * 自定义消息布局
         * !!!注意，因为有内容区域的定制，必须同时定制消息的发送接受两种类型
         */
        @Override
        public final EaseCustomChatRowProvider onSetCustomChatRowProvider() {
            return new ChatRowProvider();
        }
    }

    final class ChatRowProvider implements EaseCustomChatRowProvider {

        @Override
        public final int getCustomChatRowTypeCount() {
            //send时type为奇数，receive时type为偶数
            return 9;
        }

        /**
         * 按消息类型和方向返回自定义行类型，版本不支持时返回0
         *
         * @param message 消息数据
         * @return 行类型
         */
        @Override
        public final int getCustomChatRowType(EMMessage message) {
            try {
                // If the version check throws, the exception is logged and the message is mapped
                // by its type as if it were supported.
                if (!isVersionSupported(message)) return 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (message.getType() == EMMessage.Type.TXT) {
                int msgType = message.getIntAttribute("msg_type", 0);
                if (msgType == 1) {
                    // Text messages with msg_type 1 are file messages; all other text messages use
                    // 1 and 2.
                    return message.direct() == EMMessage.Direct.SEND ? 7 : 8;
                } else {
                    return message.direct() == EMMessage.Direct.SEND ? 1 : 2;
                }
            } else if (message.getType() == EMMessage.Type.IMAGE) {
                return message.direct() == EMMessage.Direct.SEND ? 3 : 4;
            } else if (message.getType() == EMMessage.Type.VOICE) {
                return message.direct() == EMMessage.Direct.SEND ? 5 : 6;
            }
            //0为默认EaseChatRow
            return 0;
        }


        @Override
        public final EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
            //若在方法getCustomChatRowType()中定制了N个消息Type,则此处必须定制N种ChatRow的展示
            try {
                // Mirrors the type decision in getCustomChatRowType, so each type number always
                // gets the same row class.
                if (!isVersionSupported(message)) {
                    return new ChatRowDefault(getActivity(), message, position, adapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (message.getType() == EMMessage.Type.TXT) {
                int msgType = message.getIntAttribute("msg_type", 0);
                if (msgType == 1) {
                    return new FileMessageRow(getActivity(), message, position, adapter);
                } else {
                    return new ChatRowText(getActivity(), message, position, adapter);
                }
            } else if (message.getType() == EMMessage.Type.IMAGE) {
                return new ChatRowImage(getActivity(), message, position, adapter);
            } else if (message.getType() == EMMessage.Type.VOICE) {
                return new ChatRowVoice(getActivity(), message, position, adapter);
            } else {
                return new ChatRowDefault(getActivity(), message, position, adapter);
            }
        }

        /**
         * 以当前版本的版本号为基准进行判断
         *
         * @param message 消息数据
         * @return 当前版本是否满足消息要求的最小版本
         * @throws Exception
         */
        private boolean isVersionSupported(EMMessage message) throws Exception {
            boolean isSupport = false;
            //检查最小版本号
            String netVer = WhistleUtils.getVersionName(WhistleApplication.getInstance2());
            String new_min_requirement = message.getStringAttribute("new_min_requirement", "");
            // When the string lookup yields null, the JSON-object form of the attribute is read
            // and serialized, so both storage forms reach the parser below.
            if (new_min_requirement == null) {
                new_min_requirement = message.getJSONObjectAttribute("new_min_requirement").toString();
            }
            //新的消息兼容最小版本支持
            if (!TextUtils.isEmpty(new_min_requirement)) {
                //有new 属性，取new的属性判断
                JSONObject jsonObj = new JSONObject(new_min_requirement);
                String min_requirement_ver = jsonObj.getString("android");
                String[] splitNetVer = netVer.split("\\.");
                String[] splitcompVer = min_requirement_ver.split("\\.");
                for (int i = 0; i < Math.min(splitcompVer.length, splitNetVer.length); i++) {
                    if (Integer.parseInt(splitNetVer[i]) == Integer.parseInt(splitcompVer[i])) {
                        continue;
                    } else if (Integer.parseInt(splitNetVer[i]) > Integer.parseInt(splitcompVer[i])) {
                        return true;
                    } else {
                        return false;
                    }
                }
                // Equal leading components count as supported, so app 1.8 meets a requirement of
                // 1.8.3.
                return true;
            }
            //老版本的消息升级的做兼容最小版本支持
            String min_requirement = message.getStringAttribute("min_requirement");
            if (min_requirement == null) {
                min_requirement = message.getJSONObjectAttribute("min_requirement").toString();
            }

            JSONObject jsonObj = new JSONObject(min_requirement);
            String min_requirement_ver = jsonObj.getString("android");
            //netVer的值如 1.8.1
            String[] splitNetVer = netVer.split("\\.");
            String[] splitcompVer = min_requirement_ver.split("\\.");

            // Example: app 1.8.1 against a minimum of 1.7.5 has equal majors, then 8 >= 7, so the
            // message is supported. Against 2.0 the major 1 < 2 leaves isSupport false.
            int netVerMain = Integer.parseInt(splitNetVer[0]);
            int compVerMain = Integer.parseInt(splitcompVer[0]);
            if (netVerMain > compVerMain) {
                isSupport = true;
            } else if (netVerMain == compVerMain) {
                int netVerSub = Integer.parseInt(splitNetVer[1]);
                int compVerSub = Integer.parseInt(splitcompVer[1]);
                if (netVerSub >= compVerSub) {
                    isSupport = true;
                }
            }
            return isSupport;
        }

    }
}
