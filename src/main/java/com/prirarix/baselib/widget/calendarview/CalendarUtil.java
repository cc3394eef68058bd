/*
 * Generates Calendar values through java.util.Calendar's rollover. newCalendar normalises any
 * year, month and day into a real date with its weekday and today flag. initCalendarForMonthView
 * uses it to build the 42-day grid of a month view.
 */
package com.prirarix.baselib.widget.calendarview;

import java.util.ArrayList;
import java.util.List;

/**
 * 日历日期的生成
 */
public final class CalendarUtil {

    //月视图固定显示6行
    static final int MONTH_VIEW_DAYS = 6 * 7;

    private CalendarUtil() {
    }

    /**
     * 生成月视图显示的42天，首行从该月1日所在的那周开始，前后不足的用上下月的日期补齐
     *
     * @param currentDate 今天，为null时不标记今天
     * @param weekStart   每周的第一天，java.util.Calendar.SUNDAY或MONDAY
     */
    public static List<Calendar> initCalendarForMonthView(int year, int month, Calendar currentDate, int weekStart) {
        java.util.Calendar date = java.util.Calendar.getInstance();
        // clear() drops the time and other fields that getInstance filled in, so only the date set
        // next decides the result.
        date.clear();
        date.set(year, month - 1, 1);
        // Counts the grid days before the 1st: a 1st on Wednesday (4) with weeks starting Monday
        // (2) gives (4 - 2 + 7) % 7 = 2.
        int offset = (date.get(java.util.Calendar.DAY_OF_WEEK) - weekStart + 7) % 7;

        List<Calendar> calendars = new ArrayList<>(MONTH_VIEW_DAYS);
        for (int i = 0; i < MONTH_VIEW_DAYS; i++) {
            Calendar calendar = newCalendar(year, month, 1 - offset + i, currentDate);
            calendar.currentMonth = calendar.getMonth() == month;
            calendars.add(calendar);
        }
        return calendars;
    }

    /**
     * 生成某一天，月、日超出范围时顺延到前后的月、年，如13月1日即下一年1月1日
     *
     * @param currentDate 今天，为null时不标记今天
     */
    static Calendar newCalendar(int year, int month, int day, Calendar currentDate) {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(year, month - 1, day);

        Calendar calendar = new Calendar();
        calendar.setYear(date.get(java.util.Calendar.YEAR));
        calendar.setMonth(date.get(java.util.Calendar.MONTH) + 1);
        calendar.setDay(date.get(java.util.Calendar.DAY_OF_MONTH));
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so week is 0 for Sunday through 6 for
        // Saturday.
        calendar.week = date.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
        calendar.currentDay = calendar.equals(currentDate);
        return calendar;
    }
}
