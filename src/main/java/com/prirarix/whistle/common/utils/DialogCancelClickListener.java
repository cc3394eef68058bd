package com.prirarix.whistle.common.utils;

import android.app.Dialog;
import android.view.View;

/**
 * The cancel button of a dialog: only closes it.
 */
public class DialogCancelClickListener implements View.OnClickListener {
    /**
     * Held so the click can dismiss the dialog this button belongs to.
     */
    private final Dialog dialog;

    public DialogCancelClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Only closes the dialog; nothing else runs on cancel.
        dialog.dismiss();
    }
}
