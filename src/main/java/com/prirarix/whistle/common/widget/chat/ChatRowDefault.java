/*
 * Shows a chat message that this build has no row type for as an ordinary text bubble, received or
 * sent, with a fixed "not supported" text in place of the content. BaseChatRow calls the hooks
 * below to inflate, fill and set up the row.
 */
package com.prirarix.whistle.common.widget.chat;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hyphenate.chat.EMMessage;
import com.prirarix.whistle.R;

/**
 * Chat row for a message this version cannot show: a text bubble asking to update the app.
 */
public class ChatRowDefault extends BaseChatRow {

    public ChatRowDefault(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onInflatView() {
        // Received and sent messages use different bubble layouts, so the row keeps its side of
        // the chat.
        inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE ? R.layout.ease_row_received_message_ws
                : R.layout.ease_row_sent_message_ws, this);
    }

    /**
     * Left empty because onSetUpView looks up its one text view itself.
     */
    @Override
    protected void onFindViewById() {
    }

    @Override
    protected void onSetUpView() {
        ((TextView) findViewById(R.id.tv_chatcontent)).setText(R.string.chat_message_not_supported);
        // Shows the send state of outgoing messages like other rows do.
        setUpStatus();
    }

    @Override
    protected void onBubbleClick() {
    }
}
