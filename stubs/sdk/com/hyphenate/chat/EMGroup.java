// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat group: its id, name and members, the owner first.
 */
public class EMGroup {
    private final String groupId;
    private final String groupName;
    final List<String> members = new ArrayList<>();

    EMGroup(String groupId, String groupName) {
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public synchronized int getMemberCount() {
        return members.size();
    }

    public synchronized List<String> getMembers() {
        return new ArrayList<>(members);
    }
}
