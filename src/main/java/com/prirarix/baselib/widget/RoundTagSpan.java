/*
 * Draws its text as a tag: a rounded rectangle in bgColor, 144 px wide and 54 px tall, vertically
 * centred on the font's ascent-to-descent box, with the text painted over it at 27 px in
 * textColor.
 */
package com.prirarix.baselib.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.style.ReplacementSpan;
import android.util.Log;

/**
 *<p>动态生成标签图片，可以代替一些固定的Tag图片</p>
  */

public final class RoundTagSpan extends ReplacementSpan {
    private int bgColor;
    private final int textColor;
    private int cornerRadius;
    private int width;

    public RoundTagSpan(int bgColor, int textColor) {
        this.bgColor = bgColor;
        this.textColor = textColor;
        this.cornerRadius = 36;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence charSequence, int start, int end, @Nullable Paint.FontMetricsInt fontMetricsInt) {
        //view 的宽度
        width = 144;
        return width;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence charSequence, int start, int end, float left, int top, int baselineY, int bottom, @NonNull Paint paint) {
        int oldColor = paint.getColor();
        paint.setColor(bgColor);
        paint.setAntiAlias(true);

        Log.i("RoundTagSpan", String.valueOf(baselineY));

        // offset trims the ascent-to-descent box to 54 px; for example, ascent -40 and descent 10
        // give offset (50 - 54) / 2 = -2, so the rect runs from baseline-42 to baseline+12.
        float offset = (paint.descent() - paint.ascent() - 54) / 2;

        canvas.drawRoundRect(new RectF(left, baselineY + paint.ascent() + offset, left + width, baselineY + paint.descent() - offset), cornerRadius, cornerRadius, paint);

        paint.setColor(textColor);

        paint.setTextSize(27);
        // cornerRadius / 2 is integer division, giving an 18 px left inset for the text.
        canvas.drawText(charSequence, start, end, left + cornerRadius / 2, baselineY - offset - 5, paint);
    }
}
