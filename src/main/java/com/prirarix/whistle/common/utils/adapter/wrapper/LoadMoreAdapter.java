/*
 * Wraps another RecyclerView adapter and, while footer is set, adds one extra row after all inner
 * items that shows that view. Binding that row is the trigger for loading: each time it is bound,
 * the loader receives its position. Inner positions pass through unchanged because the footer sits
 * after them, so the inner adapter's change notifications are forwarded without any offset.
 */
package com.prirarix.whistle.common.utils.adapter.wrapper;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;

/**
 * Wraps a recycler adapter with a footer row after its items; when the footer comes into view
 * the loader is asked for more.
 */
public class LoadMoreAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This is the footer row's view type. onCreateViewHolder checks it before the inner adapter,
     * so inner view types must not use this value.
     */
    private static final int TYPE_FOOTER = 300000;

    /**
     * Loads the next page; position is the footer's.
     */
    public interface Loader {
        void load(int position);
    }

    /**
     * While footer is null there is no extra row. isFooter and getItemCount read this field on
     * every call, so a change takes effect on the next layout pass.
     */
    public View footer;
    /**
     * May be null; the footer row is then still shown, but binding it starts no load.
     */
    public Loader loader;
    private final RecyclerView.Adapter<VH> innerAdapter;

    public LoadMoreAdapter(RecyclerView.Adapter<VH> adapter) {
        innerAdapter = adapter;
        innerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });
    }

    private boolean isFooter(int position) {
        // The footer row's position equals the inner item count. With 10 inner items, the footer
        // is at position 10.
        return footer != null && position == innerAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? TYPE_FOOTER : innerAdapter.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            return new ItemViewHolder(footer);
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isFooter(position)) {
            // This runs every time the footer is bound, so a footer that scrolls out and back in
            // calls the loader again with the same position.
            if (loader != null) {
                loader.load(position);
            }
        } else {
            // Any row that is not the footer got its holder from innerAdapter.onCreateViewHolder,
            // so the cast back to VH matches.
            innerAdapter.onBindViewHolder((VH) holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row is added only while a footer view is set.
        return innerAdapter.getItemCount() + (footer == null ? 0 : 1);
    }
}
