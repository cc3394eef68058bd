package com.prirarix.whistle.common.utils;

import com.prirarix.baselib.util.TimeUtils;

/**
 * Times of messages and records as lists show them.
 */
public final class DateFormatUtils {

    private DateFormatUtils() {
    }

    /**
     * "HH:mm" for today, "昨天 HH:mm" for yesterday, "MM-dd HH:mm" earlier this year and
     * "yyyy-MM-dd" before, e.g. "09:30", "昨天 18:02", "03-08 07:15", "2019-12-31".
     */
    public static String formatTime(long time) {
        // 0 means today, and past days are negative, so -1 is yesterday.
        int days = TimeUtils.daysFromToday(time);
        if (days == 0) {
            return TimeUtils.formatTime(time, "HH:mm");
        } else if (days == -1) {
            return "昨天 " + TimeUtils.formatTime(time, "HH:mm");
        } else if (TimeUtils.isSameYear(System.currentTimeMillis(), time)) {
            return TimeUtils.formatTime(time, "MM-dd HH:mm");
        }
        // Days in another year show the date only, without the time.
        return TimeUtils.formatTime(time, "yyyy-MM-dd");
    }
}
