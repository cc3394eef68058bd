/*
 * Draws the code as four outlined boxes side by side across the view's width, separated by gaps a
 * quarter of its height, with each typed character centred in its box. While focused, the box
 * where the next character goes is outlined in the text colour and the rest in light grey. onDraw
 * never calls super, so the normal EditText text is not drawn; the cursor is hidden and the
 * background cleared as well.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Input for a short code, drawn as one box per character (4 boxes); it takes no more characters
 * than it has boxes.
 */
public class PinView extends EditText {

    private static final int PIN_COUNT = 4;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This caps the text at four characters, so text.length() never exceeds the number of
        // boxes drawn.
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(PIN_COUNT) });
        setCursorVisible(false);
        setBackgroundColor(Color.TRANSPARENT);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(2);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float gap = getHeight() / 4f;
        // Example: width 400 and height 80 give a gap of 20 and a box width of (400 - 60) / 4 =
        // 85.
        float boxWidth = (getWidth() - gap * (PIN_COUNT - 1)) / PIN_COUNT;
        CharSequence text = getText();
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextSize(getTextSize());
        // Ascent is negative, so this places the middle of the glyphs at half the view's height.
        float baseline = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2;
        for (int i = 0; i < PIN_COUNT; i++) {
            float left = i * (boxWidth + gap);
            // Once all four boxes are filled no index matches the length, so no box is
            // highlighted.
            boxPaint.setColor(i == text.length() && isFocused() ? getCurrentTextColor() : Color.LTGRAY);
            // Inset by 1 pixel so the 2-pixel stroke stays inside the view.
            canvas.drawRect(left + 1, 1, left + boxWidth - 1, getHeight() - 1, boxPaint);
            if (i < text.length()) {
                canvas.drawText(text, i, i + 1, left + boxWidth / 2, baseline, textPaint);
            }
        }
    }
}
