// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.utils;

/**
 * User helpers of the chat UI kit.
 */
public class EaseUserUtils {
    private static final int MAX_NICK_LENGTH = 8;

    /**
     * Shortens a long nick to its first characters and an ellipsis, for the narrow nick label.
     */
    public static String splitUserNick(String nick) {
        if (nick == null || nick.length() <= MAX_NICK_LENGTH) {
            return nick;
        }
        return nick.substring(0, MAX_NICK_LENGTH) + "…";
    }
}
