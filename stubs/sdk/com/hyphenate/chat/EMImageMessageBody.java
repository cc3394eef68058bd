// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.chat;

import java.io.File;

/**
 * Image content of a message. The image serves as its own thumbnail.
 */
public class EMImageMessageBody extends EMFileMessageBody {

    public EMImageMessageBody(File imageFile) {
        super(imageFile);
    }

    /**
     * @return SUCCESSED when the image is on this device, else PENDING
     */
    public EMDownloadStatus thumbnailDownloadStatus() {
        return new File(localUrl).exists() ? EMDownloadStatus.SUCCESSED : EMDownloadStatus.PENDING;
    }

    public String thumbnailLocalPath() {
        return localUrl;
    }
}
