package com.prirarix.whistle.common.manager.sync;

/**
 * Outcome of the last resync of unsent messages.
 */
public final class SyncState {
    /**
     * Made when the class loads; every caller shares this one instance.
     */
    private static final SyncState instance = new SyncState();
    public boolean netWorkStatus;
    /**
     * Empty, never null, until a resync sets it.
     */
    public String syncState = "";

    public static SyncState getInstance() {
        return instance;
    }
}
