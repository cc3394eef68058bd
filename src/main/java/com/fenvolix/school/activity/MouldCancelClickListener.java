package com.fenvolix.school.activity;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the template dialog and leaves the options as they were.
 */
final class MouldCancelClickListener implements View.OnClickListener {
    final NoticeReceiptActivity activity;
    final Dialog dialog;

    MouldCancelClickListener(NoticeReceiptActivity noticeReceiptActivity, Dialog dialog) {
        this.activity = noticeReceiptActivity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
