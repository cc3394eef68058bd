// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.chat;

import java.io.File;

/**
 * Content of a message that carries a file. The stand-in's server keeps files on the local disk, so
 * the remote URL is the path of the uploaded file.
 */
public abstract class EMFileMessageBody extends EMMessageBody {
    String localUrl;
    String remoteUrl;

    EMFileMessageBody(File file) {
        localUrl = file.getAbsolutePath();
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    /**
     * State of a file download.
     */
    public enum EMDownloadStatus {
        DOWNLOADING, SUCCESSED, FAILED, PENDING
    }
}
