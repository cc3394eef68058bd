// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.exceptions;

/**
 * Failure of a chat SDK call that answers directly rather than through a callback.
 */
public class HyphenateException extends Exception {
    private final int errorCode;

    public HyphenateException(String message) {
        this(1, message);
    }

    public HyphenateException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
