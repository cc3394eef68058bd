// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.utils;

import android.content.Context;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

/**
 * Message helpers of the chat UI kit.
 */
public class EaseCommonUtils {

    /**
     * @return the one-line summary of a message shown in lists: its text, or its kind
     */
    public static String getMessageDigest(EMMessage message, Context context) {
        switch (message.getType()) {
            case IMAGE:
                return "[图片]";
            case VOICE:
                return "[语音]";
            // Other kinds are cast as text here; EaseUI labels each kind.
            default:
                return ((EMTextMessageBody) message.getBody()).getMessage();
        }
    }
}
