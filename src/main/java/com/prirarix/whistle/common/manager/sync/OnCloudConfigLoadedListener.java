package com.prirarix.whistle.common.manager.sync;

/**
 * Told when a resync with the server has finished, whatever its result.
 */
public interface OnCloudConfigLoadedListener {
    /**
     * Called on success and failure alike, so it carries no result.
     */
    void onLoaded();
}
