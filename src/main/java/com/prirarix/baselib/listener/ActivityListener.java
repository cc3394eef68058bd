package com.prirarix.baselib.listener;

import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * An activity that starts another for a result and hands the result to a listener.
 */
public interface ActivityListener {
    void startActivityForResult(Intent intent, int requestCode, PreferenceManager.OnActivityResultListener listener);
}
