// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui;

/**
 * Constants of the chat UI kit.
 */
public class EaseConstant {
    /**
     * Ends an "@name" mention in the input text; the left-to-right mark is invisible.
     */
    public static final String AT_MARK = "\u200e";
}
