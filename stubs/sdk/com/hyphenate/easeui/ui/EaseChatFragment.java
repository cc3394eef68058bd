// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseConstant;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.model.AtInfo;
import com.hyphenate.easeui.model.EaseAtMessageHelper;
import com.hyphenate.easeui.widget.EaseChatInputMenu;
import com.hyphenate.easeui.widget.chatrow.EaseChatMessageList;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.hyphenate.easeui.widget.chatrow.EaseMessageAdapter;

import java.util.List;

/**
 * The chat screen of one conversation: a title bar, the message list and the input area.
 * Arguments: "chatType" (1 one-to-one, 2 group), "userId" (the user or group id), "chat_draft"
 * (the text to start with), and where to open the list: at "firstAtMeMsgId" when "hasAtMeMsg",
 * else at "lastMsgId" (the first unread) when "newMsgCount" is above 0, else at the end.
 * The kit has no rows of its own: the helper's row provider draws every message.
 */
public abstract class EaseChatFragment extends Fragment {
    private static final int CHATTYPE_GROUP = 2;
    private static final int ITEM_TAKE_PICTURE = 1;
    private static final int ITEM_PICTURE = 2;
    private static final int ITEM_FILE = 4;

    protected Activity holderAct;
    protected int chatType;
    protected String toChatUsername;
    protected EaseChatInputMenu inputMenu;
    protected EaseChatMessageList messageList;
    private TextView titleBar;
    private boolean titleBarHidden;
    private EMConversation conversation;
    private EaseChatFragmentHelper chatFragmentHelper;

    private final EaseChatMessageList.MessageListItemClickListener itemClickListener =
            new EaseChatMessageList.MessageListItemClickListener() {
                @Override
                public void onUserAvatarClick(String username) {
                    if (chatFragmentHelper != null) {
                        chatFragmentHelper.onAvatarClick(username);
                    }
                }

                @Override
                public void onUserAvatarLongClick(String username) {
                    if (chatFragmentHelper != null) {
                        chatFragmentHelper.onAvatarLongClick(username);
                    }
                }

                @Override
                public boolean onBubbleClick(EMMessage message) {
                    return chatFragmentHelper != null && chatFragmentHelper.onMessageBubbleClick(message);
                }

                @Override
                public void onResendClick(EMMessage message) {
                    showResendDialog(message);
                }
            };

    /**
     * Shows the messages that arrive for this conversation while it is on screen, as read.
     */
    private final EMMessageListener messageListener = new EMMessageListener() {
        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            for (EMMessage message : messages) {
                String id = message.getChatType() == EMMessage.ChatType.Chat ? message.getFrom() : message.getTo();
                // Only messages of this conversation are handled, and the loop stops at the first
                // one found. The kit's fragment passes messages of other conversations to the
                // notifier, but this stub drops them.
                if (conversation != null && toChatUsername.equals(id)) {
                    holderAct.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            conversation.markAllMessagesAsRead();
                            messageList.refreshSelectLast();
                        }
                    });
                    return;
                }
            }
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
        }

        @Override
        public void onMessageRead(List<EMMessage> messages) {
        }

        @Override
        public void onMessageDelivered(List<EMMessage> messages) {
        }

        @Override
        public void onMessageRecalled(List<EMMessage> messages) {
        }

        @Override
        public void onMessageChanged(EMMessage message, Object change) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        titleBar = new TextView(getActivity());
        messageList = new EaseChatMessageList(getActivity());
        inputMenu = new EaseChatInputMenu(getActivity());
        root.addView(titleBar);
        root.addView(messageList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(inputMenu);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        holderAct = getActivity();
        chatType = getArguments().getInt("chatType", 1);
        toChatUsername = getArguments().getString("userId");
        initView();
        setUpView();
    }

    protected void initView() {
        titleBar.setVisibility(titleBarHidden ? View.GONE : View.VISIBLE);
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatFragmentHelper != null) {
                    chatFragmentHelper.onEnterToChatDetails();
                }
            }
        });
        inputMenu.registerExtendMenuItem("拍照", ITEM_TAKE_PICTURE);
        inputMenu.registerExtendMenuItem("相册", ITEM_PICTURE);
        inputMenu.registerExtendMenuItem("文件", ITEM_FILE);
        inputMenu.setChatInputMenuListener(new EaseChatInputMenu.ChatInputMenuListener() {
            @Override
            public void onSendMessage(String content) {
                sendTextMessage(content);
            }

            @Override
            public void onExtendMenuItemClick(int itemId, View view) {
                // The helper's boolean result is ignored, so an item it leaves unhandled does
                // nothing here. The kit's fragment handles such an item itself, for example by
                // opening the camera or the album.
                if (chatFragmentHelper != null) {
                    chatFragmentHelper.onExtendMenuItemClick(itemId, view);
                }
            }
        });
    }

    /**
     * Opens the conversation, marks it read, lists its messages and restores the draft.
     */
    protected void setUpView() {
        if (chatType == CHATTYPE_GROUP) {
            EMGroup group = EMClient.getInstance().groupManager().getGroup(toChatUsername);
            titleBar.setText(group == null ? toChatUsername : group.getGroupName());
        } else {
            titleBar.setText(toChatUsername);
        }
        conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername, chatType == CHATTYPE_GROUP
                ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat, true);
        conversation.markAllMessagesAsRead();
        onMessageListInit();

        Bundle args = getArguments();
        String seekMsgId = args.getBoolean("hasAtMeMsg", false) ? args.getString("firstAtMeMsgId") : null;
        if (seekMsgId == null && args.getInt("newMsgCount", 0) > 0) {
            seekMsgId = args.getString("lastMsgId");
        }
        messageList.refreshSeekTo(seekMsgId);

        String draft = args.getString("chat_draft");
        if (draft != null) {
            EditText editText = inputMenu.getPrimaryMenu().getEditText();
            editText.setText(draft);
            editText.setSelection(draft.length());
        }
    }

    protected void onMessageListInit() {
        EaseCustomChatRowProvider provider = chatFragmentHelper == null ? null
                : chatFragmentHelper.onSetCustomChatRowProvider();
        messageList.init(new EaseMessageAdapter(this, conversation, provider, itemClickListener));
    }

    @Override
    public void onResume() {
        super.onResume();
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
        messageList.refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
    }

    public void setChatFragmentListener(EaseChatFragmentHelper chatFragmentHelper) {
        this.chatFragmentHelper = chatFragmentHelper;
    }

    public void hideTitleBar() {
        titleBarHidden = true;
        if (titleBar != null) {
            titleBar.setVisibility(View.GONE);
        }
    }

    /**
     * Plays the voice messages one after another, the tapped one first.
     */
    public abstract void playVoice(List<EMMessage> messages);

    public abstract void stopPlayVoice();

    protected void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Mentions a group member in the input text, with the "@" unless the user typed it already.
     */
    protected void inputAtUsername(String username, boolean autoAddAtSymbol) {
        if (chatType != CHATTYPE_GROUP || username.equalsIgnoreCase(EMClient.getInstance().getCurrentUser())) {
            return;
        }
        EaseUI.EaseUserProfileProvider provider = EaseUI.getInstance().getUserProfileProvider();
        String nick = provider == null ? null : provider.getUserNick(username);
        if (nick == null) {
            nick = username;
        }
        EaseAtMessageHelper.get().addAtUser(new AtInfo(username, nick));
        EditText editText = inputMenu.getPrimaryMenu().getEditText();
        editText.getText().insert(Math.max(0, editText.getSelectionStart()),
                (autoAddAtSymbol ? "@" : "") + nick + EaseConstant.AT_MARK);
    }

    protected void inputAtUsername(String username) {
        inputAtUsername(username, true);
    }

    private void sendTextMessage(String content) {
        EMMessage message = EMMessage.createTxtSendMessage(content, toChatUsername);
        if (chatType == CHATTYPE_GROUP) {
            EaseAtMessageHelper.get().addAtAttribute(message, content);
            EaseAtMessageHelper.get().cleanToAtUserList();
        }
        sendMessage(message);
    }

    protected void sendImageMessage(String imagePath) {
        sendMessage(EMMessage.createImageSendMessage(imagePath, toChatUsername));
    }

    /**
     * Lets the helper add its attributes, then sends the message and shows it at the end of the
     * list.
     */
    protected void sendMessage(EMMessage message) {
        if (chatType == CHATTYPE_GROUP) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        if (chatFragmentHelper != null) {
            chatFragmentHelper.onSetMessageAttributes(message);
        }
        EMClient.getInstance().chatManager().sendMessage(message);
        messageList.refreshSelectLast();
    }

    protected void resendMessage(EMMessage message) {
        message.setStatus(EMMessage.Status.CREATE);
        EMClient.getInstance().chatManager().sendMessage(message);
        messageList.refresh();
    }

    /**
     * Asks before resending a failed message; the kit resends at once.
     */
    protected void showResendDialog(EMMessage message) {
        resendMessage(message);
    }

    /**
     * Leaves the input area to pick a file: the extend menu closes.
     */
    protected void selectFileFromLocal() {
        // This stub only closes the extend menu. The kit's fragment starts an activity for the
        // user to pick the file.
        inputMenu.hideExtendMenuContainer();
    }

    /**
     * Hooks through which the application takes part in the chat screen.
     */
    public interface EaseChatFragmentHelper {

        /**
         * Called before a message is sent, to add attributes to it.
         */
        void onSetMessageAttributes(EMMessage message);

        void onEnterToChatDetails();

        void onAvatarClick(String username);

        void onAvatarLongClick(String username);

        /**
         * @return true when handled, so the row does not handle the tap itself
         */
        boolean onMessageBubbleClick(EMMessage message);

        /**
         * Nothing in this stub calls this, because the list listener has no long-click hook. The
         * kit's fragment calls it when a bubble is long-pressed.
         */
        void onMessageBubbleLongClick(EMMessage message);

        /**
         * @return true when handled
         */
        boolean onExtendMenuItemClick(int itemId, View view);

        EaseCustomChatRowProvider onSetCustomChatRowProvider();
    }
}
