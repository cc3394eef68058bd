// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.model;

/**
 * A user mentioned in the input text, as "@" + nick + {@link com.hyphenate.easeui.EaseConstant#AT_MARK}.
 */
public class AtInfo {
    final String userJid;
    final String nick;

    public AtInfo(String userJid, String nick) {
        this.userJid = userJid;
        this.nick = nick;
    }
}
