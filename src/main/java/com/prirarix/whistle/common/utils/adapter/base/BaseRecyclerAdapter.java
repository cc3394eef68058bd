/*
 * Wraps a one-layout list in the multi-type adapter: the constructor registers a single delegate
 * that inflates layoutId and forwards binding to convert, so a subclass only has to implement
 * convert.
 */
package com.prirarix.whistle.common.utils.adapter.base;

import android.content.Context;

import com.prirarix.whistle.common.utils.adapter.ItemViewDelegates;
import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;

import java.util.List;

/**
 * Recycler adapter whose rows all share one layout; subclasses bind a row in convert.
 */
public abstract class BaseRecyclerAdapter<T> extends MultiItemTypeAdapter<T> {

    public BaseRecyclerAdapter(Context context, final int layoutId, List<T> data) {
        super(context, data);
        addItemViewDelegate(new ItemViewDelegates.ItemViewDelegate<T>() {
            @Override
            public int getLayoutId() {
                return layoutId;
            }

            @Override
            public boolean isForItem(T item) {
                // Accepting every item makes this delegate view type 0 and the first match in the
                // lookup, so any delegate a subclass adds later is never chosen.
                return true;
            }

            @Override
            public void bindItem(ItemViewHolder holder, T item, int position) {
                convert(holder, item, position);
            }
        });
    }

    protected abstract void convert(ItemViewHolder holder, T item, int position);
}
