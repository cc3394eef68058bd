/*
 * Draws each day cell of a single week row with the month grid's layout: the date near the top, an
 * optional lunar label near the bottom, a tinted circle for today, a filled circle for the
 * selected day and a dot for scheme days. The hooks receive only a horizontal offset, so every
 * vertical position is measured from the top of the view. onPreviewHook must run before drawing to
 * size the shared circle, and the constructor fixes the font metrics used for both baselines.
 */
package com.prirarix.baselib.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.prirarix.baselib.R;
import com.prirarix.baselib.util.UiUtils;

public class AgendaWeekView extends WeekView {

    private static final int CURRENT_DAY_SCHEME_COLOR = Color.parseColor("#FFFFFF");
    private static final int CURRENT_DAY_BG_COLOR = Color.parseColor("#1A00AD65");

    //是否区分当天
    private boolean differentToday = true;
    private float SELECTED_BG_WIDTH;
    private float SELECTED_BG_HEIGHT;
    private float SELECTED_BG_RADIUS;
    private float SELECTED_BG_PADDING;
    /**
     * These dimensions are read in field initializers, which run after super(context) has
     * returned.
     */
    private final float SCHEME_RADIUS = getResources().getDimension(R.dimen.calendar_scheme_radius);
    private float DATE_TOP_MARGIN = getResources().getDimension(R.dimen.calendar_date_text_top_margin);
    private float LUNAR_BOTTOM_MARGIN = getResources().getDimension(R.dimen.calendar_lunar_text_bottom_margin);
    //当前日期背景圆
    private Paint mCurrentBgPaint;
    private Paint mCurrentSchemePaint = new Paint();

    private final Paint.FontMetrics mFMDate;
    private final Paint.FontMetrics mFMLunar;

    public AgendaWeekView(Context context) {
        super(context);
        //当前日期标记点白色
        mCurrentSchemePaint.setAntiAlias(true);
        mCurrentSchemePaint.setStyle(Paint.Style.FILL);
        mCurrentSchemePaint.setColor(CURRENT_DAY_SCHEME_COLOR);
        //当前日期背景圆
        mCurrentBgPaint = new Paint();
        mCurrentBgPaint.setAntiAlias(true);
        mCurrentBgPaint.setStyle(Paint.Style.FILL);
        mCurrentBgPaint.setColor(CURRENT_DAY_BG_COLOR);
        // This padding is later taken off the smaller cell side to size the circles.
        SELECTED_BG_PADDING = UiUtils.dpToPx(context, 5.0f);
        // 日期不加粗
        mSelectTextPaint.setFakeBoldText(false);
        mCurDayTextPaint.setFakeBoldText(false);
        mCurMonthTextPaint.setFakeBoldText(false);
        mSchemeTextPaint.setFakeBoldText(false);

        mFMDate = mCurMonthTextPaint.getFontMetrics();
        mFMLunar = mCurMonthLunarTextPaint.getFontMetrics();

    }

    @Override
    protected void onPreviewHook() {
        // On each preview pass the resource sizes are multiplied by the delegate's scale factor.
        SELECTED_BG_WIDTH = getResources().getDimension(R.dimen.calendar_select_bg_width) * mDelegate.getScale();
        SELECTED_BG_HEIGHT = getResources().getDimension(R.dimen.calendar_select_bg_height) * mDelegate.getScale();
        SELECTED_BG_RADIUS = getResources().getDimension(R.dimen.calendar_select_bg_rect_circle_radius) * mDelegate.getScale();

        // This final assignment replaces the scaled radius, so the drawn circles follow the cell
        // size: a 100×80 cell with 10 px padding gives (80 − 10) / 2 = 35.
        SELECTED_BG_RADIUS = ((mItemWidth < mItemHeight ? mItemWidth : mItemHeight) - SELECTED_BG_PADDING) / 2.0f;
    }

    @Override
    protected void onDrawBase(Canvas canvas, Calendar calendar, int x) {
        if (differentToday && calendar.isCurrentDay()) {
            int cx = mItemWidth / 2 + x;
            // A week row has no vertical offset, so the centre is half the cell height from the
            // top.
            int cy = mItemHeight / 2;
            canvas.drawCircle(cx, cy, SELECTED_BG_RADIUS, mCurrentBgPaint);
        }
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
        int cx = mItemWidth / 2 + x;
        int cy = mItemHeight / 2;
        canvas.drawCircle(cx, cy, SELECTED_BG_RADIUS, mSelectedPaint);

        return true;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x) {
        Rect rect = new Rect();
        String strDay = String.valueOf(calendar.getDay());
        mSchemeTextPaint.getTextBounds(strDay, 0, strDay.length(), rect);
        int dayWidth = rect.width();
        int dayHeight = rect.height();
        // An 80 px cell with a 20 px number gives a band of 30, which puts the dot at 80 − 15 = 65
        // unless it is moved up below.
        int height = (mItemHeight - dayHeight) / 2;

        int cx = mItemWidth / 2 + x;
        int cy = mItemHeight - height / 2;
        //不显示农历时，标记点上移半个日期文字宽度
        boolean isDrawInCenter = !mDelegate.isShowLunar();
        if(isDrawInCenter) {
            // Without the lunar line the dot rises by half the number's width.
            cy -= dayWidth / 2;
        }
        canvas.drawCircle(cx, cy, SCHEME_RADIUS, mSchemePaint);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        // The top of the glyphs sits DATE_TOP_MARGIN below the top of the view.
        float dateBaseline = DATE_TOP_MARGIN + Math.abs(mFMDate.ascent);
        int cx = x + mItemWidth / 2;

        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, dateBaseline, mSelectTextPaint);
        } else if (hasScheme) {
            // The current-month and other-month cases pick the same paint here, so among scheme
            // days only today is drawn differently.
            canvas.drawText(String.valueOf(calendar.getDay()), cx, dateBaseline,
                    calendar.isCurrentDay() ? mCurDayTextPaint :
                            calendar.isCurrentMonth() ? mSchemeTextPaint : mSchemeTextPaint);
        } else {
            // Unselected plain days likewise use mCurMonthTextPaint whether or not they fall in
            // the current month, unless they are today.
            canvas.drawText(String.valueOf(calendar.getDay()), cx, dateBaseline,
                    calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mCurMonthTextPaint);
        }

        // 是否显示农历
        if (mDelegate.isShowLunar()) {
            drawLunarText(canvas, calendar, cx, hasScheme, isSelected);
        }
    }

    private void drawLunarText(Canvas canvas, Calendar calendar, int cx, boolean hasScheme, boolean isSelected) {
        // Lifting the baseline by the descent and the margin keeps descenders LUNAR_BOTTOM_MARGIN
        // above the row's bottom.
        float lunarBaseline = mItemHeight - mFMLunar.descent - LUNAR_BOTTOM_MARGIN;
        // Unlike the date text, the lunar labels still give other-month days their own paint.
        if (isSelected) {
            canvas.drawText(calendar.getLunar(), cx, lunarBaseline, mSelectedLunarTextPaint);
        } else if (hasScheme) {
            canvas.drawText(calendar.getLunar(), cx, lunarBaseline,
                    calendar.isCurrentDay() ? mCurDayLunarTextPaint
                            : calendar.isCurrentMonth() ? mSchemeLunarTextPaint : mOtherMonthLunarTextPaint);
        } else {
            canvas.drawText(calendar.getLunar(), cx, lunarBaseline,
                    calendar.isCurrentDay() ? mCurDayLunarTextPaint : calendar.isCurrentMonth() ? mCurMonthLunarTextPaint : mOtherMonthLunarTextPaint);
        }

    }
}
