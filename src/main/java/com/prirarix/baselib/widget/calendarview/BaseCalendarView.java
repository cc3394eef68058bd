/*
 * Shared base of the calendar's month and week grids. It builds the text and fill paints and sizes
 * each cell as a seventh of the width by a scaled fixed height. It draws each date of mItems into
 * its cell through the subclass's onDrawItem and turns a tap on a cell into a selection on the
 * parent CalendarView. mDelegate, set by the parent, supplies the scale, the marked dates and the
 * selected date, so it must be set before the first measure, draw or touch.
 */
package com.prirarix.baselib.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.prirarix.baselib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 月视图和周视图共用的画笔、格子尺寸、绘制和点击选择。日期按行排列，每行7天。
 */
abstract class BaseCalendarView extends View {

    private static final int TEXT_COLOR = Color.parseColor("#333333");
    private static final int LUNAR_TEXT_COLOR = Color.parseColor("#999999");
    private static final int OTHER_MONTH_TEXT_COLOR = Color.parseColor("#CCCCCC");
    private static final int THEME_COLOR = Color.parseColor("#00AD65");
    private static final int SCHEME_COLOR = Color.parseColor("#FF9800");

    //由CalendarView创建后设置
    CalendarViewDelegate mDelegate;
    //显示的日期
    List<Calendar> mItems = new ArrayList<>();

    protected Paint mCurMonthTextPaint;
    protected Paint mOtherMonthTextPaint;
    protected Paint mCurDayTextPaint;
    protected Paint mSchemeTextPaint;
    protected Paint mSelectTextPaint;
    protected Paint mCurMonthLunarTextPaint;
    protected Paint mOtherMonthLunarTextPaint;
    protected Paint mCurDayLunarTextPaint;
    protected Paint mSchemeLunarTextPaint;
    protected Paint mSelectedLunarTextPaint;
    //选中日期的背景
    protected Paint mSelectedPaint;
    //有标记日期的标记点
    protected Paint mSchemePaint;

    protected int mItemWidth;
    protected int mItemHeight;

    //按下时所在格子
    private int mDownIndex = -1;

    BaseCalendarView(Context context) {
        super(context);
        float textSize = getResources().getDimension(R.dimen.calendar_day_text_size);
        float lunarTextSize = getResources().getDimension(R.dimen.calendar_lunar_text_size);
        mCurMonthTextPaint = newPaint(TEXT_COLOR, textSize);
        mOtherMonthTextPaint = newPaint(OTHER_MONTH_TEXT_COLOR, textSize);
        mCurDayTextPaint = newPaint(THEME_COLOR, textSize);
        mSchemeTextPaint = newPaint(TEXT_COLOR, textSize);
        mSelectTextPaint = newPaint(Color.WHITE, textSize);
        mCurMonthLunarTextPaint = newPaint(LUNAR_TEXT_COLOR, lunarTextSize);
        mOtherMonthLunarTextPaint = newPaint(OTHER_MONTH_TEXT_COLOR, lunarTextSize);
        mCurDayLunarTextPaint = newPaint(THEME_COLOR, lunarTextSize);
        mSchemeLunarTextPaint = newPaint(LUNAR_TEXT_COLOR, lunarTextSize);
        mSelectedLunarTextPaint = newPaint(Color.WHITE, lunarTextSize);
        mSelectedPaint = newPaint(THEME_COLOR, 0);
        mSchemePaint = newPaint(SCHEME_COLOR, 0);
    }

    /**
     * A text size of 0 leaves the paint's default size; the two fill paints pass 0 because they
     * draw shapes rather than text.
     */
    private static Paint newPaint(int color, float textSize) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        if (textSize > 0) {
            paint.setTextSize(textSize);
        }
        return paint;
    }

    /**
     * 按选中日期和设置重新生成显示的日期，并重新布局、绘制
     */
    abstract void update();

    /**
     * 每次绘制前调用，此时格子尺寸已确定
     */
    protected abstract void onPreviewHook();

    abstract void onDrawItem(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division can leave up to 6 px unused at the right edge: 710 px gives cells of
        // 101 px and 3 px to spare.
        mItemWidth = width / 7;
        mItemHeight = (int) (getResources().getDimension(R.dimen.calendar_item_height) * mDelegate.getScale());
        // One row per 7 items, so 42 items give 6 rows; an empty list measures to zero height.
        setMeasuredDimension(width, mItemHeight * (mItems.size() / 7));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        onPreviewHook();
        for (int i = 0; i < mItems.size(); i++) {
            Calendar calendar = mItems.get(i);
            // Item i sits at column i % 7 and row i / 7, so item 9 draws at column 2, row 1.
            // Scheme membership uses Calendar.equals, so only year, month and day matter.
            onDrawItem(canvas, calendar, i % 7 * mItemWidth, i / 7 * mItemHeight,
                    mDelegate.mSchemeDates.contains(calendar), calendar.equals(mDelegate.mSelectedCalendar));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before the first measure the cell size is 0; returning false here avoids dividing by it
        // and lets the touch pass on.
        if (mItemWidth == 0 || mItemHeight == 0) {
            return false;
        }
        // The clamp keeps a tap in the leftover strip right of the last cell in the last column:
        // with 101 px cells, x = 708 gives 7, clamped to 6.
        int column = Math.min((int) event.getX() / mItemWidth, 6);
        // Rows are not clamped, so the index can pass the item count and is range-checked on
        // release.
        int index = (int) event.getY() / mItemHeight * 7 + column;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownIndex = index;
                break;
            case MotionEvent.ACTION_UP:
                // 在同一格子内按下并抬起才算点击
                if (index == mDownIndex && index >= 0 && index < mItems.size()) {
                    ((CalendarView) getParent()).selectCalendar(mItems.get(index), true);
                }
                mDownIndex = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDownIndex = -1;
                break;
        }
        // Returning true claims the gesture, so the view keeps getting the later events, including
        // the release that completes a click.
        return true;
    }
}
