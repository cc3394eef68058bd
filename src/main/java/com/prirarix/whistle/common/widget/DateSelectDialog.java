package com.prirarix.whistle.common.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

/**
 * Date picker that shows itself once built, starting at the given date, and tells
 * onDateSelectedListener the date confirmed. Months count from 1.
 */
public class DateSelectDialog extends DatePickerDialog {

    public OnDateSelectedListener onDateSelectedListener;

    public DateSelectDialog(Context context, int year, int month, int day) {
        // DatePicker months count from 0, so March given as 3 becomes 2. The null callback leaves
        // reporting to onClick.
        super(context, null, year, month - 1, day);
        // Shows at once, so set onDateSelectedListener right after constructing.
        show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if (which == BUTTON_POSITIVE && onDateSelectedListener != null) {
            DatePicker picker = getDatePicker();
            // Back to months counting from 1.
            onDateSelectedListener.onDateSelected(picker.getYear(), picker.getMonth() + 1,
                    picker.getDayOfMonth());
        }
    }

    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month, int day);
    }
}
