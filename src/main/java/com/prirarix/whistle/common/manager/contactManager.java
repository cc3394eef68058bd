package com.prirarix.whistle.common.manager;

import com.prirarix.whistle.common.app.WhistleApplication;

/**
 * The chat contacts of the current user; the user records themselves are kept by NoticeDbManager.
 */
public class contactManager {
    /**
     * Given once by the constructor; this class holds nothing else.
     */
    public WhistleApplication application;

    public contactManager(WhistleApplication application) {
        this.application = application;
    }
}
