/*
 * Keeps the settings and state shared by a calendar view and its month and week views: scale,
 * lunar flag, week start, today, the selected date and the marked dates.
 */
package com.prirarix.baselib.widget.calendarview;

import java.util.ArrayList;
import java.util.List;

/**
 * CalendarView与其月视图、周视图共用的设置和状态
 */
final class CalendarViewDelegate {

    //格子高度的缩放比例
    float mScale = 1.0f;
    boolean mShowLunar;
    //每周的第一天，java.util.Calendar.SUNDAY或MONDAY
    int mWeekStart = java.util.Calendar.SUNDAY;
    //今天
    Calendar mCurrentDate;
    //选中的日期，月视图显示它所在的月，周视图显示它所在的周
    Calendar mSelectedCalendar;
    //有标记的日期
    List<Calendar> mSchemeDates = new ArrayList<>();

    CalendarViewDelegate() {
        updateCurrentDate();
        // Selected starts as the same object as today, not a copy.
        mSelectedCalendar = mCurrentDate;
    }

    float getScale() {
        return mScale;
    }

    boolean isShowLunar() {
        return mShowLunar;
    }

    void updateCurrentDate() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Calendar MONTH is zero-based, so the +1 makes January 1.
        mCurrentDate = CalendarUtil.newCalendar(now.get(java.util.Calendar.YEAR),
                now.get(java.util.Calendar.MONTH) + 1, now.get(java.util.Calendar.DAY_OF_MONTH), null);
        mCurrentDate.currentDay = true;
    }
}
