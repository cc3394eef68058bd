/*
 * Sets the status views of a chat row from its message. For sent messages, setUpStatus registers
 * the send callback, shows the progress bar while the message is created or in progress, and shows
 * the status view after a failure. For received one-to-one messages, it sends a read
 * acknowledgement once. onUpdateView refreshes the whole list through the adapter.
 */
package com.prirarix.whistle.common.widget.chat;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;

/**
 * Chat row that shows its message's state: sending progress or failure on sent messages, and
 * the read receipt for received one-to-one messages.
 */
public abstract class BaseChatRow extends BaseMessageRow {

    public BaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
    }

    @Override
    protected void onUpdateView() {
        adapter.notifyDataSetChanged();
    }

    /**
     * handle status
     */
    protected void setUpStatus(){
        if (message.direct() == EMMessage.Direct.SEND) {
            setMessageSendCallback();
            // The switch has no default, so any other status leaves both views as they were.
            switch (message.status()) {
                case CREATE:
                    progressBar.setVisibility(View.VISIBLE);
                    statusView.setVisibility(View.GONE);
                    break;
                case SUCCESS:
                    progressBar.setVisibility(View.GONE);
                    statusView.setVisibility(View.GONE);
                    break;
                case FAIL:
                    progressBar.setVisibility(View.GONE);
                    statusView.setVisibility(View.VISIBLE);
                    break;
                case INPROGRESS:
                    progressBar.setVisibility(View.VISIBLE);
                    statusView.setVisibility(View.GONE);
                    break;
            }
        } else {
            if (!message.isAcked()
                    && message.getChatType() == EMMessage.ChatType.Chat) {
                try {
                    // setAcked runs only after ackMessageRead returns, so if it throws the flag
                    // stays false and a later call tries again.
                    EMClient.getInstance().chatManager().ackMessageRead(message.getFrom(),
                            message.getMsgId());
                    message.setAcked(true);
                } catch (HyphenateException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
