package com.prirarix.whistle.common.utils;

import android.app.Dialog;
import android.view.View;

/**
 * The confirm button of a dialog: closes the dialog, then runs the confirmed action.
 */
public class DialogOkClickListener implements View.OnClickListener {
    private final Dialog dialog;
    private final View.OnClickListener listener;

    public DialogOkClickListener(Dialog dialog, View.OnClickListener listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, so the dialog is closed even if the action throws.
        dialog.dismiss();
        // A null action makes this button act like the cancel button.
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
