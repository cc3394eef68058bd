package com.prirarix.whistle.common.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.http.FileUploadTask;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.ServerUrls;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.whistle.common.utils.DownloadUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Chat message chores: the conversation order of the chat tab, the version mark on sent file
 * messages, and the upload and download of chat files.
 */
public final class ChatMessageHelper {

    private ChatMessageHelper() {
    }

    /**
     * Conversations that hold a message, the latest message first.
     */
    public static List<EMConversation> getSortedConversations() {
        // Conversations without a last message are left out here, since the comparator reads the
        // last message of every entry and would fail on null.
        List<EMConversation> conversations = new ArrayList<>();
        for (EMConversation conversation : EMClient.getInstance().chatManager().getAllConversations().values()) {
            if (conversation.getLastMessage() != null) {
                conversations.add(conversation);
            }
        }
        Collections.sort(conversations, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation lhs, EMConversation rhs) {
                long left = lhs.getLastMessage().getMsgTime();
                long right = rhs.getLastMessage().getMsgTime();
                // Compares the two times instead of subtracting them, so the long times need no
                // cast to int. Equal times give 0, and the stable sort keeps such ties in the
                // order the SDK map gave them.
                return left == right ? 0 : (left > right ? -1 : 1);
            }
        });
        return conversations;
    }

    /**
     * File messages (msg_type 1) need a client that draws file rows: they ask for the sender's
     * version at least, which older clients show as unsupported.
     */
    public static void addVersionAttributes(EMMessage message) {
        // A message without msg_type reads as 0 and is sent unchanged; only file messages get the
        // requirement.
        if (message.getIntAttribute("msg_type", 0) != 1) {
            return;
        }
        try {
            JSONObject requirement = new JSONObject();
            // The requirement is a JSON object with one "android" key holding the running version
            // name. It is stored as a string attribute, so readers must parse it back from text.
            requirement.put("android", WhistleUtils.getVersionName(WhistleApplication.getInstance2()));
            message.setAttribute("new_min_requirement", requirement.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads a file for the chat; the reply body goes to callback, the percentage to
     * progressCallback.
     */
    public static FileUploadTask runHttpTask(Activity activity, String filePath, HttpCallback callback,
                                             CommonUtils.StatusCallback progressCallback) {
        HttpResponse2 request = new HttpResponse2(200000, ServerUrls.getUploadUrlHx(), filePath, callback);
        FileUploadTask task = new FileUploadTask(request, activity, progressCallback);
        task.execute();
        return task;
    }

    /**
     * Downloads the file of a file message from its "file_path" into the download folder. A
     * server error fails with its status code as the reason, "404" when the file is gone.
     */
    public static DownloadUtils.DownloadTask downloadFile(EMMessage message, DownloadUtils.DownloadListener2 listener) {
        // A message without "file_path" downloads from an empty URL.
        String url = message.getStringAttribute("file_path", "");
        // When "file_name" is missing, the URL stands as the file name.
        String path = WhistleUtils.getDownloadFilePath(message.getStringAttribute("file_name", url));
        return DownloadUtils.download(url, path, listener, true);
    }

    /**
     * Shows contentView just above anchor, centred on it; a touch outside closes it.
     */
    public static PopupWindow showPopupWindow(Context context, View contentView, View anchor) {
        PopupWindow window = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that a touch outside can close the window. A transparent
        // one keeps the content's own look.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        // Focusable, so the back key closes the window before it reaches the activity.
        window.setFocusable(true);
        // The content is measured before it is shown, because the position below needs its width
        // and height.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // Centres the content on the anchor. For example, an anchor at x 100 and 80 wide, with
        // content 200 wide, gives 100 + 40 - 100 = 40.
        int x = location[0] + anchor.getWidth() / 2 - contentView.getMeasuredWidth() / 2;
        // Kept at 0 or more. With the anchor top at 50 and content 120 high, y is 0, and the
        // content then covers the anchor.
        int y = Math.max(0, location[1] - contentView.getMeasuredHeight());
        window.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, x, y);
        return window;
    }
}
