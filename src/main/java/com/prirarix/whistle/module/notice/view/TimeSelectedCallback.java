/*
 * Receives the TimeSelector result for SMSEditActivity and writes straight into its
 * package-private fields. A chosen time updates the tip, becomes customSendTime in epoch seconds
 * and confirms the custom index, while a cancel re-checks the last confirmed button.
 */
package com.prirarix.whistle.module.notice.view;

import com.prirarix.baselib.widget.timeselector.TimeSelector;
import com.prirarix.whistle.common.utils.Constants;

import java.text.ParseException;

final class TimeSelectedCallback implements TimeSelector.TimeSelectorListener {
    final SMSEditActivity smsEditActivity;

    TimeSelectedCallback(SMSEditActivity smsEditActivity) {
        this.smsEditActivity = smsEditActivity;
    }

    @Override
    public final void onTimeSelected(String time) {
        smsEditActivity.timeTipsView.setText(smsEditActivity.buildTimeTip(time, true));
        try {
            smsEditActivity.customSendTime = Constants.dateFormat.parse(time).getTime() / 1000L;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        smsEditActivity.checkedTimeIndex = smsEditActivity.selectedTimeIndex;
    }

    @Override
    public final void onCancel() {
        // Re-checking fires the activity's group listener.
        smsEditActivity.timeButtons.get(smsEditActivity.checkedTimeIndex).setChecked(true);
    }
}
