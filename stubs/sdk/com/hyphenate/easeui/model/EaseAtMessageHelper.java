// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.model;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks @-mentions: the users mentioned in the text being typed, which go with the sent message as
 * the attribute "em_at_list" (a JSON array of jids), and the received group messages that mention
 * the current user.
 */
public class EaseAtMessageHelper {
    private static final String AT_LIST_ATTRIBUTE = "em_at_list";
    private static final EaseAtMessageHelper instance = new EaseAtMessageHelper();

    private final List<AtInfo> toAtUserList = new ArrayList<>();
    private final Map<String, List<String>> atMeMsgIds = new HashMap<>();

    public static EaseAtMessageHelper get() {
        return instance;
    }

    public synchronized void addAtUser(AtInfo atInfo) {
        toAtUserList.add(atInfo);
    }

    /**
     * @return the mentioned users whose mention is still in the text
     */
    public synchronized List<AtInfo> getAtInfoList(String text) {
        List<AtInfo> atInfos = new ArrayList<>();
        Set<String> jids = new HashSet<>();
        for (AtInfo atInfo : toAtUserList) {
            if (text.contains("@" + atInfo.nick) && jids.add(atInfo.userJid)) {
                atInfos.add(atInfo);
            }
        }
        return atInfos;
    }

    public synchronized void initToAtUserList(List<AtInfo> atInfos) {
        toAtUserList.clear();
        if (atInfos != null) {
            toAtUserList.addAll(atInfos);
        }
    }

    public synchronized void cleanToAtUserList() {
        toAtUserList.clear();
    }

    /**
     * Puts the users mentioned in the message's text into its attributes.
     */
    public void addAtAttribute(EMMessage message, String text) {
        List<AtInfo> atInfos = getAtInfoList(text);
        if (atInfos.isEmpty()) {
            return;
        }
        JSONArray jids = new JSONArray();
        for (AtInfo atInfo : atInfos) {
            jids.put(atInfo.userJid);
        }
        message.setAttribute(AT_LIST_ATTRIBUTE, jids.toString());
    }

    /**
     * Records the received group messages that mention the current user.
     */
    public synchronized void parseMessages(List<EMMessage> messages) {
        String user = EMClient.getInstance().getCurrentUser();
        for (EMMessage message : messages) {
            String atList = message.getStringAttribute(AT_LIST_ATTRIBUTE, null);
            if (user == null || atList == null || message.getChatType() != EMMessage.ChatType.GroupChat) {
                continue;
            }
            try {
                JSONArray jids = new JSONArray(atList);
                for (int i = 0; i < jids.length(); i++) {
                    if (user.equalsIgnoreCase(jids.getString(i))) {
                        List<String> ids = atMeMsgIds.get(message.getTo());
                        if (ids == null) {
                            ids = new ArrayList<>();
                            atMeMsgIds.put(message.getTo(), ids);
                        }
                        if (!ids.contains(message.getMsgId())) {
                            ids.add(message.getMsgId());
                        }
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized boolean hasAtMeMsg(String groupId) {
        return atMeMsgIds.containsKey(groupId);
    }

    /**
     * @return the ids of the messages mentioning the current user, oldest first
     */
    public synchronized List<String> getAtMeMsgIds(String groupId) {
        List<String> ids = atMeMsgIds.get(groupId);
        return ids == null ? new ArrayList<String>() : new ArrayList<>(ids);
    }

    public synchronized void removeAtMeGroup(String groupId) {
        atMeMsgIds.remove(groupId);
    }
}
