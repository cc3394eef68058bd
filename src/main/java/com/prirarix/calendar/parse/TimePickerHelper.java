package com.prirarix.calendar.parse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;

import com.prirarix.baselib.widget.timeselector.CalendarTimePickerView;
import com.prirarix.baselib.widget.timeselector.TimeSelector;
import com.prirarix.calendar.R;

/**
 * Shows the calendar's date and time wheels in a dialog; the listener gets the confirmed time as
 * "yyyy-MM-dd HH:mm".
 */
public final class TimePickerHelper {

    /**
     * Created lazily without a lock; the helper holds no state of its own.
     */
    private static TimePickerHelper instance;

    public static TimePickerHelper getInstance() {
        if (instance == null) {
            instance = new TimePickerHelper();
        }
        return instance;
    }

    /**
     * @param dateOnly    only the date wheels, for full-day agendas
     * @param initialTime the time the wheels start at, in milliseconds, 0 for now
     */
    public void showTimePicker(Context context, String title, boolean dateOnly, long initialTime,
                               final CalendarTimePickerView.OnTimeChangedListener listener) {
        // The picker requires a listener, but changes made while scrolling are ignored.
        final CalendarTimePickerView pickerView = new CalendarTimePickerView(context, dateOnly, initialTime,
                new CalendarTimePickerView.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(String dateTime) {
                        // The time is read from the wheels when it is confirmed.
                    }
                });
        pickerView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Cancel only closes the dialog; the listener hears nothing.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(pickerView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.time_selector_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The wheels are read only at confirm time and formatted with
                        // TimeSelector.DATE_FORMAT.
                        listener.onTimeChanged(TimeSelector.DATE_FORMAT.format(pickerView.selectedCalendar.getTime()));
                    }
                })
                .show();
    }
}
