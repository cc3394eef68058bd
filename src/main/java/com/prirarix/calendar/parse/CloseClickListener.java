/*
 * A click listener that dismisses the dialog it was given, and does nothing when that dialog is
 * null.
 */
package com.prirarix.calendar.parse;

import android.app.Dialog;
import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    final Dialog dialog;

    CloseClickListener(final Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
