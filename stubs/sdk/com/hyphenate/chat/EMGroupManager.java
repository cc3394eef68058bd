// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.chat;

import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The groups of the current user: a local copy of what the IM server keeps, filled at login and
 * refreshed by the calls that fetch from the server. A refresh that finds the user gone from a
 * group, or the group gone, tells the group change listeners.
 */
public class EMGroupManager {
    /** The server's error code for a group that does not exist. */
    private static final int GROUP_INVALID_ID = 600;

    private final Map<String, EMGroup> groups = new ConcurrentHashMap<>();
    private final List<EMGroupChangeListener> groupChangeListeners = new CopyOnWriteArrayList<>();

    EMGroupManager() {
    }

    /**
     * @return the local copy of the group, or null when there is none
     */
    public EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }

    /**
     * Fetches the group on a thread of its own and answers there, as the SDK does.
     */
    public void asyncGetGroupFromServer(final String groupId, final EMValueCallBack<EMGroup> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onSuccess(getGroupFromServer(groupId));
                } catch (HyphenateException e) {
                    callback.onError(e.getErrorCode(), e.getMessage());
                }
            }
        }).start();
    }

    /**
     * @return the group as the server has it now; the local copy is updated
     */
    public EMGroup getGroupFromServer(String groupId) throws HyphenateException {
        EMGroup known = groups.get(groupId);
        EMGroup group;
        try {
            group = toGroup((JSONObject) IMServer.call("group", Collections.singletonMap("groupId", groupId)));
        } catch (HyphenateException e) {
            if (e.getErrorCode() == GROUP_INVALID_ID && groups.remove(groupId) != null) {
                for (EMGroupChangeListener listener : groupChangeListeners) {
                    listener.onGroupDestroyed(groupId, known.getGroupName());
                }
            }
            throw e;
        }
        String user = EMClient.getInstance().getCurrentUser();
        if (user != null && indexOfMember(group, user) >= 0) {
            groups.put(groupId, group);
        } else if (groups.remove(groupId) != null) {
            for (EMGroupChangeListener listener : groupChangeListeners) {
                listener.onUserRemoved(groupId, group.getGroupName());
            }
        }
        return group;
    }

    /**
     * Returns one page of the members, as the server has them now.
     *
     * @param cursor the index of the first member, empty for the first page
     */
    public List<String> fetchGroupMembers(String groupId, String cursor, int pageSize)
            throws HyphenateException {
        List<String> members = getGroupFromServer(groupId).getMembers();
        // Here the cursor is a member index written as decimal text, while the SDK's cursor is an
        // opaque value taken from its previous page.
        int start = cursor.isEmpty() ? 0 : Math.min(Integer.parseInt(cursor), members.size());
        return new ArrayList<>(members.subList(start, Math.min(members.size(), start + pageSize)));
    }

    /**
     * @return the groups the current user is a member of; they replace the local copies
     */
    public List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
        String user = EMClient.getInstance().getCurrentUser();
        if (user == null) {
            throw new HyphenateException(201, "not logged in");
        }
        JSONArray array = (JSONArray) IMServer.call("joinedGroups", Collections.singletonMap("username", user));
        List<EMGroup> joined = new ArrayList<>();
        groups.clear();
        for (int i = 0; i < array.length(); i++) {
            EMGroup group = toGroup(array.optJSONObject(i));
            groups.put(group.getGroupId(), group);
            joined.add(group);
        }
        return joined;
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        groupChangeListeners.add(listener);
    }

    private static EMGroup toGroup(JSONObject json) {
        EMGroup group = new EMGroup(json.optString("group_id"), json.optString("name"));
        JSONArray members = json.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            group.members.add(members.optString(i));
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
