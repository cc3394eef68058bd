/*
 * Date value for the calendar views, with a 1-based month. Equality and hashCode use year, month
 * and day only, so the generated week, current-month and today flags never affect lookups in
 * scheme lists or selection checks. getLunar converts the date through the platform's
 * ChineseCalendar.
 */
package com.prirarix.baselib.widget.calendarview;

import android.icu.util.ChineseCalendar;
import android.os.Build;

import java.util.GregorianCalendar;

/**
 * 日历中的一天，月份从1开始。两个对象年月日相同即相等。
 */
public class Calendar {

    private static final String[] LUNAR_MONTHS = {"正月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "冬月", "腊月"};
    private static final String[] LUNAR_DAYS = {"初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
            "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
            "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"};

    private int year;
    private int month;
    private int day;

    // 以下由CalendarUtil生成日期时填写
    //星期，0为周日
    int week;
    //是否属于月视图所显示的月份
    boolean currentMonth;
    //是否今天
    boolean currentDay;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getWeek() {
        return week;
    }

    public boolean isCurrentMonth() {
        return currentMonth;
    }

    public boolean isCurrentDay() {
        return currentDay;
    }

    /**
     * 农历日期，初一显示月份，其它日子显示日。Android 7.0以下没有农历数据，返回空串。
     */
    public String getLunar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return "";
        }
        // GregorianCalendar months are 0-based, hence month - 1.
        ChineseCalendar lunar = new ChineseCalendar(new GregorianCalendar(year, month - 1, day).getTime());
        int lunarDay = lunar.get(ChineseCalendar.DAY_OF_MONTH);
        if (lunarDay != 1) {
            // The lunar day runs from 1 to 30, so lunarDay - 1 indexes the 30 day names.
            return LUNAR_DAYS[lunarDay - 1];
        }
        // ChineseCalendar's MONTH is 0-based and indexes the 12 month names directly; an
        // IS_LEAP_MONTH of 1 adds the leap prefix.
        return (lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "") + LUNAR_MONTHS[lunar.get(ChineseCalendar.MONTH)];
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Calendar)) {
            return false;
        }
        Calendar other = (Calendar) o;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        // Encodes the date as year * 10000 + month * 100 + day, so equal dates hash alike and
        // valid distinct dates hash apart.
        return (year * 100 + month) * 100 + day;
    }
}
