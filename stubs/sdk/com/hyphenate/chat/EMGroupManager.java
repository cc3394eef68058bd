// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.chat;

import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the groups in memory. The store stands for the server too, so the calls that fetch from
 * the server read it at once.
 */
public class EMGroupManager {
    private final Map<String, EMGroup> groups = new ConcurrentHashMap<>();
    private final List<EMGroupChangeListener> groupChangeListeners = new CopyOnWriteArrayList<>();

    EMGroupManager() {
    }

    /**
     * @return the group, or null when there is none
     */
    public EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }

    public void asyncGetGroupFromServer(String groupId, EMValueCallBack<EMGroup> callback) {
        EMGroup group = groups.get(groupId);
        if (group == null) {
            callback.onError(600, "group " + groupId + " not found");
        } else {
            callback.onSuccess(group);
        }
    }

    /**
     * Returns one page of the members.
     *
     * @param cursor the index of the first member, empty for the first page
     */
    public List<String> fetchGroupMembers(String groupId, String cursor, int pageSize)
            throws HyphenateException {
        List<String> members = requireGroup(groupId).getMembers();
        int start = cursor.isEmpty() ? 0 : Math.min(Integer.parseInt(cursor), members.size());
        return new ArrayList<>(members.subList(start, Math.min(members.size(), start + pageSize)));
    }

    /**
     * @return the groups the current user is a member of
     */
    public List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null) {
            throw new HyphenateException("not logged in");
        }
        List<EMGroup> joined = new ArrayList<>();
        for (EMGroup group : groups.values()) {
            if (indexOfMember(group, user) >= 0) {
                joined.add(group);
            }
        }
        return joined;
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        groupChangeListeners.add(listener);
    }

    /**
     * Creates a group owned by the current user.
     */
    public EMGroup createGroup(String groupName, String[] members) throws HyphenateException {
        String owner = EMClient.getInstance().getCurrentUser();
        if (owner == null) {
            throw new HyphenateException("not logged in");
        }
        EMGroup group = new EMGroup(UUID.randomUUID().toString(), groupName);
        group.members.add(owner);
        for (String member : members) {
            if (indexOfMember(group, member) < 0) {
                group.members.add(member);
            }
        }
        groups.put(group.getGroupId(), group);
        return group;
    }

    /**
     * Removes a member; when that is the current user, the listeners are told.
     */
    public void removeUserFromGroup(String groupId, String username) throws HyphenateException {
        EMGroup group = requireGroup(groupId);
        synchronized (group) {
            int index = indexOfMember(group, username);
            if (index < 0) {
                throw new HyphenateException(username + " is not a member of group " + groupId);
            }
            group.members.remove(index);
        }
        if (username.equalsIgnoreCase(EMClient.getInstance().getCurrentUser())) {
            for (EMGroupChangeListener listener : groupChangeListeners) {
                listener.onUserRemoved(groupId, group.getGroupName());
            }
        }
    }

    /**
     * Deletes the group; when the current user was a member, the listeners are told.
     */
    public void destroyGroup(String groupId) throws HyphenateException {
        EMGroup group = requireGroup(groupId);
        groups.remove(groupId);
        String user = EMClient.getInstance().getCurrentUser();
        if (user != null && indexOfMember(group, user) >= 0) {
            for (EMGroupChangeListener listener : groupChangeListeners) {
                listener.onGroupDestroyed(groupId, group.getGroupName());
            }
        }
    }

    private EMGroup requireGroup(String groupId) throws HyphenateException {
        EMGroup group = groups.get(groupId);
        if (group == null) {
            throw new HyphenateException("group " + groupId + " not found");
        }
        return group;
    }

    /**
     * User names are compared without case, as jids are.
     */
    private static int indexOfMember(EMGroup group, String username) {
        List<String> members = group.getMembers();
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).equalsIgnoreCase(username)) {
                return i;
            }
        }
        return -1;
    }
}
