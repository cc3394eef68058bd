// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages with one user or in one group, oldest first. The stand-in keeps every message in
 * memory, so loading from the database only pages through that list.
 */
public class EMConversation {
    private final String conversationId;
    private final EMConversationType type;
    private final List<EMMessage> messages = new ArrayList<>();

    EMConversation(String conversationId, EMConversationType type) {
        this.conversationId = conversationId;
        this.type = type;
    }

    public String conversationId() {
        return conversationId;
    }

    public EMConversationType getType() {
        return type;
    }

    public boolean isGroup() {
        return type == EMConversationType.GroupChat;
    }

    public synchronized int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : messages) {
            if (message.unread) {
                count++;
            }
        }
        return count;
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : messages) {
            message.unread = false;
        }
    }

    /**
     * Returns every stored message, whereas the SDK returns only the messages loaded into memory
     * so far.
     */
    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized int getAllMsgCount() {
        return messages.size();
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /**
     * Returns up to pageSize messages older than startMsgId, or the latest ones when startMsgId is
     * null.
     */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        int end = startMsgId == null ? messages.size() : indexOf(startMsgId);
        if (end < 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(messages.subList(Math.max(0, end - pageSize), end));
    }

    public synchronized void removeMessage(String msgId) {
        int index = indexOf(msgId);
        if (index >= 0) {
            messages.remove(index);
        }
    }

    synchronized EMMessage getMessage(String msgId) {
        int index = indexOf(msgId);
        return index < 0 ? null : messages.get(index);
    }

    /**
     * Adds the message, or replaces the stored one with the same id.
     */
    synchronized void putMessage(EMMessage message) {
        int index = indexOf(message.getMsgId());
        if (index < 0) {
            messages.add(message);
        } else {
            messages.set(index, message);
        }
    }

    private int indexOf(String msgId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId().equals(msgId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Kind of conversation, matching the message chat types.
     */
    public enum EMConversationType {
        Chat, GroupChat, ChatRoom
    }
}
