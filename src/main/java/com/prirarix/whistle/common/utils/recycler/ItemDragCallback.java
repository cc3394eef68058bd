package com.prirarix.whistle.common.utils.recycler;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;

/**
 * Drag rules of ItemDragHelper: only rows whose holder canMove are dragged (up and down, and
 * sideways in a grid), and every move is handed to the OnItemMoveListener. Swiping is off.
 */
public class ItemDragCallback extends ItemTouchHelper.Callback {

    /**
     * Moves the item at from to target; returns whether it was moved.
     */
    public interface OnItemMoveListener {
        boolean onItemMove(int from, int target);
    }

    /**
     * When false, a drag starts only when startDrag is called on the helper.
     */
    public boolean longPressDragEnabled;
    private final OnItemMoveListener listener;

    public ItemDragCallback(OnItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Any holder that is not an ItemViewHolder, or one whose canMove is false, gets no flags
        // and cannot be dragged.
        if (!(viewHolder instanceof ItemViewHolder) || !((ItemViewHolder) viewHolder).canMove) {
            return 0;
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        }
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // The result tells ItemTouchHelper whether the move happened. The listener has to reorder
        // the data and notify the adapter itself.
        return listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    /**
     * Never called, since swiping is off.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }
}
