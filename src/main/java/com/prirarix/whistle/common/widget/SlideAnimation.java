package com.prirarix.whistle.common.widget;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides a view up out of its place (mode 0) or back down into it (mode 1) by moving its top
 * margin between 0 and minus its height, so the views below follow it.
 */
public class SlideAnimation extends Animation {

    private final View view;
    private final int mode;
    private final ViewGroup.MarginLayoutParams params;
    private final int startMargin;

    public SlideAnimation(View view, int mode) {
        this.view = view;
        this.mode = mode;
        this.params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The margin at construction is where the slide starts, so a slide begun part way carries
        // on from that margin.
        this.startMargin = params.topMargin;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The height is read on every frame, so a view measured after construction still slides by
        // its full height. A height of 120 in mode 0 ends at margin -120; any other mode ends at
        // 0.
        int endMargin = mode == 0 ? -view.getHeight() : 0;
        params.topMargin = (int) (startMargin + (endMargin - startMargin) * interpolatedTime);
        view.setLayoutParams(params);
    }
}
