package com.fenvolix.school.activity;

import android.view.View;
import android.widget.PopupWindow;

/**
 * Closes the delete popup and keeps the receipt.
 */
final class DeletePopupCancelListener implements View.OnClickListener {
    final NoticeReceiptActivity activity;
    final PopupWindow window;

    DeletePopupCancelListener(NoticeReceiptActivity noticeReceiptActivity, PopupWindow window) {
        this.activity = noticeReceiptActivity;
        this.window = window;
    }

    @Override
    public final void onClick(View v) {
        window.dismiss();
    }
}
