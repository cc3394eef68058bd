/*
 * Vertical layout of a seven-label week bar over a month grid and a week grid that share one
 * CalendarViewDelegate holding the selected date, today, the scheme dates, the scale and the week
 * start. Every change of setting or selection goes through updateViews, which refreshes both
 * grids, so switching between them needs no rebuild. Taps on a grid cell, horizontal flings and
 * the scroll methods all end in selectCalendar, which stores the date, refreshes both grids, and
 * reports month changes and the selection. Reports start only once the view is first attached,
 * when the initial month and date are sent.
 */
package com.prirarix.baselib.widget.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.baselib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 日历控件：星期栏下是月视图或周视图，点击选择日期，左右滑动或scrollToPre/scrollToNext翻月（周视图翻周），
 * 有标记的日期显示标记点。第一次显示时通知当前月份和选中的日期，之后月份或选中日期变化时通知。
 */
public class CalendarView extends LinearLayout {

    private static final String[] WEEK_NAMES = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int WEEK_TEXT_COLOR = Color.parseColor("#999999");

    private final CalendarViewDelegate mDelegate = new CalendarViewDelegate();
    private final LinearLayout mWeekBar;
    private final MonthView mMonthView;
    private final WeekView mWeekView;
    private final GestureDetector mGestureDetector;

    private OnMonthChangeListener mMonthChangeListener;
    private OnDateSelectedListener mDateSelectedListener;
    //翻到今天所在的月份时是否选中今天，否则选中该月1日
    private boolean mSelectToday = true;
    //是否已在第一次显示时通知过，之前的变化不通知
    private boolean mNotified;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mWeekBar = new LinearLayout(context);
        for (int i = 0; i < 7; i++) {
            TextView weekText = new TextView(context);
            weekText.setGravity(Gravity.CENTER);
            weekText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.calendar_week_text_size));
            weekText.setTextColor(WEEK_TEXT_COLOR);
            mWeekBar.addView(weekText, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        addView(mWeekBar, LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.calendar_week_bar_height));

        // Both grids get the shared delegate before anything can measure or draw them, because
        // they need it for sizes and selection.
        mMonthView = new AgendaMonthView(context);
        mMonthView.mDelegate = mDelegate;
        addView(mMonthView);
        mWeekView = new AgendaWeekView(context);
        mWeekView.mDelegate = mDelegate;
        mWeekView.setVisibility(GONE);
        addView(mWeekView);
        // Sets the week bar labels and fills both grids for a Sunday start.
        setWeekStart(java.util.Calendar.SUNDAY);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings that are more vertical than horizontal are ignored, leaving them to other
                // handlers.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A leftward fling has negative velocityX and moves forward one page; a rightward
                // one moves back.
                turnPage(velocityX < 0 ? 1 : -1);
                return true;
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs once per view: the first attach reports the selection as it stands, so listeners
        // set any time before it still get the initial month and date, with isClick false.
        if (!mNotified) {
            mNotified = true;
            Calendar selected = mDelegate.mSelectedCalendar;
            if (mMonthChangeListener != null) {
                mMonthChangeListener.onMonthChange(selected.getYear(), selected.getMonth());
            }
            if (mDateSelectedListener != null) {
                mDateSelectedListener.onDateSelected(selected, false);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event before the children, so a fling over a grid cell still
        // turns the page; the event also goes on to the children unchanged.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        mMonthChangeListener = listener;
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mDateSelectedListener = listener;
    }

    /**
     * 格子高度的缩放比例
     */
    public void setScale(float scale) {
        mDelegate.mScale = scale;
        updateViews();
    }

    public void setSelectToday(boolean selectToday) {
        mSelectToday = selectToday;
    }

    public void setWeekStarWithSun() {
        setWeekStart(java.util.Calendar.SUNDAY);
    }

    public void setWeekStarWithMon() {
        setWeekStart(java.util.Calendar.MONDAY);
    }

    private void setWeekStart(int weekStart) {
        mDelegate.mWeekStart = weekStart;
        for (int i = 0; i < 7; i++) {
            ((TextView) mWeekBar.getChildAt(i)).setText(WEEK_NAMES[(weekStart - java.util.Calendar.SUNDAY + i) % 7]);
        }
        updateViews();
    }

    public void showLunar(boolean showLunar) {
        mDelegate.mShowLunar = showLunar;
        updateViews();
    }

    /**
     * 设置有标记的日期，只比较年月日
     */
    public void setSchemeDate(List<Calendar> schemeDates) {
        // A copy, so later changes to the caller's list do not alter the marks until this is
        // called again.
        mDelegate.mSchemeDates = new ArrayList<>(schemeDates);
        updateViews();
    }

    public Calendar getSelectedCalendar() {
        return mDelegate.mSelectedCalendar;
    }

    public int getCurYear() {
        return mDelegate.mCurrentDate.getYear();
    }

    public int getCurMonth() {
        return mDelegate.mCurrentDate.getMonth();
    }

    public int getCurDay() {
        return mDelegate.mCurrentDate.getDay();
    }

    /**
     * 日期变了（如跨过零点）后更新今天
     */
    public void updateCurrentDate() {
        mDelegate.updateCurrentDate();
        updateViews();
    }

    public boolean isMonthViewMode() {
        return mMonthView.getVisibility() == VISIBLE;
    }

    /**
     * 在月视图和周视图间切换
     *
     * @return 切换后是否为月视图
     */
    public boolean toggleWeekOrMonth() {
        boolean toMonth = !isMonthViewMode();
        // The grids are only shown or hidden; both are already current because every update
        // refreshes both.
        mMonthView.setVisibility(toMonth ? VISIBLE : GONE);
        mWeekView.setVisibility(toMonth ? GONE : VISIBLE);
        return toMonth;
    }

    public void scrollToCalendar(int year, int month, int day) {
        // An overflowing month or day rolls over as in CalendarUtil.newCalendar, and the jump is
        // reported as a non-click selection.
        selectCalendar(CalendarUtil.newCalendar(year, month, day, mDelegate.mCurrentDate), false);
    }

    public void scrollToPre() {
        turnPage(-1);
    }

    public void scrollToNext() {
        turnPage(1);
    }

    /**
     * 月视图翻step个月，选中该月1日（或今天）；周视图翻step周，选中同一星期几
     */
    private void turnPage(int step) {
        Calendar selected = mDelegate.mSelectedCalendar;
        Calendar current = mDelegate.mCurrentDate;
        Calendar target;
        if (isMonthViewMode()) {
            // Month + step may pass 12 or drop below 1; newCalendar rolls it into the next or
            // previous year.
            target = CalendarUtil.newCalendar(selected.getYear(), selected.getMonth() + step, 1, current);
            if (mSelectToday && target.getYear() == current.getYear() && target.getMonth() == current.getMonth()) {
                target = current;
            }
        } else {
            // Week mode keeps the weekday by moving 7 days per step, rolling across month and year
            // ends.
            target = CalendarUtil.newCalendar(selected.getYear(), selected.getMonth(), selected.getDay() + 7 * step, current);
        }
        selectCalendar(target, false);
    }

    /**
     * 选中某天，月份变了先通知月份变化，再通知选中
     *
     * @param isClick 是否点击选中，否则为翻页或跳转
     */
    void selectCalendar(Calendar calendar, boolean isClick) {
        Calendar old = mDelegate.mSelectedCalendar;
        mDelegate.mSelectedCalendar = calendar;
        updateViews();
        // Before the first attach only the grids update; onAttachedToWindow then reports the
        // latest selection once.
        if (!mNotified) {
            return;
        }
        // Comparing the year as well as the month catches a move to the same month number in an
        // adjacent year.
        if (mMonthChangeListener != null && (old.getYear() != calendar.getYear() || old.getMonth() != calendar.getMonth())) {
            mMonthChangeListener.onMonthChange(calendar.getYear(), calendar.getMonth());
        }
        if (mDateSelectedListener != null) {
            mDateSelectedListener.onDateSelected(calendar, isClick);
        }
    }

    private void updateViews() {
        mMonthView.update();
        mWeekView.update();
    }

    /**
     * 月份变化
     */
    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    /**
     * 日期选中
     */
    public interface OnDateSelectedListener {
        /**
         * @param isClick 是否点击选中，否则为翻页或跳转
         */
        void onDateSelected(Calendar calendar, boolean isClick);
    }
}
