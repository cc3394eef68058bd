package com.prirarix.whistle.module.appcenter.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Finds the view under a point on the screen. A recycler view counts as one view, so a drag can
 * tell which list it is over.
 */
public final class ViewLocator {

    /**
     * rawX and rawY are screen coordinates. Returns null when the point is off the view.
     */
    public static View findViewUnder(View root, float rawX, float rawY) {
        // Invisible and gone views are skipped, along with all their children.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        int[] location = new int[2];
        root.getLocationOnScreen(location);
        // Right and bottom edges are exclusive, so a point on a shared edge belongs to one view
        // only.
        if (rawX < location[0] || rawX >= location[0] + root.getWidth()
                || rawY < location[1] || rawY >= location[1] + root.getHeight()) {
            return null;
        }
        // A recycler view is not searched into, so a point over a list returns the list itself.
        if (root instanceof ViewGroup && !(root instanceof RecyclerView)) {
            ViewGroup group = (ViewGroup) root;
            // Later children are drawn on top, so they are asked first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findViewUnder(group.getChildAt(i), rawX, rawY);
                if (found != null) {
                    return found;
                }
            }
        }
        // A group with no visible child under the point returns itself.
        return root;
    }
}
