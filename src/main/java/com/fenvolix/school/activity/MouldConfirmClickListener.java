/*
 * Confirm handler for the template dialog. While the dialog is showing, it copies the options last
 * picked through MouldSelectListener into the activity's option fields, then dismisses the dialog.
 */
package com.fenvolix.school.activity;

import android.app.Dialog;
import android.view.View;

final class MouldConfirmClickListener implements View.OnClickListener {
    final NoticeReceiptActivity activity;
    final Dialog dialog;

    MouldConfirmClickListener(NoticeReceiptActivity noticeReceiptActivity, Dialog dialog) {
        this.activity = noticeReceiptActivity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Once the dialog is gone, a late second tap does nothing.
        if (this.dialog.isShowing()) {
            // The tracked extra fields are cleared even when no template was picked, so confirming
            // without a choice empties editTexts but leaves their rows on screen.
            activity.editTexts.clear();
            if (activity.presetOptions != null) {
                // The extra rows are replaced, and the fixed fields are overwritten only by the
                // first two template options. With the rows gone, more may be added again.
                activity.editContainer.removeAllViews();
                activity.addOptionButton.setVisibility(View.VISIBLE);
                // Example: presetOptions {"A","B","C"} puts A in option 1 and B in option 2, and
                // adds one extra row holding C. A one-item template leaves option 2 as it was.
                for (int i = 0; i < activity.presetOptions.length; i++) {
                    String option = activity.presetOptions[i];
                    if (i == 0) {
                        activity.firstOptionEdit.requestFocus();
                        activity.firstOptionEdit.setText(option);
                    } else if (i == 1) {
                        activity.secondOptionEdit.requestFocus();
                        activity.secondOptionEdit.setText(option);
                    } else {
                        activity.addOptionView(option);
                    }
                }
                // Filling the fields moves focus field by field, so focus is requested back on the
                // container at the end.
                activity.editContainer.requestFocus();
            }
            this.dialog.dismiss();
        }
    }
}
