package com.prirarix.whistle.common.manager;

import com.prirarix.whistle.common.app.WhistleApplication;

/**
 * The account side of the current user; login and user switch are done by WhistleApplication.
 */
public class userManager {
    /**
     * Given once by the constructor; this class holds nothing else.
     */
    public WhistleApplication application;

    public userManager(WhistleApplication application) {
        this.application = application;
    }
}
