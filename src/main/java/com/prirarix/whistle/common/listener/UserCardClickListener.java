/*
 * A tap asks for confirmation showing the recipient's name, and only the OK button starts the
 * forward. The forward builds a new text message from the original's text, copies its file
 * attributes and sends it through the Hyphenate chat manager. It then shows a toast and finishes
 * the activity. The group and user constructors both lead to one private constructor, which stores
 * the id, the display name and whether group chat is needed.
 */
package com.prirarix.whistle.common.listener;

import android.app.Activity;
import android.view.View;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.manager.ChatMessageHelper;
import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * Sends a copy of a chat file message to the user or group of the tapped row, once the sender
 * confirms, and closes the picking screen.
 */
public class UserCardClickListener implements View.OnClickListener {
    private final Activity activity;
    private final String to;
    private final String name;
    private final boolean toGroup;
    private final EMMessage message;

    public UserCardClickListener(Activity activity, EMGroup group, EMMessage message) {
        this(activity, group.getGroupId(), group.getGroupName(), true, message);
    }

    public UserCardClickListener(Activity activity, OrgUserBean user, EMMessage message) {
        this(activity, user.getJid(), user.getName(), false, message);
    }

    private UserCardClickListener(Activity activity, String to, String name, boolean toGroup, EMMessage message) {
        this.activity = activity;
        this.to = to;
        this.name = name;
        this.toGroup = toGroup;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        WhistleUtils.showCenterDialogText(activity, activity.getString(R.string.tips), "发送给：" + name,
                activity.getString(R.string.ok), activity.getString(R.string.cancel), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        forward();
                    }
                }, null, 0);
    }

    private void forward() {
        // The original must have a text body, since its text becomes the copy's text. The file
        // details travel as attributes, not as a file body.
        EMMessage copy = EMMessage.createTxtSendMessage(((EMTextMessageBody) message.getBody()).getMessage(), to);
        // createTxtSendMessage makes a single-chat message, so a group recipient needs its chat
        // type set here.
        if (toGroup) {
            copy.setChatType(EMMessage.ChatType.GroupChat);
        }
        // Missing attributes fall back to defaults: 0 for msg_type, empty text for the string keys
        // and 0 for file_size.
        copy.setAttribute("msg_type", message.getIntAttribute("msg_type", 0));
        for (String key : new String[]{"file_name", "file_path", "file_local_path", "file_type"}) {
            copy.setAttribute(key, message.getStringAttribute(key, ""));
        }
        copy.setAttribute("file_size", message.getLongAttribute("file_size", 0L));
        // The server copy of the file keeps its age, so the copy expires with the original.
        copy.setAttribute("file_create_time", message.getLongAttribute("file_create_time", 0L));
        // The download flags are reset, so the recipient's copy starts as not downloaded and not
        // downloading, whatever state the sender's copy was in.
        copy.setAttribute("file_download_state", 0);
        copy.setAttribute("file_download_ing_state", false);
        ChatMessageHelper.addVersionAttributes(copy);
        EMClient.getInstance().chatManager().sendMessage(copy);
        ToastUtils.show("已发送");
        activity.finish();
    }
}
