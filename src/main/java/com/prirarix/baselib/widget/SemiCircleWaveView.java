package com.prirarix.baselib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.prirarix.baselib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Half-circle waves rising from the middle of the bottom edge, drawn while {@link #waving} is set,
 * as the sign that the microphone is recording.
 */
public class SemiCircleWaveView extends View {

    //每帧波纹扩大的距离
    private int spreadDistance = 8;
    //上一个波纹扩大到这个半径时发出新的波纹
    private int waveInterval = 120;
    /**
     * About 30 frames a second.
     */
    private int frameDelay = 33;

    /**
     * Setting it true does not redraw by itself; call invalidate to start. Once it is false,
     * drawing stops and no next frame is posted.
     */
    public boolean waving;
    private Paint wavePaint;
    //每个波纹目前的半径
    public List<Integer> radii = new ArrayList<>();
    //每个波纹目前的透明度
    public List<Integer> alphas = new ArrayList<>();

    public SemiCircleWaveView(Context context) {
        this(context, null);
    }

    public SemiCircleWaveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
        wavePaint.setColor(ContextCompat.getColor(context, R.color.app_theme_color));
        radii.add(0);
        alphas.add(255);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!waving) {
            return;
        }
        float centerX = getWidth() / 2;
        float centerY = getHeight();
        // At least 1, so the alpha division cannot divide by zero before layout.
        int maxRadius = Math.max(getWidth() / 2, 1);
        for (int i = 0; i < radii.size(); i++) {
            int radius = radii.get(i);
            int alpha = alphas.get(i);
            wavePaint.setAlpha(alpha);
            // The circle is centred on the bottom edge, so only its upper half shows.
            canvas.drawCircle(centerX, centerY, radius, wavePaint);
            radii.set(i, radius + spreadDistance);
            // Fades linearly to 0 at half the width. With a width of 400 and a radius of 104,
            // alpha is 255 - 26520/200 = 123.
            alphas.set(i, Math.max(0, 255 - 255 * (radius + spreadDistance) / maxRadius));
        }
        // With steps of 8, a new wave starts every 16 frames, since 128 > 120.
        if (radii.get(radii.size() - 1) > waveInterval) {
            radii.add(0);
            alphas.add(255);
        }
        // A wave that has faded out at the full width is dropped.
        if (alphas.get(0) == 0 && radii.size() > 1) {
            radii.remove(0);
            alphas.remove(0);
        }
        postInvalidateDelayed(frameDelay);
    }
}
