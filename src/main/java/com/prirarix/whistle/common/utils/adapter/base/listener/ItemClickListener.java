package com.prirarix.whistle.common.utils.adapter.base.listener;

import android.support.v7.widget.RecyclerView;

/**
 * Told of taps and long presses on the rows of a recycler adapter.
 */
public interface ItemClickListener {
    /**
     * position is the adapter position at tap time, or -1 once the row is gone.
     */
    void onItemClick(int position);

    /**
     * Return true to consume the long press.
     */
    boolean onItemLongClick(RecyclerView.ViewHolder holder, int position);
}
