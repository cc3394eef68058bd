/*
 * Abstract chat row that controls how a message row shows the sender's avatar and nickname, its
 * timestamp and its long-press menu, building on EaseChatRow. Sent messages show the logged-in
 * user's avatar and hide the nickname. Received messages look up the sender in a cache first, then
 * parse the user_info attribute on the message, and finally fall back to an anonymous placeholder.
 * Long-pressing the bubble opens a popup whose items depend on the message type, and its delete
 * item removes the message from its conversation and sends broadcasts. headView is assigned only
 * by findUserHeadView, so that method must run before any method here that uses the avatar.
 */
package com.prirarix.whistle.common.widget.chat;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.EaseConstant;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.exceptions.HyphenateException;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.view.TitleBarActivity;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.manager.IMSettingManager;
import com.prirarix.whistle.common.utils.DateFormatUtils;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.CustomHeadView;

/**
 * 此类集中处理消息头像布局和点击事件，复写父类部分方法
 */

public abstract class BaseMessageRow extends EaseChatRow {

    /**
     * Avatar view. It stays null until findUserHeadView runs, and every head-related method below
     * dereferences it.
     */
    protected CustomHeadView headView;

    /**
     * Holds the most recent popup from showPopupMenu. Each call replaces it, so dismissPopup
     * closes only the latest one.
     */
    private PopupWindow popupWindow;
    /**
     * IM settings taken from the application when the row is built. They are read and written by
     * the voice playback-route toggle.
     */
    private IMSettingManager settingManager = WhistleApplication.getInstance2().imSettingManager;

    public BaseMessageRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    /**
     * 找到头像对应的view
     */
    protected void findUserHeadView() {
        headView = findViewById(R.id.chv_head);
    }

    /**
     * 设置昵称和头像的view，定制逻辑
     */
    @Override
    protected void setUpHeadAndNick() {
        // A sent message is always from the logged-in user, so the nickname label is hidden and
        // the avatar comes from the current user.
        if (message.direct() == EMMessage.Direct.SEND) {
            usernickView.setVisibility(View.GONE);
            UserBean bean = WhistleApplication.getInstance2().getCurrentUser();
            headView.setUser(bean);
        } else {
            usernickView.setVisibility(View.VISIBLE);
            String from = message.getFrom();
            // The cache keyed by sender id is checked first. The message attribute is parsed only
            // when the cache has no entry.
            UserBean bean = WhistleApplication.getInstance2().noticeManagerRef.getCachedUser(from);
            UserBean user = null;
            if (bean == null) {
                String stringAttribute;
                try {
                    // user_info may be stored either as a string or as a JSON object. The string
                    // form is tried first, and an SDK exception just falls through to the
                    // JSON-object form.
                    stringAttribute = message.getStringAttribute("user_info");
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    stringAttribute = null;
                }
                if (stringAttribute == null) {
                    try {
                        stringAttribute = message.getJSONObjectAttribute("user_info").toString();
                    } catch (HyphenateException e2) {
                        e2.printStackTrace();
                        stringAttribute = null;
                    }
                }
                if (stringAttribute != null) {
                    // The parsed profile is cached under its own user_id field, so later rows can
                    // skip this parsing.
                    user = WhistleUtils.gson.fromJson(stringAttribute, UserBean.class);
                    if (user != null) {
                        WhistleApplication.getInstance2().noticeManagerRef.cacheUserInfo(user.getUser_id(), user);
                    }
                }
            }
            if (bean == null) {
                bean = user;
            }
            // When neither the cache nor the attribute gives a user, a placeholder fills in an
            // empty head, the name 匿名 (anonymous) and sex boy, so the avatar and nickname views
            // still receive values.
            if (bean == null) {
                bean = new UserBean();
                bean.setHead("");
                bean.setName("匿名");
                bean.setSex("boy");
            }
            headView.setUser(bean);
            usernickView.setText(EaseUserUtils.splitUserNick(bean.getName()));
        }
    }

    protected void setupTimeStamp(TextView timestamp) {
        String time = DateFormatUtils.formatTime(message.getMsgTime());
        // showToday() decides whether to prefix 今天 (today). For example, a formatted time T
        // becomes "今天 T".
        timestamp.setText(showToday() ? "今天 " + time : time);
    }

    protected void setUserHeadVisibility(int visibility) {
        headView.setVisibility(visibility);
    }

    @Override
    protected void setUserHeadClickListener() {
        headView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeadClick();
            }
        });
    }

    @Override
    protected void setUserHeadLongClickListener() {
        headView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns true only when a listener took the long-press; otherwise the event is
                // not consumed. The id passed is the logged-in user's for sent messages and the
                // sender's for received ones.
                if (itemClickListener != null) {
                    if (message.direct() == EMMessage.Direct.SEND) {
                        itemClickListener.onUserAvatarLongClick(EMClient.getInstance().getCurrentUser());
                    } else {
                        itemClickListener.onUserAvatarLongClick(message.getFrom());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void setMessageLongClickListener() {
        bubbleLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long-press on the bubble always opens this row's popup and consumes the event.
                showPopupMenu(bubbleLayout);
                return true;
            }
        });
    }

    /**
     * Builds a new popup above popView. Delete is always offered, copy only for text, and the
     * playback-route toggle only for voice, each with its divider. The popup is centered
     * horizontally on popView and sits just above it. context must be a TitleBarActivity, or the
     * cast below throws.
     */
    protected final void showPopupMenu(View popView) {
        int[] location = new int[2];
        popView.getLocationInWindow(location);
        popupWindow = new PopupWindow();
        View contentView = View.inflate(context, R.layout.personal_msg_pop_view, null);
        TextView delete = contentView.findViewById(R.id.popup_delete);
        TextView copy = contentView.findViewById(R.id.popup_copy);
        TextView voiceModelChange = contentView.findViewById(R.id.popup_voice_model_change_tv);
        View divider1 = contentView.findViewById(R.id.popup_divider1);
        View divider2 = contentView.findViewById(R.id.popup_divider2);
        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMessage();
                // The delete runs first, then the popup is dismissed.
                popupWindow.dismiss();
            }
        });
        if (message.getType() == EMMessage.Type.TXT) {
            copy.setVisibility(View.VISIBLE);
            divider1.setVisibility(View.VISIBLE);
            voiceModelChange.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
            copy.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    String text = ((EMTextMessageBody) message.getBody()).getMessage();
                    // Copies the text with every AT_MARK occurrence removed. Note that replaceAll
                    // treats AT_MARK as a regular expression.
                    clipboard.setText(text.contains(EaseConstant.AT_MARK) ? text.replaceAll(EaseConstant.AT_MARK, "") : text);
                    popupWindow.dismiss();
                }
            });
        } else if (message.getType() == EMMessage.Type.VOICE) {
            copy.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
            // The current mode is captured when the menu opens. The label offers the opposite
            // route, and the click stores the negation of this captured value.
            final boolean isHeadPhone = settingManager.isHeadPhoneModel();
            voiceModelChange.setText(isHeadPhone ? R.string.play_with_speaker_phone : R.string.play_with_head_phone);
            voiceModelChange.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
            voiceModelChange.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    settingManager.isHeadPhoneModel();
                    settingManager.setHeadPhoneModel(!isHeadPhone, true);
                    popupWindow.dismiss();
                }
            });
        } else {
            copy.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
            voiceModelChange.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
        }

        // Measuring the content unconstrained before it is shown gives the width and height that
        // the x/y math below needs.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popupWindow.setContentView(contentView);
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(false);
        // Example: a bubble at x=100 with width 200 and a popup of width 120 gives x = 100 - 60 +
        // 100 = 140, which centers the popup over the bubble.
        int x = location[0] - contentView.getMeasuredWidth() / 2 + popView.getMeasuredWidth() / 2;
        int y = location[1] - contentView.getMeasuredHeight();
        int titlebarHeight = ((TitleBarActivity) context).getTitleHeight() + DisplayUtils.getStatusBarHeight(context);
        // Example: if the bubble's top is at 50 and the title bar plus status bar is 150, y
        // becomes 150 minus the popup height instead of 50 minus it.
        if (location[1] < titlebarHeight) {
            y = titlebarHeight - contentView.getMeasuredHeight();
        }
        // Coordinates come from getLocationInWindow and are applied with LEFT|TOP gravity,
        // anchored on the bubble's parent.
        popupWindow.showAtLocation((View) popView.getParent(), Gravity.LEFT | Gravity.TOP, x, y);
        // Opening the menu also stops any voice playback in the adapter.
        adapter.stopPlayVoice();
    }

    /**
     * Hook that deleteMessage calls before anything else. It is empty here, so an override runs
     * before the message is removed.
     */
    protected void onPreDelete() {}

    @Override
    public void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * Group messages are found in the conversation keyed by the recipient; other messages use
     * getUserName(). If removing this message empties the conversation, the conversation is
     * deleted through the chat manager and conversation_removed is broadcast. The
     * chat_message_delete broadcast with the message id is sent in every case, after any
     * conversation removal.
     */
    protected final void deleteMessage() {
        onPreDelete();

        EMConversation conversation;
        if (message.getChatType() == EMMessage.ChatType.GroupChat) {
            conversation = EMClient.getInstance().chatManager().getConversation(message.getTo());
        } else {
            conversation = EMClient.getInstance().chatManager().getConversation(message.getUserName());
        }
        conversation.removeMessage(message.getMsgId());
        if (ListUtils.isEmpty(conversation.getAllMessages())) {
            EMClient.getInstance().chatManager().deleteConversation(conversation.conversationId(), true);
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.conversation_removed");
        }
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.chat_message_delete", message.getMsgId());
    }

    @Override
    protected void showToast(String msg) {
        ToastUtils.show(msg);
    }
}
