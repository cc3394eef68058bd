// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate;

/**
 * Listener for changes to the groups the current user belongs to.
 */
public interface EMGroupChangeListener {

    /**
     * The current user was removed from the group.
     */
    void onUserRemoved(String groupId, String groupName);

    void onGroupDestroyed(String groupId, String groupName);
}
