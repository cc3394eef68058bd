/*
 * Shows one app message: its app, time, title and content, with the content unpacked from notice
 * JSON when it parses. The message comes either serialized under KEY_NOTICE_BEAN or as JSON in the
 * "message" extra. An unread message is marked read locally, announced by broadcast, counted again
 * and then reported to the server.
 */
package com.prirarix.whistle.module.appmsg.view;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.NoticeContentBean;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.DateFormatUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.CustomHeadView;

/**
 * Shows one app message and marks it read. The message comes under KEY_NOTICE_BEAN from the list,
 * or as "message" JSON from a notification.
 */
public class AppMessageDetailActivity extends SwipeBackActivity {
    public static final String KEY_NOTICE_BEAN = "KEY_NOTICE_BEAN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_msg_detail);

        // The serialized extra is tried first. The JSON extra is read only when it is absent, so
        // one of the two has to be present.
        NoticeBean message = (NoticeBean) getIntent().getSerializableExtra(KEY_NOTICE_BEAN);
        if (message == null) {
            message = WhistleUtils.gson.fromJson(getIntent().getStringExtra("message"), NoticeBean.class);
        }
        // Messages without app info fall back to the generic entry title and leave the head view
        // and name unset.
        if (message.getApp_info() != null) {
            setIphoneTitle(message.getApp_info().getApp_name());
            ((CustomHeadView) findViewById(R.id.head)).setApp(message.getApp_info());
            ((TextView) findViewById(R.id.tv_item_name)).setText(message.getApp_info().getApp_name());
        } else {
            setIphoneTitle(R.string.app_msg_entry_name);
        }
        ((TextView) findViewById(R.id.tv_message_time)).setText(DateFormatUtils.formatTime(message.getSend_time()));
        ((TextView) findViewById(R.id.tv_message_title)).setText(message.getTitle());
        ((TextView) findViewById(R.id.tv_message_content)).setText(getContentText(message.getMsg_content()));

        // Local state is updated first: the database row, then a broadcast with the message id so
        // lists can update, then the unread count. The server call comes last and passes no
        // callback.
        if (!message.isRead()) {
            ContentValues values = new ContentValues();
            values.put("is_read", 1);
            app.noticeManagerRef.dbHelper.updateAppMessage(message.getMsg_id(), values);
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.notice_mark_read", message.getMsg_id());
            app.noticeManagerRef.notifyUnreadChanged();
            WhistleHttpApi.getInstance().setMsgReadState(message.getMsg_id(), null);
        }
    }

    /**
     * The lines of a notice-content JSON, one per line; other content is shown as it is.
     */
    private static String getContentText(String content) {
        // Empty or null content shows as an empty string without parsing.
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        try {
            NoticeContentBean contentBean = WhistleUtils.gson.fromJson(content, NoticeContentBean.class);
            // The lines of the message are joined with newlines. For example, lines "a" and "b"
            // display as "a" above "b".
            return TextUtils.join("\n", contentBean.getMessage());
        } catch (JsonSyntaxException e) {
            // Content that is not valid JSON syntax is shown exactly as received.
            return content;
        }
    }
}
