/*
 * Formats agenda times for display and computes a default start time from the day selected in a
 * calendar widget. Each formatter takes milliseconds. It drops the year when the time falls in the
 * current year and includes it otherwise, in plain, parenthesized or Chinese-style patterns.
 */
package com.prirarix.calendar.parse;

import com.prirarix.baselib.util.TimeUtils;
import com.prirarix.baselib.widget.calendarview.Calendar;
import com.prirarix.baselib.widget.calendarview.CalendarView;

import java.text.SimpleDateFormat;

public final class AgendaTimeFormat {

    private static final SimpleDateFormat parenShortTimeFormat = new SimpleDateFormat("（MM-dd HH:mm）");
    private static final SimpleDateFormat parenFullTimeFormat = new SimpleDateFormat("（yyyy-MM-dd HH:mm）");
    private static final SimpleDateFormat shortTimeFormat = new SimpleDateFormat("MM-dd HH:mm");
    private static final SimpleDateFormat fullTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static final SimpleDateFormat chineseShortTimeFormat = new SimpleDateFormat("M月d日 HH:mm");
    private static final SimpleDateFormat chineseFullTimeFormat = new SimpleDateFormat("yyyy年M月d日 HH:mm");

    /**
     * 获取日程默认的开始时间
     */
    public static long getDefaultStartTime(final CalendarView calendarView) {
        if (calendarView == null) {
            // Without a view there is no selected day, so 0 is returned as the start time.
            return 0;
        }

        final Calendar calendar = calendarView.getSelectedCalendar();
        final int year = calendar.getYear();
        final int month = calendar.getMonth();
        final int day = calendar.getDay();

        final java.util.Calendar date = java.util.Calendar.getInstance();
        // The widget month is 1-based, while java.util.Calendar months start at 0. Only the date
        // is set, so the current time of day is kept.
        date.set(year, month - 1, day);
        date.add(java.util.Calendar.MINUTE, 30);

        // 分钟向上取整到5的倍数
        final int minute = date.get(java.util.Calendar.MINUTE);
        // This rounds up to the next multiple of 5: from 10:47, adding 30 gives 11:17, which
        // becomes 11:20. From 11:27 the sum is 11:57, the minute becomes 60 and the lenient
        // calendar rolls it over to 12:00.
        date.set(java.util.Calendar.MINUTE, minute % 5 != 0 ? minute - minute % 5 + 5 : minute);
        return date.getTimeInMillis();
    }

    /**
     * 格式化为（MM-dd HH:mm）或（yyyy-MM-dd HH:mm）
     */
    public static String formatDateTime(final long date) {
        return TimeUtils.isSameYear(System.currentTimeMillis(), date) ? parenShortTimeFormat.format(date) : parenFullTimeFormat.format(date);
    }

    /**
     * 格式化为【MM-dd HH:mm】或【yyyy-MM-dd HH:mm】
     */
    public static String formatCompactDateTime(final long date) {
        return TimeUtils.isSameYear(System.currentTimeMillis(), date) ? shortTimeFormat.format(date) : fullTimeFormat.format(date);
    }

    /**
     * 格式化为【M月d日 HH:mm】或【yyyy年M月d日 HH:mm】
     */
    public static String formatLocalizedDateTime(final long date) {
        return TimeUtils.isSameYear(System.currentTimeMillis(), date) ? chineseShortTimeFormat.format(date) : chineseFullTimeFormat.format(date);
    }
}
