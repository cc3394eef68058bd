// Stand-in for the Mi push SDK: written for this project, not the vendor's code.
package com.xiaomi.mipush.sdk;

/**
 * A pushed message.
 */
public class MiPushMessage {
    /**
     * Only the content is kept; Mi push's message also carries a title and description.
     */
    private String content;

    MiPushMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
