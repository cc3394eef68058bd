// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.widget.chatrow;

import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;

/**
 * Supplies the rows of the message list, one row type per kind of message.
 */
public interface EaseCustomChatRowProvider {

    int getCustomChatRowTypeCount();

    /**
     * @return the row type, from 0 to the type count - 1
     */
    int getCustomChatRowType(EMMessage message);

    EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter);
}
