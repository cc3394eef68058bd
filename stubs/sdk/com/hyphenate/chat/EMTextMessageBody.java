// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.chat;

/**
 * Text content of a message.
 */
public class EMTextMessageBody extends EMMessageBody {
    private final String message;

    public EMTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
