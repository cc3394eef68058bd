package com.prirarix.whistle.common.utils.adapter;

import android.support.v4.util.SparseArrayCompat;

/**
 * The row kinds of a multi-type adapter: each delegate tells which items it takes, inflates its
 * own layout and binds it. The view type of a row is the index of its delegate.
 */
public final class ItemViewDelegates<T> {

    /**
     * One kind of row.
     */
    public interface ItemViewDelegate<T> {
        int getLayoutId();

        boolean isForItem(T item);

        void bindItem(ItemViewHolder holder, T item, int position);
    }

    private final SparseArrayCompat<ItemViewDelegate<T>> delegates = new SparseArrayCompat<ItemViewDelegate<T>>();

    /**
     * Keys run 0, 1, 2 in the order delegates are added, so a delegate's view type is its index.
     * Nothing here removes delegates, so the keys stay dense.
     */
    public void add(ItemViewDelegate<T> delegate) {
        delegates.put(delegates.size(), delegate);
    }

    /**
     * The first delegate that takes the item wins, so narrower delegates have to be added before
     * broader ones. An item that no delegate takes throws.
     */
    public int getItemViewType(T item) {
        for (int i = 0; i < delegates.size(); i++) {
            if (delegates.valueAt(i).isForItem(item)) {
                return delegates.keyAt(i);
            }
        }
        throw new IllegalArgumentException("No ItemViewDelegate takes the item " + item);
    }

    public ItemViewDelegate<T> get(int viewType) {
        return delegates.get(viewType);
    }

    public int size() {
        return delegates.size();
    }
}
