// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.exceptions;

/**
 * Failure of a chat SDK call that answers directly rather than through a callback.
 */
public class HyphenateException extends Exception {

    public HyphenateException(String message) {
        super(message);
    }
}
