// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.widget.chatrow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.ui.EaseChatFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter of the message list: the conversation's messages, drawn by the rows the provider makes.
 * It also keeps the progress of running file downloads, so a redrawn row can show it again.
 */
public class EaseMessageAdapter extends BaseAdapter {
    private final EaseChatFragment fragment;
    private final EMConversation conversation;
    private final EaseCustomChatRowProvider provider;
    private final EaseChatMessageList.MessageListItemClickListener itemClickListener;
    private List<EMMessage> messages = new ArrayList<>();
    final Map<String, Integer> progressMap = new HashMap<>();

    public EaseMessageAdapter(EaseChatFragment fragment, EMConversation conversation,
            EaseCustomChatRowProvider provider, EaseChatMessageList.MessageListItemClickListener itemClickListener) {
        this.fragment = fragment;
        this.conversation = conversation;
        this.provider = provider;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Reloads the messages from the conversation.
     */
    void refresh() {
        messages = conversation.getAllMessages();
        notifyDataSetChanged();
    }

    /**
     * @return the position of the message, or -1
     */
    int indexOf(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(msgId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public EMMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return provider.getCustomChatRowTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return provider.getCustomChatRowType(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled convertView is ignored, so every call builds a new row, whereas the kit's
        // adapter reuses the recycled row and only sets it up again.
        EaseChatRow row = provider.getCustomChatRow(getItem(position), position, this);
        row.setUpView(itemClickListener);
        return row;
    }

    /**
     * Plays the voice message, then the unheard received voice messages after it.
     */
    public void playVoice(EMMessage message) {
        List<EMMessage> queue = new ArrayList<>();
        queue.add(message);
        int start = messages.indexOf(message);
        if (start >= 0) {
            for (EMMessage next : messages.subList(start + 1, messages.size())) {
                if (next.getType() == EMMessage.Type.VOICE && next.direct() == EMMessage.Direct.RECEIVE
                        && !next.isListened()) {
                    queue.add(next);
                }
            }
        }
        fragment.playVoice(queue);
    }

    public void stopPlayVoice() {
        fragment.stopPlayVoice();
    }

    /**
     * @return the paths of the conversation's images, local where the file is here, else remote
     */
    public ArrayList<String> getImagePathList() {
        ArrayList<String> paths = new ArrayList<>();
        for (EMMessage message : messages) {
            if (message.getType() == EMMessage.Type.IMAGE) {
                EMFileMessageBody body = (EMFileMessageBody) message.getBody();
                paths.add(new File(body.getLocalUrl()).exists() ? body.getLocalUrl() : body.getRemoteUrl());
            }
        }
        return paths;
    }

    public void updateProgressMap(String msgId, int progress) {
        progressMap.put(msgId, progress);
    }

    public void removeSingleProgress(String msgId) {
        progressMap.remove(msgId);
    }
}
