package com.prirarix.whistle.module.appcenter.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Told of a drag run by ItemDragHelper: each move of the floating copy, and the drop with the list
 * and position the item reached.
 */
public class DragCallback {

    /**
     * Both methods do nothing by default, so subclasses override only the events they need.
     */
    public void onDragItem(View floatView, MotionEvent ev) {
    }

    public void onDragFinish(RecyclerView view, int itemPos, MotionEvent ev) {
    }
}
