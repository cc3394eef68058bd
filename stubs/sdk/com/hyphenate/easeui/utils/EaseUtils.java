// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.utils;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Group helpers of the chat UI kit.
 */
public class EaseUtils {

    /**
     * @return the number of members, 0 for no group
     */
    public static int getMemberCount(EMGroup group) {
        return getMemberList(group).size();
    }

    /**
     * @return the member jids in lower case, empty for no group
     */
    public static List<String> getMemberList(EMGroup group) {
        List<String> members = new ArrayList<>();
        if (group != null) {
            for (String member : group.getMembers()) {
                members.add(member.toLowerCase(Locale.ROOT));
            }
        }
        return members;
    }

    /**
     * @return the group as the server has it, null when it no longer exists, or the local copy
     *         when the server can't be reached
     */
    public static EMGroup getGroupFromServer(String groupId) {
        try {
            return EMClient.getInstance().groupManager().getGroupFromServer(groupId);
        } catch (HyphenateException e) {
            return e.getErrorCode() == 600 ? null : EMClient.getInstance().groupManager().getGroup(groupId);
        }
    }
}
