// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

import com.hyphenate.chat.EMMessage;

/**
 * The list of a conversation's messages. Scrolling closes the popups of the rows.
 */
public class EaseChatMessageList extends ListView {
    private EaseMessageAdapter adapter;

    public EaseChatMessageList(Context context) {
        super(context);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChildAt(i) instanceof EaseChatRow) {
                        ((EaseChatRow) getChildAt(i)).dismissPopup();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void init(EaseMessageAdapter adapter) {
        this.adapter = adapter;
        setAdapter(adapter);
    }

    public void refresh() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    public void refreshSelectLast() {
        refreshSeekTo(null);
    }

    /**
     * Refreshes and shows the message with the given id, or the last message.
     */
    public void refreshSeekTo(String msgId) {
        if (adapter == null) {
            return;
        }
        refresh();
        int index = msgId == null ? -1 : adapter.indexOf(msgId);
        setSelection(index >= 0 ? index : adapter.getCount() - 1);
    }

    /**
     * Drops a message that was deleted from the conversation.
     */
    public void onMessageDelete(String msgId) {
        if (adapter != null) {
            adapter.removeSingleProgress(msgId);
        }
        refresh();
    }

    /**
     * @return the row showing the message, or null when it is not on screen
     */
    public EaseChatRow getChatRowById(String msgId) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof EaseChatRow) {
                EaseChatRow row = (EaseChatRow) getChildAt(i);
                if (row.message.getMsgId().equals(msgId)) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Told of the user's taps on a row.
     */
    public interface MessageListItemClickListener {

        void onUserAvatarClick(String username);

        void onUserAvatarLongClick(String username);

        /**
         * @return true when handled, so the row does not handle the tap itself
         */
        boolean onBubbleClick(EMMessage message);

        void onResendClick(EMMessage message);
    }
}
