/*
 * Click handler for the receipt screen's delete button. It opens a popup with delete and cancel
 * choices. Each choice gets its own listener, and each listener is handed the popup so it can
 * close it.
 */
package com.fenvolix.school.activity;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.fenvolix.school.R;

final class DeleteButtonClickListener extends ContinuousClickListener {
    final NoticeReceiptActivity activity;

    DeleteButtonClickListener(NoticeReceiptActivity noticeReceiptActivity) {
        super(500);
        this.activity = noticeReceiptActivity;
    }

    @Override
    public final void onContinuousClick(View v) {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_delete_receipt, null);
        // -1 is MATCH_PARENT for both width and height, so the popup fills the window.
        PopupWindow deleteWindow = new PopupWindow(contentView, -1, -1);
        deleteWindow.setBackgroundDrawable(new ColorDrawable(-1946157056));
        deleteWindow.setAnimationStyle(R.style.popwin_anim_style);
        // Allowing outside touches and focus lets a tap outside the popup or the Back key close
        // it.
        deleteWindow.setOutsideTouchable(true);
        deleteWindow.setFocusable(true);
        contentView.findViewById(R.id.del).setOnClickListener(new DeletePopupConfirmListener(activity, deleteWindow));
        contentView.findViewById(R.id.cancel).setOnClickListener(new DeletePopupCancelListener(activity, deleteWindow));
        // The gravity argument 80 is Gravity.BOTTOM, which places the popup at the bottom of the
        // activity's decor view.
        deleteWindow.showAtLocation(activity.getWindow().getDecorView(), 80, 0, 0);
        deleteWindow.update();
    }
}
