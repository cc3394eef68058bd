/*
 * Shows one week: it takes the month grid for the selected date and keeps the seven-day row
 * holding that date, then draws each day through hooks that get only an x position.
 */
package com.prirarix.baselib.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;

import java.util.List;

/**
 * 周视图，显示选中日期所在的一周。每一天依次由onDrawBase、onDrawSelected（选中时）、
 * onDrawScheme（有标记时）、onDrawText绘制。
 */
public abstract class WeekView extends BaseCalendarView {

    public WeekView(Context context) {
        super(context);
    }

    @Override
    void update() {
        Calendar selected = mDelegate.mSelectedCalendar;
        // 取月视图中选中日期所在的那一行
        List<Calendar> monthItems = CalendarUtil.initCalendarForMonthView(selected.getYear(),
                selected.getMonth(), mDelegate.mCurrentDate, mDelegate.mWeekStart);
        // Integer division rounds the index down to its row's start: 17 / 7 * 7 = 14, giving days
        // 14 to 20. A date not found gives -1, and -1 / 7 * 7 is 0, the first row.
        int start = monthItems.indexOf(selected) / 7 * 7;
        // subList is a view over monthItems, not a copy.
        mItems = monthItems.subList(start, start + 7);
        requestLayout();
        invalidate();
    }

    @Override
    void onDrawItem(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        // Same order as the month view; the y given is not passed on to the hooks.
        onDrawBase(canvas, calendar, x);
        boolean drawScheme = hasScheme;
        if (isSelected) {
            drawScheme = onDrawSelected(canvas, calendar, x, hasScheme) && hasScheme;
        }
        if (drawScheme) {
            onDrawScheme(canvas, calendar, x);
        }
        onDrawText(canvas, calendar, x, hasScheme, isSelected);
    }

    /**
     * 绘制每一天的底层
     */
    protected abstract void onDrawBase(Canvas canvas, Calendar calendar, int x);

    /**
     * 绘制选中日期的背景
     *
     * @return 选中的日期有标记时是否还绘制标记
     */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme);

    /**
     * 绘制有标记日期的标记
     */
    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x);

    /**
     * 绘制日期文字
     */
    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected);
}
