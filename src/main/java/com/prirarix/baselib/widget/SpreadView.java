/*
 * Draws a filled centre circle with rings that grow outward and fade, one frame per onDraw.
 * circleRadii and circleAlphas are index-aligned, oldest first: entry i holds ring i's spread
 * beyond the centre radius and its alpha. Each draw paints every ring and advances it, adds a new
 * ring once the newest has spread past maxRadius, and drops the oldest at eight rings. Frames
 * continue only while animating is true, because each draw then schedules the next.
 */
package com.prirarix.baselib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.prirarix.baselib.R;
import com.prirarix.baselib.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class SpreadView extends View {

    //中心圆半径
    private int radius = 100;
    //波纹向外发散的距离
    private int spreadDistance = 5;
    //波纹最大宽度(不是半径)
    private int maxRadius = 80;
    //每帧动画之间的间隔，控制动画速度
    private int frameDelay = 33;
    //中心点
    private float centerX;
    private float centerY;

    /**
     * Read only in onDraw; setting it to true starts nothing until something else causes a draw.
     */
    public boolean animating;
    //绘制圆的画笔
    private Paint centerPaint;
    private Paint spreadPaint;
    //每个  波纹 目前   扩散的半径
    public List<Integer> circleRadii = new ArrayList<>();
    //每个  波纹 目前   具有的透明度
    public List<Integer> circleAlphas = new ArrayList<>();

    public SpreadView(Context context) {
        this(context, null, 0);
    }

    public SpreadView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpreadView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // radius is converted through UiUtils.dpToPx, while maxRadius and spreadDistance are used
        // as read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SpreadView, defStyleAttr, 0);
        radius = typedArray.getInt(R.styleable.SpreadView_spread_radius, radius);
        radius = UiUtils.dpToPx(context, radius);
        maxRadius = typedArray.getInt(R.styleable.SpreadView_spread_max_radius, maxRadius);
        int centerColor = typedArray.getColor(R.styleable.SpreadView_spread_center_color, ContextCompat.getColor(context, R.color.colorAccent));
        int spreadColor = typedArray.getColor(R.styleable.SpreadView_spread_spread_color, ContextCompat.getColor(context, R.color.colorAccent));
        // spreadDistance is both the growth per frame and the alpha drop per frame.
        spreadDistance = typedArray.getInt(R.styleable.SpreadView_spread_distance, spreadDistance);
        typedArray.recycle();
        //初始化中心圆
        centerPaint = new Paint();
        centerPaint.setColor(centerColor);
        centerPaint.setAntiAlias(true);
        //初始化循环管理
        circleAlphas.add(255);
        // Starting with one ring keeps the lists non-empty, which onDraw relies on when it reads
        // the last entry; removal only happens at eight entries, which leaves seven.
        circleRadii.add(0);
        //初始化波纹画笔
        spreadPaint = new Paint();
        spreadPaint.setAntiAlias(true);
        spreadPaint.setAlpha(255);
        spreadPaint.setColor(spreadColor);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //确定中心点
        centerX = w / 2;
        // Integer division happens before storing, so a width of 201 gives a centre x of 100.
        centerY = h / 2;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //绘制水波纹
        for (int i = 0; i < circleRadii.size(); i++) {
            //取出每个水波纹当前的透明度
            int max = circleAlphas.get(i);
            //为画笔设置对应的透明度
            spreadPaint.setAlpha(max);
            //取出每个水波纹当前扩散的半径
            int maxRadius = circleRadii.get(i);
            //绘制在中心圆外侧，所以加上中心圆半径
            canvas.drawCircle(centerX, centerY, radius + maxRadius, spreadPaint);
            //绘制过后，就是每个水波纹增大一点，透明度降低一点
            if (max > 0) {
                // The local maxRadius here is this ring's spread, not the field; a ring stops
                // changing once its spread reaches 300.
                if (maxRadius < 300) {
                    // Alpha falls by spreadDistance but never below 1; with a distance of 5 it
                    // goes 255, 250, and so on down to 5, then stays at 1.
                    max = max - spreadDistance > 0 ? max - spreadDistance : 1;
                    circleAlphas.set(i, max);
                    circleRadii.set(i, spreadDistance + maxRadius);
                }
            }
        }
        //管理水波纹的扩大和透明度的改变
        //如果最后一个水波纹(最后一个水波纹最大的水波纹)的半径超出最大的高度，就添加循环集合
        int last = circleRadii.get(circleRadii.size() - 1);
        // With spreadDistance 5 and maxRadius 80, a new ring starts once the newest reaches 85,
        // which is every 17 frames.
        if (last > maxRadius) {
            circleRadii.add(0);
            circleAlphas.add(255);
        }
        //如果达到8个水波纹了，删除最外侧的水波纹
        if (circleRadii.size() >= 8) {
            // At eight rings, the oldest and outermost one is removed.
            circleAlphas.remove(0);
            circleRadii.remove(0);
        }
        //绘制在外面
        canvas.drawCircle(centerX, centerY, radius, centerPaint);

        // While animating stays true, the next frame is scheduled frameDelay (33) ms later.
        if (animating) {
            postInvalidateDelayed(frameDelay);
        }
    }

}
