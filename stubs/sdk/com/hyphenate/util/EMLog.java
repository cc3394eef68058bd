// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.util;

import android.util.Log;

/**
 * The SDK's log.
 */
public class EMLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
