package com.prirarix.baselib.widget.timeselector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.prirarix.baselib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel picker: shows a list of strings around the selected one, scrolls with a vertical drag
 * and reports the item it settles on.
 */
public class PickerView extends View {

    /**
     * Rows drawn, the selected one in the middle.
     */
    private static final int VISIBLE_ROWS = 5;

    /**
     * Text size of the selected row in px; the other rows shrink with their distance from it.
     */
    public float textSize;
    /**
     * This is kept in 0..size-1 by setSelected. With empty data it is 0, though no row exists.
     */
    public int currentSelected;
    public OnItemSelectedListener onSelectListener;
    /**
     * Values that go with the rows, index for index, for rows whose label does not carry them.
     */
    public List<String> dateValues;

    private List<String> data = new ArrayList<>();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int textColor;
    private int selectedTextColor;
    private float lastY;
    /**
     * Distance the rows are dragged from their resting place, less than one row either way.
     */
    private float moveOffset;

    public interface OnItemSelectedListener {
        void onItemSelected(String item);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = getResources().getDimension(R.dimen.picker_view_text_size);
        textColor = ContextCompat.getColor(context, R.color.picker_view_text_color);
        selectedTextColor = ContextCompat.getColor(context, R.color.picker_view_selected_text_color);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<String> data) {
        this.data = data;
        // This reapplies the clamp for the new list: selected 30 with a 12-item list becomes 11.
        setSelected(currentSelected);
        requestLayout();
    }

    /**
     * Selects a row without reporting it; an index out of range selects the nearest end.
     */
    public void setSelected(int index) {
        currentSelected = Math.max(0, Math.min(index, data.size() - 1));
        moveOffset = 0;
        invalidate();
    }

    public void setSelected(String item) {
        int index = data.indexOf(item);
        if (index >= 0) {
            setSelected(index);
        }
    }

    private float getRowHeight() {
        // Text size 40px gives 80px rows and a 400px-tall view.
        return textSize * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(textSize);
        float textWidth = 0;
        for (String item : data) {
            textWidth = Math.max(textWidth, paint.measureText(item));
        }
        // The width is the widest label plus one text size of padding. resolveSize lets the
        // parent's spec limit both sizes.
        setMeasuredDimension(resolveSize((int) (textWidth + textSize * 2), widthMeasureSpec),
                resolveSize((int) (getRowHeight() * VISIBLE_ROWS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowHeight = getRowHeight();
        float centerY = getHeight() / 2f + moveOffset;
        for (int i = 0; i < data.size(); i++) {
            float y = centerY + (i - currentSelected) * rowHeight;
            // The scale falls linearly from 1 in the middle to 0 three rows away (VISIBLE_ROWS / 2
            // + 1 = 3 by integer division): rows 1 and 2 away get 2/3 and 1/3, and farther rows
            // are skipped.
            float scale = 1 - Math.abs(y - getHeight() / 2f) / (rowHeight * (VISIBLE_ROWS / 2 + 1));
            if (scale <= 0) {
                continue;
            }
            // The size runs from 60% of textSize at the edge to 100% in the middle.
            paint.setTextSize(textSize * (0.6f + 0.4f * scale));
            paint.setColor(i == currentSelected ? selectedTextColor : textColor);
            // setColor also sets alpha, so setAlpha must come after it.
            paint.setAlpha((int) (255 * scale));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Ascent is negative and descent positive, so this baseline centres the glyphs on y.
            canvas.drawText(data.get(i), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for the down also means the rest of the gesture is not delivered.
        if (data.isEmpty()) {
            return false;
        }
        float rowHeight = getRowHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A scrolling parent must not take over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                moveOffset += event.getY() - lastY;
                lastY = event.getY();
                // Dragging down past half a row brings the row above into the middle, and up the
                // row below; at the ends the rows stop within half a row.
                while (moveOffset > rowHeight / 2 && currentSelected > 0) {
                    currentSelected--;
                    moveOffset -= rowHeight;
                }
                while (moveOffset < -rowHeight / 2 && currentSelected < data.size() - 1) {
                    currentSelected++;
                    moveOffset += rowHeight;
                }
                // At an end the rows stop half a row out: with 80px rows at the first item, a
                // 100px pull down stays at 40.
                moveOffset = Math.max(-rowHeight / 2, Math.min(moveOffset, rowHeight / 2));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The rows snap back without animation. A selection is reported on every up or
                // cancel, even if unchanged.
                moveOffset = 0;
                invalidate();
                if (onSelectListener != null) {
                    onSelectListener.onItemSelected(data.get(currentSelected));
                }
                break;
            default:
                break;
        }
        return true;
    }
}
