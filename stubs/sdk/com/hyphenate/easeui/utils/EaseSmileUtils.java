// Stand-in for the chat UI kit: written for this project, not the vendor's code.
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.Spannable;

/**
 * Emoji helpers of the chat UI kit. The stand-in's emoji set is empty, so no code in the text is
 * replaced by an image.
 */
public class EaseSmileUtils {

    /**
     * @return the text as a Spannable, keeping the spans it already has
     */
    public static Spannable getSmiledText(Context context, CharSequence text) {
        return Spannable.Factory.getInstance().newSpannable(text);
    }
}
