/*
 * A CompoundButton that draws a track drawable at its right edge, with a thumb drawable sliding
 * across it and the on or off text as the thumb's label. thumbPosition is the thumb's offset in
 * pixels, from 0 to getMaxThumbTravel. onLayout fixes the track rectangle that both hit testing in
 * onTouchEvent and onDraw use. A press on the thumb becomes a drag once the finger passes the
 * touch slop, and the release picks the new state from the fling direction or from the half the
 * thumb sits in. setCheckedWithAnimation steps the thumb on a worker thread and applies setChecked
 * on the main thread at the end, while animGeneration lets a newer animation or drag stop an older
 * one.
 */
package com.prirarix.baselib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.prirarix.baselib.R;
import com.prirarix.baselib.util.FileLogger;

/**
 * 继承于CompoundButton的自定义开关，支持拖动滑块切换状态.
 */
public class PortedSwitch extends CompoundButton {
    // 拖动最小距离
    private final int touchSlop;
    // 滑动速度
    private final int minFlingVelocity;

    /**
     * Receives every touch event; its x velocity, in pixels per second, decides whether the end of
     * a drag was a fling.
     */
    private final VelocityTracker velocityTracker = VelocityTracker.obtain();

    /**
     * Moves from IDLE to DOWN when a press lands on the thumb, from DOWN to DRAGGING once the
     * finger passes touchSlop, and back to IDLE on up or cancel.
     */
    private int touchMode;
    // 拖到变化状态
    private static final int TOUCH_MODE_IDLE = 0;

    private static final int TOUCH_MODE_DOWN = 1;

    private static final int TOUCH_MODE_DRAGGING = 2;
    // 滑块当前位置
    private volatile float thumbPosition;
    // 当前滑块动画的序号，新动画或拖动开始时递增，旧动画线程随之退出
    private volatile int animGeneration;
    // 可否允许拖动
    private boolean dragEnabled = true;
    /**
     * The press point; during a drag downX is moved to the last x that moved the thumb, so each
     * move applies only the new delta.
     */
    private float downX;
    private float downY;

    /**
     * Package-private so a containing view can assign it directly; it is invoked through handler,
     * so it runs on the main thread.
     */
    PositionListener listener;

    /**
     * Scratch rectangle filled by getPadding of whichever drawable was asked last, so its values
     * hold only until the next getPadding call.
     */
    private final Rect paddingRect = new Rect();

    // customized Paint for handle Text
    private final TextPaint textPaint;

    /**
     * Labels drawn centred on the thumb; onLayout and offLayout are built from them.
     */
    private CharSequence textOn;
    private CharSequence textOff;

    /**
     * Created on the first onMeasure and reused for every later measure and draw.
     */
    private Layout onLayout;
    private Layout offLayout;

    // 模拟ui thread
    private Handler handler = new Handler(Looper.getMainLooper());
    // 滑块图片
    private final Drawable thumbDrawable;
    // 滑块背景
    private final Drawable trackDrawable;
    // 滑块内容区域提高

    private final int thumbPadding;
    // 开关最小宽度(控制开关宽度)
    private final int minThumbWidth;

    // 圆形滑块开关高度
    private int switchHeight;
    // 圆形滑块开关总宽度
    private int switchWidth;
    // 文本和控件之间的最小间隔
    private final int textPadding;
    // 圆形滑块宽度
    private int thumbWidth;
    // 开关绘制区域
    private int thumbLeft;
    /**
     * thumbLeft to thumbBottom hold the whole track rectangle set in onLayout, not the moving
     * thumb; the thumb is placed from thumbLeft plus thumbPosition.
     */
    private int thumbTop;
    private int thumbRight;
    private int thumbBottom;
    // 状态选择器
    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };

    public PortedSwitch(Context context) {
        this(context, null);
    }

    public PortedSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.portedSwitchStyle);
    }

    /**
     * Reads the drawables, labels and sizes from the Switch styleable, applies the optional
     * switchTextStyle appearance to textPaint, then reads the touch thresholds.
     */
    @SuppressWarnings("all")
    public PortedSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.density = getResources().getDisplayMetrics().density;

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.Switch,
                defStyleAttr,
                0);

        thumbDrawable = a.getDrawable(R.styleable.Switch_thumb);
        FileLogger.debug("mq", "mThumbDrawable   height:" + thumbDrawable.getIntrinsicHeight());
        trackDrawable = a.getDrawable(R.styleable.Switch_trackDrawable);

        textOn = a.getText(R.styleable.Switch_textOn);
        textOff = a.getText(R.styleable.Switch_textOff);

        thumbPadding = a.getDimensionPixelSize(R.styleable.Switch_thumbPadding, 0);
        minThumbWidth = a.getDimensionPixelSize(R.styleable.Switch_switchBtnMinWidth, 0);
        switchHeight = a.getDimensionPixelSize(R.styleable.Switch_switchHeight, 0);
        textPadding = a.getDimensionPixelSize(R.styleable.Switch_switchMinPadding, 0);

        // A value of 0 means no text appearance was given; textColors then stays null and onDraw
        // leaves the colour of textPaint alone.
        final int textStyle = a.getResourceId(R.styleable.Switch_switchTextStyle, 0);
        if (textStyle != 0) {
            TypedArray appearance = context.obtainStyledAttributes(
                    textStyle,
                    R.styleable.Android);
            final ColorStateList textColors =
                    appearance.getColorStateList(R.styleable.Android_android_textColor);
            if (textColors != null) {
                this.textColors = textColors;
            } else {
                // If no color set, use the simple ColorStateList from Switch,
                // this will create a single color full alpha
                this.textColors = getTextColors();
            }

            final int textSize =
                    appearance.getDimensionPixelSize(R.styleable.Android_android_textSize, 0);
            // A textSize of 0 means the appearance sets none; a relayout is requested only when
            // the size actually changes.
            if (textSize != 0 && textSize != textPaint.getTextSize()) {
                textPaint.setTextSize(textSize);
                requestLayout();
            }
            Typeface tf = null;
            final int typefaceIndex =
                    appearance.getInt(R.styleable.Android_android_typeface, -1);
            // Maps the android:typeface enum values 1, 2 and 3 to the sans, serif and monospace
            // families; any other value leaves tf null, which is the default typeface.
            switch (typefaceIndex) {
                case 1:
                    tf = Typeface.SANS_SERIF;
                    break;

                case 2:
                    tf = Typeface.SERIF;
                    break;

                case 3:
                    tf = Typeface.MONOSPACE;
                    break;
            }
            final int styleIndex =
                    appearance.getInt(R.styleable.Android_android_textStyle, -1);
            if (styleIndex > 0) {
                if (tf == null) {
                    tf = Typeface.defaultFromStyle(styleIndex);
                } else {
                    tf = Typeface.create(tf, styleIndex);
                }

                applyTypeface(tf);

                // now compute what (if any) algorithmic styling is needed
                final int typefaceStyle = tf != null ? tf.getStyle() : 0;
                // need holds the style bits the chosen typeface cannot draw itself; styleIndex 3
                // (bold italic) with a typeface of style 1 (bold) gives need 2, so only the -0.25
                // skew is faked.
                final int need = styleIndex & ~typefaceStyle;
                textPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
                textPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
            } else {
                // No style was requested, so any faked bold or skew is cleared.
                textPaint.setFakeBoldText(false);
                textPaint.setTextSkewX(0);
                applyTypeface(tf);
            }
            appearance.recycle();
        }
        a.recycle();

        final ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();

        // Refresh display with current params
        refreshDrawableState();
        // Puts thumbPosition at the end that matches the initial checked state; the sizes are
        // still 0 here, and onLayout recomputes the position once they are known.
        setChecked(isChecked());
    }

    /**
     * Label colours by drawable state; set whenever a switchTextStyle is given, otherwise null.
     */
    private ColorStateList textColors;

    /**
     * Only a typeface that differs from the current one triggers a relayout and a redraw.
     */
    private void applyTypeface(Typeface tf) {
        if (textPaint.getTypeface() != tf) {
            textPaint.setTypeface(tf);

            requestLayout();
            invalidate();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (onLayout == null) {
            onLayout = makeLayout(textOn);
        }
        if (offLayout == null) {
            offLayout = makeLayout(textOff);
        }

        trackDrawable.getPadding(paddingRect);
        final int maxTextWidth = Math.max(onLayout.getWidth(), offLayout.getWidth());

        // The switchBtnMinWidth attribute serves as the full switch width here, and switchHeight
        // as the full height.
        final int switchWidth = minThumbWidth;
        final int switchHeight = this.switchHeight;

        // The thumb fits the wider label plus thumbPadding on each side; for labels 30 px and 24
        // px wide with thumbPadding 8, the result is 30 + 16 = 46.
        thumbWidth = maxTextWidth + thumbPadding * 2;

        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                widthSize = Math.min(widthSize, switchWidth);
                break;

            case MeasureSpec.EXACTLY:
                // Just use what we were given
                break;
        }

        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                heightSize = Math.min(heightSize, switchHeight);
                break;

            case MeasureSpec.EXACTLY:
                // Just use what we were given
                break;
        }

        // Stored before super.onMeasure, because TextView measuring reads getCompoundPaddingRight,
        // which adds switchWidth.
        this.switchWidth = switchWidth;
        this.switchHeight = switchHeight;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Raises the height to at least switchHeight; text measured at 40 px with switchHeight 60
        // gives 60.
        final int measuredHeight = getMeasuredHeight();
        if (measuredHeight < switchHeight) {
            setMeasuredDimension(getMeasuredWidth(), switchHeight);
        }
    }

    /**
     * A single-line layout as wide as the text's desired width, rounded up so the text does not
     * wrap.
     */
    private Layout makeLayout(CharSequence text) {
        return new StaticLayout(text, textPaint,
                (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)),
                Layout.Alignment.ALIGN_NORMAL, 1.f, 0, true);
    }

    @SuppressLint({
        "ClickableViewAccessibility", "Recycle"
    })
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Each event goes to the tracker first, so the velocity read at release covers the whole
        // gesture.
        velocityTracker.addMovement(ev);
        final int action = ev.getAction();
        FileLogger.debug("mq", "onTouchEvent   action:" + action);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                if (isEnabled()) {
                    // The hit box is the thumb span widened by touchSlop above, below and to the
                    // left; its left edge is the track left plus the rounded thumbPosition, and
                    // its width is thumbWidth plus the thumb drawable's horizontal padding.
                    thumbDrawable.getPadding(paddingRect);
                    final int thumbTop = this.thumbTop - touchSlop;
                    final int thumbLeft = this.thumbLeft
                            + (int) (thumbPosition + 0.5f) - touchSlop;
                    final int thumbRight = thumbLeft + thumbWidth
                            + paddingRect.left + paddingRect.right + touchSlop;
                    final int thumbBottom = this.thumbBottom + touchSlop;
                    final boolean hitThumb = x > thumbLeft && x < thumbRight && y > thumbTop
                            && y < thumbBottom;
                    if (hitThumb) {
                        FileLogger.debug("Switch", "hitThumb,   set touchmode to TOUCH_MODE_DOWN, dragable:" + dragEnabled);
                        touchMode = TOUCH_MODE_DOWN;
                        downX = x;
                        downY = y;
                        // With dragging turned off, the press is not claimed here and falls
                        // through to the superclass.
                        if (dragEnabled) {
                            return true;
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                switch (touchMode) {
                    case TOUCH_MODE_IDLE:
                        FileLogger.debug("Switch", "touchmode is TOUCH_MODE_IDLE,   so ignore this move event!");
                        return super.onTouchEvent(ev);
                    case TOUCH_MODE_DOWN: {
                        final float x = ev.getX();
                        final float y = ev.getY();
                        // Only movement beyond touchSlop on either axis starts a drag; smaller
                        // moves go to the superclass.
                        if ((Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)
                                && dragEnabled) {
                            FileLogger.debug("Switch", "set touchmode TOUCH_MODE_DRAGGING");
                            touchMode = TOUCH_MODE_DRAGGING;
                            // Bumping the generation makes any running animation thread stop at
                            // its next check, so it stops moving the thumb under the finger.
                            animGeneration++;
                            // Keeps a scrolling parent from taking over the rest of the gesture.
                            getParent().requestDisallowInterceptTouchEvent(true);
                            downX = x;
                            downY = y;
                            return true;
                        }
                        return super.onTouchEvent(ev);
                    }

                    case TOUCH_MODE_DRAGGING: {
                        final float x = ev.getX();
                        FileLogger.debug("Switch", "touchmode is TOUCH_MODE_DRAGGING, so to setThumbPosition");
                        FileLogger.debug("Switch", "setThumbPosition  x:" + x);
                        // The new position is the old one plus the x delta, clamped to 0 through
                        // max travel; for thumbPosition 10, downX 100, x 112 and a max of 50, it
                        // is 22. While the thumb is clamped, downX stays unchanged, so finger
                        // travel past an end must be retraced before the thumb moves back.
                        final float newPos = Math.max(0,
                                Math.min(x - downX + thumbPosition, getMaxThumbTravel()));
                        if (newPos != thumbPosition) {
                            downX = x;
                            setThumbPosition(newPos);
                        }
                        return true;
                    }
                    default:
                        return super.onTouchEvent(ev);
                }
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean result;
                if (touchMode == TOUCH_MODE_DRAGGING) {
                    FileLogger.debug("Switch", "stopDrag    enter");
                    touchMode = TOUCH_MODE_IDLE;
                    final boolean commitChange = ev.getAction() == MotionEvent.ACTION_UP
                        && isEnabled();

                    // The superclass gets a copy turned into a cancel, so the end of a drag is not
                    // also handled as a click.
                    final MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();

                    if (commitChange) {
                        // Velocity in pixels per second; beyond the minimum fling speed its sign
                        // picks the state (rightward checks the switch), otherwise the thumb's
                        // half decides.
                        velocityTracker.computeCurrentVelocity(1000);
                        final float xVel = velocityTracker.getXVelocity();

                        boolean newState;

                        final float absXVelocity = Math.abs(xVel);
                        if (absXVelocity > minFlingVelocity) {
                            newState = xVel > 0;
                        } else {
                            newState = isThumbOnPosition();
                        }
                        setCheckedWithAnimation(newState);
                    } else {
                        // Cancelled or disabled: the thumb animates back to the current checked
                        // state.
                        setCheckedWithAnimation(isChecked());
                    }
                    result = true;
                } else {
                    // A press that began on the thumb and ends without a drag counts as a click
                    // when dragging is allowed.
                    if (dragEnabled) {
                        if (touchMode == TOUCH_MODE_DOWN && action == MotionEvent.ACTION_UP) {
                            performClick();
                        }
                    }
                    touchMode = TOUCH_MODE_IDLE;
                    velocityTracker.clear();
                    result = super.onTouchEvent(ev);
                }
                return result;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Stores the offset and redraws through postInvalidate, which also works from the animation
     * thread. The listener gets position divided by max travel on the main thread, so 25 of 50
     * gives 0.5.
     */
    private void setThumbPosition(float position) {
        this.thumbPosition = position;
        postInvalidate();
        if (listener != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onPositionChanged(position / getMaxThumbTravel());
                }
            });
        }
    }

    /**
     * Takes a new generation so that any earlier animation stops. It then sets the state at once
     * if the thumb is already at the target end, or starts a thread that moves the thumb 2 px
     * every 10 ms; from 0 with a travel of 60, that is 30 steps, about 300 ms.
     */
    public final void setCheckedWithAnimation(final boolean checked) {
        FileLogger.debug("Switch", "setCheckedWithAnimation    " + checked);
        final int generation = ++animGeneration;
        // Travel is read once, so the animation aims at the size known when it starts.
        final int maxLength = getMaxThumbTravel();
        if (checked) {
            if (thumbPosition >= maxLength) {
                setChecked(checked);
                return;
            }
        } else {
            if (thumbPosition <= 0) {
                setChecked(checked);
                return;
            }
        }

        // 每10ms移动滑块2px，直到到达目标位置
        new Thread() {

            @Override
            public void run() {
                if (checked) {
                    // The loop ends when the target is reached or when a newer animation or drag
                    // has changed animGeneration.
                    while (generation == animGeneration) {
                        setThumbPosition(Math.min(thumbPosition + 2, maxLength));
                        if (thumbPosition >= maxLength) {
                            // setChecked runs on the main thread, and only if no newer animation
                            // or drag has started; it snaps the position and reports the change.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (generation == animGeneration) {
                                        setChecked(checked);
                                    }
                                }
                            });
                            break;
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    while (generation == animGeneration) {
                        setThumbPosition(Math.max(thumbPosition - 2, 0));
                        if (thumbPosition <= 0) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    setEnabled(true);
                                    if (generation == animGeneration) {
                                        setChecked(checked);
                                    }
                                }
                            });
                            break;
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }.start();
    }

    @Override
    public void setEnabled(boolean enabled) {
        FileLogger.debug("Switch", "setEnabled   :" + enabled);
        super.setEnabled(enabled);

    }

    /**
     * True from the halfway point on; the half uses integer division, so a travel of 45 gives 22.
     */
    private boolean isThumbOnPosition() {
        return thumbPosition >= getMaxThumbTravel() / 2;
    }

    /**
     * CompoundButton's click handling calls toggle, so a click changes nothing by itself; state
     * changes go through setChecked and setCheckedWithAnimation.
     */
    @Override
    public void toggle() {
        // nothing to do
    }

    /**
     * Snaps the thumb to the matching end without animation.
     */
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        thumbPosition = checked ? getMaxThumbTravel() : 0;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // thumbPosition is re-derived from the checked state on every layout pass.
        thumbPosition = isChecked() ? getMaxThumbTravel() : 0;
        // The track sits at the right edge inside the padding and is switchWidth wide.
        final int switchRight = getWidth() - getPaddingRight();
        final int switchLeft = switchRight - switchWidth;

        final int switchBottom;
        final int switchTop;
        switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
            // Any gravity other than top, centre or bottom falls back to top.
            default:
            case Gravity.TOP:
                switchTop = getPaddingTop();
                switchBottom = switchTop + switchHeight;
                break;

            case Gravity.CENTER_VERTICAL:
                // Centred between the paddings; with paddingTop 4, height 100, paddingBottom 4 and
                // switchHeight 40, the top is (4 + 96) / 2 - 20 = 30 and the bottom is 70.
                switchTop = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2
                        - switchHeight / 2;
                switchBottom = switchTop + switchHeight;
                break;

            case Gravity.BOTTOM:
                switchBottom = getHeight() - getPaddingBottom();
                switchTop = switchBottom - switchHeight;
                break;
        }
        thumbLeft = switchLeft;
        thumbTop = switchTop;
        thumbBottom = switchBottom;
        thumbRight = switchRight;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int switchLeft = thumbLeft;
        final int switchTop = thumbTop;
        final int switchRight = thumbRight;
        final int switchBottom = thumbBottom;

        trackDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);
        trackDrawable.draw(canvas);

        // Clips to the track's inner horizontal edges so the thumb stays off the track's side
        // padding; the full height stays drawable.
        canvas.save();
        trackDrawable.getPadding(paddingRect);
        final int switchInnerLeft = switchLeft + paddingRect.left;
        final int switchInnerTop = switchTop + paddingRect.top;
        final int switchInnerRight = switchRight - paddingRect.right;
        final int switchInnerBottom = switchBottom - paddingRect.bottom;
        canvas.clipRect(switchInnerLeft, switchTop, switchInnerRight, switchBottom);

        thumbDrawable.getPadding(paddingRect);
        final int thumbOffset = (int) (thumbPosition + 0.5f);
        // The thumb bounds include its own drawable padding on both sides, so the thumb body spans
        // thumbWidth from the inner left plus the rounded offset.
        final int thumbLeft = switchInnerLeft - paddingRect.left + thumbOffset;
        final int thumbRight = switchInnerLeft + thumbOffset + thumbWidth + paddingRect.right;

        thumbDrawable.setBounds(thumbLeft, switchTop, thumbRight, switchBottom);
        thumbDrawable.draw(canvas);

        // The label colour follows the current drawable state and falls back to the default
        // colour.
        if (textColors != null) {
            textPaint.setColor(textColors.getColorForState(
                    getDrawableState(), textColors.getDefaultColor()));
        }
        textPaint.drawableState = getDrawableState();

        // The label follows the half the thumb is in, not isChecked, so it flips as the thumb
        // crosses the middle during a drag or an animation.
        final Layout switchText = isThumbOnPosition() ? onLayout : offLayout;

        // Centres the label on the thumb horizontally and within the track's inner area
        // vertically.
        canvas.translate((thumbLeft + thumbRight) / 2 - switchText.getWidth() / 2,
                (switchInnerTop + switchInnerBottom) / 2 - switchText.getHeight() / 2);
        switchText.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getCompoundPaddingRight() {
        // Reserves the switch width on the right so the TextView text lays out to its left, and
        // adds textPadding only when there is text.
        int padding = super.getCompoundPaddingRight() + switchWidth;
        if (!TextUtils.isEmpty(getText())) {
            padding += textPadding;
        }
        return padding;
    }

    /**
     * The range of thumbPosition: switch width minus thumb width minus the track's horizontal
     * padding, so 120, 46 and padding 4 on each side give 66. It returns 0 while trackDrawable is
     * unset, as during the superclass constructor.
     */
    private int getMaxThumbTravel() {
        if (trackDrawable == null) {
            return 0;
        }
        trackDrawable.getPadding(paddingRect);

        return switchWidth - thumbWidth - paddingRect.left - paddingRect.right;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one spare slot and merges state_checked into it when checked, so state-list
        // drawables can show their checked look.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        final int[] myDrawableState = getDrawableState();

        // Set the state of the Drawable
        // Drawable may be null when checked state is set from XML, from super
        // constructor
        if (thumbDrawable != null) {
            thumbDrawable.setState(myDrawableState);
        }

        if (trackDrawable != null) {
            trackDrawable.setState(myDrawableState);
        }

        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting both drawables lets their invalidation requests redraw this view.
        return super.verifyDrawable(who) || (who == thumbDrawable)
                || (who == trackDrawable);
    }

    /**
     * Receives the thumb offset as a fraction of the travel: 0 at the off end and 1 at the on end.
     */
    public interface PositionListener {

        void onPositionChanged(double position);

    }
}
