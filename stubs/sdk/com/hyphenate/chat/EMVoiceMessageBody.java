// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.chat;

import java.io.File;

/**
 * Voice content of a message.
 */
public class EMVoiceMessageBody extends EMFileMessageBody {
    private final int length;

    /**
     * @param length the length of the clip in seconds
     */
    public EMVoiceMessageBody(File voiceFile, int length) {
        super(voiceFile);
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
