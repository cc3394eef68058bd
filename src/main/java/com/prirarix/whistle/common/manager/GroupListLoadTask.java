package com.prirarix.whistle.common.manager;

/**
 * Posted work that reloads the custom group list from the server.
 */
public final class GroupListLoadTask implements Runnable {
    final GroupListManager manager;

    public GroupListLoadTask(GroupListManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        // Only starts the fetch; the list changes when the callback gets the reply.
        manager.fetchGroupList();
    }
}
