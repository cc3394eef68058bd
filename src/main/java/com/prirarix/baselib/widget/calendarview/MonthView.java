/*
 * Builds the month grid for the selected date and leaves each day's drawing to subclass hooks,
 * which onDrawItem calls in a fixed order.
 */
package com.prirarix.baselib.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;

/**
 * 月视图，显示选中日期所在月的6周。每一天依次由onDrawBase、onDrawSelected（选中时）、
 * onDrawScheme（有标记时）、onDrawText绘制。
 */
public abstract class MonthView extends BaseCalendarView {

    public MonthView(Context context) {
        super(context);
    }

    @Override
    void update() {
        // Rebuilds the days from the shared delegate's selected date, today and week start;
        // requestLayout and invalidate then measure and redraw with them.
        Calendar selected = mDelegate.mSelectedCalendar;
        mItems = CalendarUtil.initCalendarForMonthView(selected.getYear(), selected.getMonth(),
                mDelegate.mCurrentDate, mDelegate.mWeekStart);
        requestLayout();
        invalidate();
    }

    @Override
    void onDrawItem(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        onDrawBase(canvas, calendar, x, y);
        boolean drawScheme = hasScheme;
        if (isSelected) {
            // onDrawSelected runs for any selected day, scheme or not, as it sits left of the &&;
            // the scheme follows only if the day has one and the hook returned true.
            drawScheme = onDrawSelected(canvas, calendar, x, y, hasScheme) && hasScheme;
        }
        if (drawScheme) {
            onDrawScheme(canvas, calendar, x, y);
        }
        // Text goes last, above everything else.
        onDrawText(canvas, calendar, x, y, hasScheme, isSelected);
    }

    /**
     * 绘制每一天的底层
     */
    protected abstract void onDrawBase(Canvas canvas, Calendar calendar, int x, int y);

    /**
     * 绘制选中日期的背景
     *
     * @return 选中的日期有标记时是否还绘制标记
     */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme);

    /**
     * 绘制有标记日期的标记
     */
    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y);

    /**
     * 绘制日期文字
     */
    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);
}
