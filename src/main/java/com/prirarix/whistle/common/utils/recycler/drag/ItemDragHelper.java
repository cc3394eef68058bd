package com.prirarix.whistle.common.utils.recycler.drag;

import android.support.v7.widget.helper.ItemTouchHelper;

import com.prirarix.whistle.common.utils.recycler.ItemDragCallback;

/**
 * Reorders the rows of one recycler view by dragging, following the rules of its callback.
 */
public class ItemDragHelper extends ItemTouchHelper {
    public final ItemDragCallback callback;

    public ItemDragHelper(ItemDragCallback.OnItemMoveListener listener) {
        this(new ItemDragCallback(listener));
    }

    /**
     * Private, so the callback field is always the one the helper runs. Callers change
     * longPressDragEnabled through it.
     */
    private ItemDragHelper(ItemDragCallback callback) {
        super(callback);
        this.callback = callback;
    }
}
