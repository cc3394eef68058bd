package com.fenvolix.school.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Deletes the receipt: the caller is told receipt mode 0, which clears its options.
 */
final class DeletePopupConfirmListener implements View.OnClickListener {
    final NoticeReceiptActivity activity;
    final PopupWindow window;

    DeletePopupConfirmListener(NoticeReceiptActivity noticeReceiptActivity, PopupWindow window) {
        this.activity = noticeReceiptActivity;
        this.window = window;
    }

    @Override
    public final void onClick(View v) {
        window.dismiss();
        Intent intent = new Intent();
        intent.putExtra("key_notice_mark_receipt_flag", 0);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
