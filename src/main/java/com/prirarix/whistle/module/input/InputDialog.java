package com.prirarix.whistle.module.input;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.prirarix.baselib.view.BaseActivity;

/**
 * Opens the text input screen for a result: the typed text comes back to resultListener under
 * "key_result_input".
 */
public class InputDialog {

    private BaseActivity activity;
    public String title;
    public String hint;
    /** the text the input starts with */
    public String initialText;
    public String confirmText;
    /** the group to rename, for request 1014 */
    public String groupId;
    /**
     * 999 unless the caller sets a limit.
     */
    public int maxLength = 999;
    public boolean singleLine;
    /** 0 several lines, 1 one line */
    public int inputType;
    /**
     * Goes into the intent and is also the request code of startActivityForResult.
     */
    public int requestCode;
    public PreferenceManager.OnActivityResultListener resultListener;
    private Intent intent;

    public InputDialog(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Call this after setting the fields and before show. It copies them into the intent, so later
     * changes need another build.
     */
    public InputDialog buildDialog() {
        intent = new Intent(activity, ContentInputActivity.class);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("KEY_TEXT_STYLE", inputType);
        intent.putExtra("Title", title);
        intent.putExtra("HintText", hint);
        intent.putExtra("Content", initialText);
        intent.putExtra("ActionName", confirmText);
        intent.putExtra("GroupId", groupId);
        intent.putExtra("MaxTextLength", maxLength);
        intent.putExtra("isSingleLine", singleLine);
        return this;
    }

    public void show() {
        // Needs buildDialog first, or the intent is null.
        activity.startActivityForResult(intent, requestCode, resultListener);
    }
}
