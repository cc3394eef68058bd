/*
 * Records the checked template's options for the confirm handler and enables the confirm button
 * once a choice exists.
 */
package com.fenvolix.school.activity;

import android.support.annotation.IdRes;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

final class MouldSelectListener implements RadioGroup.OnCheckedChangeListener {
    final NoticeReceiptActivity activity;
    final View confirmButton;

    MouldSelectListener(NoticeReceiptActivity noticeReceiptActivity, View view) {
        this.activity = noticeReceiptActivity;
        this.confirmButton = view;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, @IdRes int i) {
        // The radio button's label is split on "/", so a label "A/B/C" yields the options
        // {"A","B","C"}.
        activity.presetOptions = ((RadioButton) group.findViewById(i)).getText().toString().split("/");
        this.confirmButton.setEnabled(true);
    }
}
