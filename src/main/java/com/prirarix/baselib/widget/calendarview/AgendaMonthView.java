/*
 * Draws each day cell of a month grid: the date number near the top, an optional lunar label near
 * the bottom, a faint circle behind today, a filled circle behind the selected day and a small dot
 * for days with a scheme. The base class supplies the cell size, paints and delegate, and calls
 * these hooks with each cell's top-left corner. onPreviewHook must run before drawing, because it
 * sizes the circle that onDrawBase and onDrawSelected share.
 */
package com.prirarix.baselib.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.prirarix.baselib.R;
import com.prirarix.baselib.util.UiUtils;

/**
 * @description 日历月视图
 */
public class AgendaMonthView extends MonthView {

    private static final int CURRENT_DAY_SCHEME_COLOR = Color.parseColor("#FFFFFF");
    /**
     * The leading byte is alpha in Android's #AARRGGBB form, so today's circle is a mostly
     * transparent fill.
     */
    private static final int CURRENT_DAY_BG_COLOR = Color.parseColor("#1A00AD65");

    //是否区分当天
    private boolean differentToday = true;
    /**
     * Field initializers run after super(context) returns, so getResources() is already usable
     * here.
     */
    private float SELECTED_BG_WIDTH = getResources()
            .getDimension(R.dimen.calendar_select_bg_width);
    private float SELECTED_BG_HEIGHT = getResources()
            .getDimension(R.dimen.calendar_select_bg_height);
    private float SELECTED_BG_RADIUS = getResources()
            .getDimension(R.dimen.calendar_select_bg_rect_circle_radius);
    private float SELECTED_BG_PADDING;
    private final float SCHEME_RADIUS = getResources().getDimension(R.dimen.calendar_scheme_radius);
    private float DATE_TOP_MARGIN = getResources().getDimension(R.dimen.calendar_date_text_top_margin);
    private float LUNAR_BOTTOM_MARGIN = getResources().getDimension(R.dimen.calendar_lunar_text_bottom_margin);
    //当前日期背景圆
    private Paint mCurrentBgPaint;
    //当前日期标记点
    private Paint mCurrentSchemePaint = new Paint();

    private final Paint.FontMetrics mFMDate;
    private final Paint.FontMetrics mFMLunar;

    public AgendaMonthView(Context context) {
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
        // This padding is taken off the smaller cell side in onPreviewHook, which leaves a gap
        // between neighbouring circles.
        SELECTED_BG_PADDING = UiUtils.dpToPx(context, 5.0f);
        //日期不加粗
        mSelectTextPaint.setFakeBoldText(false);
        mCurDayTextPaint.setFakeBoldText(false);
        mCurMonthTextPaint.setFakeBoldText(false);
        mSchemeTextPaint.setFakeBoldText(false);
        mOtherMonthTextPaint.setFakeBoldText(false);

        // The metrics are read once here, so they reflect the text sizes the paints hold at
        // construction; onDrawText reuses them for every cell.
        mFMDate = mCurMonthTextPaint.getFontMetrics();
        mFMLunar = mCurMonthLunarTextPaint.getFontMetrics();
    }

    @Override
    protected void onPreviewHook() {
        // The radius is half of the smaller cell side minus the padding: a 100×80 cell with 10 px
        // padding gives (80 − 10) / 2 = 35.
        SELECTED_BG_RADIUS = ((mItemWidth < mItemHeight ? mItemWidth : mItemHeight) - SELECTED_BG_PADDING) / 2.0f;
    }

    @Override
    protected void onDrawBase(Canvas canvas, Calendar calendar, int x, int y) {
        // Today's tint is drawn only while differentToday is true.
        if (differentToday && calendar.isCurrentDay()) {
            int cx = mItemWidth / 2 + x;
            int cy = mItemHeight / 2 + y;
            canvas.drawCircle(cx, cy, SELECTED_BG_RADIUS, mCurrentBgPaint);
        }
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        int cx = mItemWidth / 2 + x;
        int cy = mItemHeight / 2 + y;
        // Uses the same centre and radius as today's circle in onDrawBase.
        canvas.drawCircle(cx, cy, SELECTED_BG_RADIUS, mSelectedPaint);
        return true;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        Rect rect = new Rect();
        String strDay = String.valueOf(calendar.getDay());
        mSchemeTextPaint.getTextBounds(strDay, 0, strDay.length(), rect);
        int dayWidth = rect.width();
        int dayHeight = rect.height();
        // height is the empty band above or below a vertically centred day number: an 80 px cell
        // with 20 px text gives 30.
        int height = (mItemHeight - dayHeight) / 2;

        int cx = mItemWidth / 2 + x;
        // The dot sits in the middle of the lower band, at y + 80 − 15 = y + 65 in the example
        // above.
        int cy = mItemHeight + y - height / 2;
        //不显示农历时，标记点上移半个日期文字宽度
        boolean isDrawInCenter = !mDelegate.isShowLunar();
        if(isDrawInCenter) {
            // Without the lunar line the dot moves up by half the number's width, so 24 px wide
            // text puts it at y + 53.
            cy -= dayWidth / 2;
        }
        canvas.drawCircle(cx, cy, SCHEME_RADIUS, mSchemePaint);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        // Adding the ascent's magnitude puts the top of the glyphs DATE_TOP_MARGIN below the cell
        // top.
        float dateBaseline = y + DATE_TOP_MARGIN + Math.abs(mFMDate.ascent);
        int cx = x + mItemWidth / 2;

        // Paint priority is selected first, then scheme, then plain; within the last two, today
        // wins over the current month, which wins over other months.
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, dateBaseline, mSelectTextPaint);
        } else if (hasScheme) {
            canvas.drawText(
                    String.valueOf(calendar.getDay()), cx, dateBaseline,
                    calendar.isCurrentDay() ? mCurDayTextPaint :
                            calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint);
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, dateBaseline,
                    calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
        }

        // 是否显示农历
        if (mDelegate.isShowLunar()) {
            // Subtracting the descent and the margin keeps descenders LUNAR_BOTTOM_MARGIN above
            // the cell's bottom edge.
            float lunarBaseline = y + mItemHeight - mFMLunar.descent - LUNAR_BOTTOM_MARGIN;
            drawLunarText(canvas, calendar, cx, lunarBaseline, hasScheme, isSelected);
        }
    }

    /**
     * Applies the same priority as the date text, using the lunar paint of each kind.
     */
    private void drawLunarText(Canvas canvas, Calendar calendar, int cx, float lunarBaseline, boolean hasScheme, boolean isSelected) {
        if (isSelected) {
            canvas.drawText(calendar.getLunar(), cx, lunarBaseline, mSelectedLunarTextPaint);
        } else if (hasScheme) {
            canvas.drawText(calendar.getLunar(), cx, lunarBaseline, calendar.isCurrentDay() ? mCurDayLunarTextPaint :
                    calendar.isCurrentMonth() ? mSchemeLunarTextPaint : mOtherMonthLunarTextPaint);
        } else {
            canvas.drawText(calendar.getLunar(), cx, lunarBaseline, calendar.isCurrentDay() ? mCurDayLunarTextPaint :
                    calendar.isCurrentMonth() ? mCurMonthLunarTextPaint : mOtherMonthLunarTextPaint);
        }
    }
}
