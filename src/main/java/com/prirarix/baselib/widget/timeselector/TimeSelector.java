package com.prirarix.baselib.widget.timeselector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.prirarix.baselib.R;

import java.text.SimpleDateFormat;

/**
 * Date and time picker dialog: the wheels of {@link CalendarTimePickerView} under a title, with
 * cancel and confirm buttons. The confirmed time goes to a {@link TimeSelectorListener} as
 * "yyyy-MM-dd HH:mm", or to a {@link TimeSelectorCallback} in epoch seconds.
 */
public final class TimeSelector {

    /**
     * SimpleDateFormat keeps state between calls, so this shared instance must be used from one
     * thread only. It uses the default locale and time zone.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private Context context;
    /**
     * When above zero, the time must lie at least this many minutes after the dialog opens, and
     * the wheels start there.
     */
    private int leadMinutes;
    private String title;
    private TimeSelectorListener listener;
    private TimeSelectorCallback callback;

    public interface TimeSelectorListener {
        void onTimeSelected(String time);

        void onCancel();
    }

    public interface TimeSelectorCallback {
        void onSelectTimemillis(long seconds);
    }

    public TimeSelector(Context context, String title, TimeSelectorListener listener) {
        this(context, 0, title, listener);
    }

    public TimeSelector(Context context, int leadMinutes, String title, TimeSelectorListener listener) {
        this.context = context;
        this.leadMinutes = leadMinutes;
        this.title = title;
        this.listener = listener;
    }

    /**
     * Here leadMinutes stays 0 and listener null: there is no earliest limit, confirm goes to the
     * callback, and cancel reports nothing.
     */
    public TimeSelector(Context context, String title, TimeSelectorCallback callback) {
        this.context = context;
        this.title = title;
        this.callback = callback;
    }

    public void show() {
        // leadMinutes 30 gives now + 1,800,000 ms. It is fixed when the dialog opens, so the limit
        // does not move while it stays up.
        final long earliest = System.currentTimeMillis() + leadMinutes * 60000L;
        final CalendarTimePickerView pickerView = new CalendarTimePickerView(context, false, leadMinutes > 0 ? earliest : 0,
                new CalendarTimePickerView.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(String dateTime) {
                        // The time is read from the wheels when it is confirmed.
                    }
                });
        pickerView.setGravity(Gravity.CENTER_HORIZONTAL);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(pickerView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.time_selector_confirm, null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reached from the cancel button, back and an outside touch; callback
                        // users get no cancel.
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .show();
        // Set after show, so a time that is too early keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only used when leadMinutes is above zero.
                long time = pickerView.selectedCalendar.getTimeInMillis();
                if (leadMinutes > 0 && time < earliest) {
                    Toast.makeText(context, context.getString(R.string.time_selector_too_early, leadMinutes),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                if (listener != null) {
                    listener.onTimeSelected(DATE_FORMAT.format(pickerView.selectedCalendar.getTime()));
                } else {
                    // This is cut to whole minutes, then given in seconds: 125999 ms gives 2
                    // minutes, so 120.
                    callback.onSelectTimemillis(time / 60000L * 60L);
                }
            }
        });
    }
}
