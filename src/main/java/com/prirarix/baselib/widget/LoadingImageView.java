/*
 * Image that runs an endless full turn about its own centre, one turn per second at constant
 * speed, whenever it is visible. The rotation starts on attach or when the view is made visible,
 * and is cleared when it is hidden or detached.
 */
package com.prirarix.baselib.widget;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * An image that keeps turning while it is shown, as a small busy sign.
 */
public class LoadingImageView extends ImageView {

    public LoadingImageView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) {
            startTurning();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Each call with VISIBLE starts a fresh rotation, replacing any running one.
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            startTurning();
        } else {
            clearAnimation();
        }
    }

    private void startTurning() {
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        startAnimation(rotation);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing here stops the rotation while the view is off the window; onAttachedToWindow
        // starts it again if the view is still visible.
        clearAnimation();
        super.onDetachedFromWindow();
    }
}
