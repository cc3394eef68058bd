/*
 * Draws a square focus frame for video recording: a yellow stroked square one third of the screen
 * width wide, with a short tick pointing inward from the middle of each side. The view always
 * measures itself to that square, whatever the parent's measure specs.
 */
package com.prirarix.whistle.module.videorecord.recordlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.prirarix.whistle.common.utils.DisplayUtils;

/**
 * 对焦框
 */
public class FocusView extends View {

    private Paint paint;
    private int centerX;
    private int centerY;
    private int focusSize;
    private int halfSize;


    public FocusView(Context context) {
        this(context, null);
    }

    public FocusView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The size is read once at construction, so a later change in screen width does not resize
        // the frame.
        focusSize = DisplayUtils.getScreenWidth(context) / 3;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(0xffffd06d);
        paint.setStrokeWidth(7f);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        centerX = (int) (focusSize / 2.);
        centerY = (int) (focusSize / 2.);
        // Example: a 1080 px wide screen gives focusSize 360, a center of 180 and halfSize 178, so
        // the square runs from 2 to 358 and keeps most of the 7 px stroke inside the view.
        halfSize  = (int)(focusSize / 2.) - 2;

        setMeasuredDimension(focusSize, focusSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        canvas.drawRect(centerX - halfSize, centerY - halfSize, centerX + halfSize, centerY + halfSize, paint);
        // Each tick runs from 2 px inside an edge to focusSize/10 from that edge, from 2 to 36 px
        // on a 360 px view.
        canvas.drawLine(2, getHeight()/ 2, focusSize / 10, getHeight() / 2, paint);
        canvas.drawLine(getWidth() - 2, getHeight()/ 2, getWidth() - focusSize / 10, getHeight() / 2, paint);
        canvas.drawLine(getWidth() / 2, 2, getWidth() / 2, focusSize / 10, paint);
        canvas.drawLine(getWidth() / 2, getHeight() - 2, getWidth() / 2, getHeight() - focusSize / 10, paint);
    }
}
