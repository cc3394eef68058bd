package com.prirarix.whistle.module.appcenter.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Marks the remove panel as animating while it grows or shrinks, and as expanded or not once it
 * is done.
 */
final class RemovePanelAnimatorListener extends AnimatorListenerAdapter {
    final MyAppManageActivity activity;
    final boolean expand;

    RemovePanelAnimatorListener(MyAppManageActivity activity, boolean expand) {
        this.activity = activity;
        this.expand = expand;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Set at start and cleared at end. isExpanded changes only at the end, so during the
        // animation it still holds the old state.
        activity.isAnimating = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A cancelled animation also ends here, so isExpanded takes the target state even if the
        // panel stopped part way.
        activity.isAnimating = false;
        activity.isExpanded = expand;
    }
}
