package com.prirarix.whistle.common.manager;

import com.prirarix.whistle.common.app.WhistleApplication;

/**
 * The file downloads of the chat; the rows track their own downloads.
 */
public class FileDownloadManager {
    /**
     * Given once by the constructor; this class holds nothing else.
     */
    public WhistleApplication application;

    public FileDownloadManager(WhistleApplication application) {
        this.application = application;
    }
}
