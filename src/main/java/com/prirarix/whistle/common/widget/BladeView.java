/*
 * Splits its height evenly among the letters: onDraw centres each letter in its slot, and
 * onTouchEvent maps the touch's y to the same slot. A letter is reported only when the touched
 * slot changes, so sliding within one slot reports it once. While touched, the bar gets a faint
 * dark background and the current letter is highlighted; any other action, such as lifting or
 * cancelling, clears both.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical bar of index letters beside a list; touching or sliding over a letter reports it to
 * onItemClickListener once per letter.
 */
public class BladeView extends View {

    /**
     * The first default letter, for the search box at the list's top.
     */
    public static final String SEARCH_INDEX = "↑";

    /**
     * Drawing and hit testing both go by this array's length, so a replacement list of any size
     * works without other changes.
     */
    public String[] letters = { SEARCH_INDEX, "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
    public TextColor textColor = TextColor.GRAY;
    public OnItemClickListener onItemClickListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selected = -1;

    public BladeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = (float) getHeight() / letters.length;
        // Text takes 80% of a slot's height but no more than 60% of the view's width, so letters
        // still fit a narrow bar.
        paint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.6f));
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == selected ? Color.parseColor("#3399FF") : textColor.color);
            // Ascent is negative, so adding half of (itemHeight - ascent - descent) puts the
            // middle of the glyph at the middle of the slot.
            float baseline = itemHeight * i + (itemHeight - paint.ascent() - paint.descent()) / 2;
            canvas.drawText(letters[i], getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For example, a height of 560 with 28 letters gives 20 px slots, and y 45 gives index 2,
        // letter B; an index past either end is ignored below.
        int index = (int) (event.getY() / getHeight() * letters.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // 0x20000000 is black at about 12% alpha.
                setBackgroundColor(0x20000000);
                if (index != selected && index >= 0 && index < letters.length) {
                    selected = index;
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(letters[index]);
                    }
                    invalidate();
                }
                // Returning true on ACTION_DOWN keeps the following move and up events coming to
                // this view.
                return true;
            default:
                setBackgroundColor(Color.TRANSPARENT);
                // -1 means no slot is selected, so the next touch reports a letter again even if
                // it is the same one.
                selected = -1;
                invalidate();
                return true;
        }
    }

    /**
     * Colour of the letters that are not touched.
     */
    public enum TextColor {
        GRAY(Color.GRAY), BLACK(Color.BLACK);

        final int color;

        TextColor(int color) {
            this.color = color;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(String letter);
    }
}
