// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.easeui.model.EaseAtMessageHelper;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the conversations in memory, sends messages and delivers received ones to the listeners.
 */
public class EMChatManager {
    private final Map<String, EMConversation> conversations = new ConcurrentHashMap<>();
    private final List<EMMessageListener> messageListeners = new CopyOnWriteArrayList<>();
    /** The conversations of users who logged out, back at their next login. */
    private final Map<String, Map<String, EMConversation>> putAway = new HashMap<>();

    EMChatManager() {
    }

    /**
     * @return the conversation, or null when there is none
     */
    public EMConversation getConversation(String id) {
        return conversations.get(id);
    }

    public synchronized EMConversation getConversation(String id, EMConversation.EMConversationType type,
            boolean createIfNotExists) {
        EMConversation conversation = conversations.get(id);
        if (conversation == null && createIfNotExists) {
            conversation = new EMConversation(id, type);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    public Map<String, EMConversation> getAllConversations() {
        return new HashMap<>(conversations);
    }

    /**
     * Removes the conversation with its messages; the stand-in has no database to keep them in.
     */
    public void deleteConversation(String id, boolean deleteMessages) {
        conversations.remove(id);
    }

    /**
     * Tells the sender that a received message was read, which also marks it read here.
     */
    public void ackMessageRead(String to, String msgId) throws HyphenateException {
        if (EMClient.getInstance().getCurrentUser() == null) {
            throw new HyphenateException("not logged in");
        }
        // Only the local copy is marked read and acked, and nothing is sent to the sender, unlike
        // the Hyphenate SDK, which sends a read receipt.
        EMMessage message = getMessage(msgId);
        if (message != null) {
            message.unread = false;
            message.setAcked(true);
        }
    }

    /**
     * Stores the changes made to a message, such as new attributes.
     */
    public void updateMessage(EMMessage message) {
        EMConversation conversation = conversations.get(conversationIdOf(message));
        if (conversation != null) {
            conversation.putMessage(message);
        }
    }

    /**
     * Fetches the file of a message from the server into its local path.
     */
    public void downloadAttachment(EMMessage message) {
        // The callback is answered on the caller's thread before this returns, unlike the
        // Hyphenate SDK, which downloads in the background.
        EMFileMessageBody body = (EMFileMessageBody) message.getBody();
        if (body.remoteUrl != null && new File(body.remoteUrl).exists()) {
            body.localUrl = body.remoteUrl;
            finish(message, EMMessage.Status.SUCCESS, 0, null);
        } else {
            finish(message, EMMessage.Status.FAIL, 400, "file not found on the server");
        }
    }

    public void setVoiceMessageListened(EMMessage message) {
        message.setListened(true);
    }

    public void addMessageListener(EMMessageListener listener) {
        messageListeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        messageListeners.remove(listener);
    }

    /**
     * Stores the message in its conversation and sends it through the IM server, which keeps it
     * for its receivers: a file is uploaded first, and sending fails when no user is logged in,
     * the file is missing or the server refuses the message.
     */
    public void sendMessage(EMMessage message) {
        // The whole send runs on the caller's thread, so the message callback has fired before
        // this returns; the Hyphenate SDK sends in the background.
        getConversation(conversationIdOf(message), conversationTypeOf(message), true).putMessage(message);
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null) {
            finish(message, EMMessage.Status.FAIL, 201, "not logged in");
            return;
        }
        message.setFrom(user);
        if (message.getBody() instanceof EMFileMessageBody) {
            EMFileMessageBody body = (EMFileMessageBody) message.getBody();
            if (!new File(body.localUrl).exists()) {
                finish(message, EMMessage.Status.FAIL, 400, "file not found");
                return;
            }
            body.remoteUrl = body.localUrl;
        }
        try {
            IMServer.call("send", relayed(message));
        } catch (HyphenateException e) {
            finish(message, EMMessage.Status.FAIL, e.getErrorCode(), e.getMessage());
            return;
        }
        finish(message, EMMessage.Status.SUCCESS, 0, null);
    }

    /** A sent message as the IM server keeps it: the body's content and the attributes as JSON. */
    private static Map<String, String> relayed(EMMessage message) {
        Map<String, String> params = new HashMap<>();
        params.put("username", message.getFrom());
        params.put("to", message.getTo());
        params.put("chat_type", message.getChatType().name());
        params.put("type", message.getType().name());
        params.put("attributes", new JSONObject(message.attributes).toString());
        if (message.getBody() instanceof EMTextMessageBody) {
            params.put("content", ((EMTextMessageBody) message.getBody()).getMessage());
        } else {
            params.put("content", ((EMFileMessageBody) message.getBody()).remoteUrl);
        }
        if (message.getBody() instanceof EMVoiceMessageBody) {
            params.put("length", String.valueOf(((EMVoiceMessageBody) message.getBody()).getLength()));
        }
        return params;
    }

    /**
     * Fetches from the IM server what was sent to the user while away, and delivers it.
     */
    void receiveOfflineMessages(String user) throws HyphenateException {
        JSONArray kept = (JSONArray) IMServer.call("fetch", Collections.singletonMap("username", user));
        List<EMMessage> messages = new ArrayList<>();
        try {
            for (int i = 0; i < kept.length(); i++) {
                JSONObject item = kept.getJSONObject(i);
                EMMessage.Type type = EMMessage.Type.valueOf(item.getString("type"));
                EMMessage message = EMMessage.createReceiveMessage(type);
                message.setFrom(item.getString("from"));
                message.setTo(item.getString("to"));
                message.setChatType(EMMessage.ChatType.valueOf(item.getString("chat_type")));
                String content = item.getString("content");
                if (type == EMMessage.Type.TXT) {
                    message.addBody(new EMTextMessageBody(content));
                } else if (type == EMMessage.Type.IMAGE) {
                    message.addBody(new EMImageMessageBody(new File(content)));
                } else {
                    message.addBody(new EMVoiceMessageBody(new File(content), item.optInt("length")));
                }
                JSONObject attributes = new JSONObject(item.getString("attributes"));
                for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    message.attributes.put(key, attributes.get(key));
                }
                messages.add(message);
            }
        } catch (JSONException e) {
            throw new HyphenateException(IMServer.NETWORK_ERROR, e.toString());
        }
        if (!messages.isEmpty()) {
            receiveMessages(messages);
        }
    }

    /** The user logs out: the conversations go with them, so the next user starts without them. */
    synchronized void putAway(String user) {
        putAway.put(user, new HashMap<>(conversations));
        conversations.clear();
    }

    /** The user logs in: the conversations they had at their last logout come back. */
    synchronized void bringBack(String user) {
        Map<String, EMConversation> kept = putAway.remove(user);
        if (kept != null) {
            for (Map.Entry<String, EMConversation> entry : kept.entrySet()) {
                if (!conversations.containsKey(entry.getKey())) {
                    conversations.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Delivers messages pushed by the server: each is stored unread in its conversation, the UI
     * kit notes those that @ the user, and then the message listeners are told. The files of
     * received messages are already on the server, at their local paths.
     */
    public void receiveMessages(List<EMMessage> messages) {
        for (EMMessage message : messages) {
            if (message.getBody() instanceof EMFileMessageBody) {
                EMFileMessageBody body = (EMFileMessageBody) message.getBody();
                body.remoteUrl = body.localUrl;
            }
            message.setStatus(EMMessage.Status.SUCCESS);
            message.unread = true;
            getConversation(conversationIdOf(message), conversationTypeOf(message), true).putMessage(message);
        }
        EaseAtMessageHelper.get().parseMessages(messages);
        for (EMMessageListener listener : messageListeners) {
            listener.onMessageReceived(messages);
        }
    }

    /**
     * @return the stored message with the given id, or null
     */
    public EMMessage getMessage(String msgId) {
        for (EMConversation conversation : conversations.values()) {
            EMMessage message = conversation.getMessage(msgId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    private static String conversationIdOf(EMMessage message) {
        return message.getChatType() == EMMessage.ChatType.Chat ? message.getUserName() : message.getTo();
    }

    private static EMConversation.EMConversationType conversationTypeOf(EMMessage message) {
        return EMConversation.EMConversationType.valueOf(message.getChatType().name());
    }

    private static void finish(EMMessage message, EMMessage.Status status, int code, String error) {
        message.setStatus(status);
        EMCallBack callback = message.messageStatusCallback;
        if (callback == null) {
            return;
        }
        if (status == EMMessage.Status.SUCCESS) {
            callback.onSuccess();
        } else {
            callback.onError(code, error);
        }
    }
}
