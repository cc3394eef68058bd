/*
 * Drives the remove panel's height from a value animator, one frame at a time.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.animation.ValueAnimator;

/**
 * Sets the remove panel to each height of its animation.
 */
final class RemovePanelUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final MyAppManageActivity activity;

    RemovePanelUpdateListener(MyAppManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animated value is cast to Integer, so the animator must produce int values.
        activity.removePanel.getLayoutParams().height = (Integer) animation.getAnimatedValue();
        // Changing the layout params alone does not resize the view. A new layout pass applies the
        // height.
        activity.removePanel.requestLayout();
    }
}
