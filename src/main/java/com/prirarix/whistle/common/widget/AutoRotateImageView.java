/*
 * A 48dp view of two rectangle images that rotates and recolours between a collapsed and an
 * expanded state. startAnim runs a rotation animation and a "color" animation together.
 * ObjectAnimator feeds the strings produced by ColorEvaluator into setColor, which tints both
 * rectangles' GradientDrawables. setState jumps straight to a state without animating.
 */
package com.prirarix.whistle.common.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prirarix.whistle.R;
import com.prirarix.baselib.util.UiUtils;

/**
 * 可旋转背景色，颜色变化的imageView
 *
 */

public class AutoRotateImageView extends RelativeLayout {

    private ImageView verticalRect;
    private ImageView horizentalRect;
    private String color;
    private AnimatorSet animSet;

    public AutoRotateImageView(Context context) {
        this(context, null);
    }

    public AutoRotateImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoRotateImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_auto_rotate, null);
        if (!isInEditMode()) {
            horizentalRect = (ImageView) rootView.findViewById(R.id.horizental_rect);
            verticalRect = (ImageView) rootView.findViewById(R.id.vertical_rect);
            // In edit mode nothing is inflated, so the rectangle fields stay null and setColor or
            // setState cannot be used.
            addView(rootView, new LayoutParams(UiUtils.dpToPx(getContext(), 48f), UiUtils.dpToPx(getContext(), 48f)));
        }
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        // Both drawables must be GradientDrawables. Color.parseColor accepts #RRGGBB or #AARRGGBB
        // and throws IllegalArgumentException otherwise.
        GradientDrawable horiDrawable = (GradientDrawable) horizentalRect.getDrawable();
        horiDrawable.setColor(Color.parseColor(color));
        GradientDrawable verDrawable = (GradientDrawable) verticalRect.getDrawable();
        verDrawable.setColor(Color.parseColor(color));
        invalidate();
    }

    public void startAnim(boolean expand) {
        // Animates from the opposite state's angle, so expanding goes 0 to -45 and collapsing goes
        // -45 to 0.
        ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(this, "rotation", getDegree(!expand), getDegree(expand));
        // A fresh evaluator per animation is needed, because ColorEvaluator keeps the channel
        // values from its previous call.
        ObjectAnimator colorAnim = ObjectAnimator.ofObject(this, "color", new ColorEvaluator(),
                getBackgroundColor(!expand), getBackgroundColor(expand));

        animSet = new AnimatorSet();
        // The overshoot interpolator pushes the fraction above 1 near the end. The rotation
        // overshoots, while interpolateComponent clamps each colour channel at its end value.
        animSet.setInterpolator(new OvershootInterpolator());
        animSet.play(rotationAnim).with(colorAnim);
        animSet.setDuration(500);
        animSet.start();
        // The listener is added after start(); only end and cancel matter here. They clear animSet
        // so stopAnim finds nothing to cancel.
        animSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animSet = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animSet = null;
            }
        });
    }

    public void stopAnim() {
        // Cancelling fires onAnimationCancel, which clears animSet.
        if (animSet != null && animSet.isRunning()) {
            animSet.cancel();
        }
    }

    private int getDegree(boolean expand) {
        return expand ? -45 : 0;
    }

    private String getBackgroundColor(boolean expand) {
        // The strings have 8 hex digits (alpha first); ColorEvaluator reads red, green and blue
        // from the last six digits.
        return expand ? "#ff505050" : "#ff0dac67";
    }

    public void setState(boolean expand) {
        setRotation(getDegree(expand));
        setColor(getBackgroundColor(expand));
    }

    /**
     * Interpolates hex colour strings one channel at a time: red moves until it reaches its end,
     * then green, then blue. All three use one scale, the sum of the three channel distances.
     * Example: start red 10, green 0, end red 0, green 20, sum 30. At fraction 0.2 red is 10-6=4.
     * At 0.4 red clamps to 0. At 0.5 green is 0+(15-10)=5, and at 1.0 green is 20.
     */
    public static final class ColorEvaluator implements TypeEvaluator {
        private int lastRed = -1;
        private int lastGreen = -1;
        private int lastBlue = -1;

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            final String startColor = (String) startValue;
            final String endColor = (String) endValue;

            // Offset of the last six hex digits, so both #RRGGBB and #AARRGGBB parse.
            final int s = startColor.length() - 6;
            final int e = endColor.length() - 6;

            int startRed = Integer.parseInt(startColor.substring(s, s + 2), 16);
            int startGreen = Integer.parseInt(startColor.substring(s + 2, s + 4), 16);
            int startBlue = Integer.parseInt(startColor.substring(s + 4, s + 6), 16);

            int endRed = Integer.parseInt(endColor.substring(e, e + 2), 16);
            int endGreen = Integer.parseInt(endColor.substring(e + 2, e + 4), 16);
            int endBlue = Integer.parseInt(endColor.substring(e + 4, e + 6), 16);

            // The -1 sentinels are replaced by the start channels on the first call only.
            if (lastRed == -1) lastRed = startRed;
            if (lastGreen == -1) lastGreen = startGreen;
            if (lastBlue == -1) lastBlue = startBlue;

            int diffRed = Math.abs(startRed - endRed);
            int diffGreen = Math.abs(startGreen - endGreen);
            int diffBlue = Math.abs(startBlue - endBlue);

            int sum = diffRed + diffGreen + diffBlue;

            // Only one channel changes per call; the others keep their last values.
            if (lastRed != endRed) {
                lastRed = interpolateComponent(startRed, endRed, sum, 0, fraction);
            } else if (lastGreen != endGreen) {
                lastGreen = interpolateComponent(startGreen, endGreen, sum, diffRed, fraction);
            } else if (lastBlue != endBlue) {
                lastBlue = interpolateComponent(startBlue, endBlue, sum, diffRed + diffGreen, fraction);
            }

            // Any alpha digits come from the end colour. With six-digit input, e is 1 and the
            // substring is empty.
            return '#' + endColor.substring(1, e) + toHexPair(lastRed) + toHexPair(lastGreen) + toHexPair(lastBlue);
        }

        /**
         * lastOffset is the summed distance of the earlier channels, so this channel only starts
         * moving once globalRange*fraction passes it. The result is clamped at end on either
         * direction.
         */
        private static int interpolateComponent(int start, int end, int globalRange, int lastOffset, float fraction) {
            if (start > end) {
                int value = (int) (start - ((globalRange * fraction) - lastOffset));
                if (value < end) return end;
                else return value;
            } else {
                int value = (int) (start + ((globalRange * fraction) - lastOffset));
                if (value > end) return end;
                else return value;
            }
        }

        /**
         * Pads single digits, e.g. 5 becomes "05". Values 0 to 255 always give two digits.
         */
        private static String toHexPair(int intValue) {
            String  hexValue = Integer.toHexString(intValue);
            if (hexValue.length() == 1) return '0' + hexValue;
            else return hexValue;
        }
    }


}
