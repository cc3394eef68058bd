/*
 * Wraps another RecyclerView adapter so that header rows come first, the inner adapter's items
 * follow, and footer rows come last. Each position handed to the inner adapter, and each change
 * the inner adapter reports, is shifted by the current number of headers. Header and footer rows
 * use the key they are stored under as their view type, and their holders wrap the stored View
 * instead of inflating one. When attached to a grid, the adapter replaces the span lookup so
 * header and footer rows fill the whole row while inner rows keep their own spans.
 */
package com.prirarix.whistle.common.utils.adapter.wrapper;

import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;

/**
 * Wraps a recycler adapter with header rows before its items and footer rows after them. The
 * keys of headerViews and footerViews are the view types of those rows (headers from 100000,
 * footers from 200000); in a grid they take the whole row. Positions seen by the wrapped adapter
 * are shifted by the number of headers.
 */
public class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each header's key is its index plus this base, so the first header is 100000 and the third
     * is 100002. Inner view types must stay clear of these keys, because onCreateViewHolder checks
     * the header and footer arrays before the inner adapter.
     */
    private static final int BASE_HEADER_TYPE = 100000;

    /**
     * Rows are read by index with keyAt, so display order follows key order. footerViews is
     * public, and callers put footer views in it directly under their own keys.
     */
    public final SparseArrayCompat<View> headerViews = new SparseArrayCompat<View>();
    public final SparseArrayCompat<View> footerViews = new SparseArrayCompat<View>();
    /**
     * Receives every call for non-header, non-footer rows, always with positions already reduced
     * by the header count.
     */
    private final RecyclerView.Adapter innerAdapter;

    public HeaderFooterAdapter(RecyclerView.Adapter adapter) {
        innerAdapter = adapter;
        // The inner adapter's positions start at 0. Each change is re-announced at that position
        // plus the header count that applies when the change arrives. For example, with two
        // headers, an insert at inner position 0 is notified at outer position 2.
        innerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // A full change also covers header and footer rows, so no shifting is needed.
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + headerViews.size(), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + headerViews.size(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + headerViews.size(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyItemMoved(fromPosition + headerViews.size(), toPosition + headerViews.size());
            }
        });
    }

    public void addHeaderView(View view) {
        // The key is taken from the current size, so headers appended one after another get
        // consecutive keys and show in the order they were added.
        headerViews.put(headerViews.size() + BASE_HEADER_TYPE, view);
    }

    private boolean isHeaderOrFooter(int position) {
        // With 2 headers and 5 inner items, positions 0 and 1 are headers and positions 7 and up
        // are footers. Positions 2 to 6 map to inner positions 0 to 4.
        return position < headerViews.size() || position >= headerViews.size() + innerAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerViews.size()) {
            return headerViews.keyAt(position);
        }
        int innerCount = innerAdapter.getItemCount();
        if (position >= headerViews.size() + innerCount) {
            // The footer index is the position minus the headers and the inner items. With 2
            // headers and 5 items, position 8 is footer index 1.
            return footerViews.keyAt(position - headerViews.size() - innerCount);
        }
        return innerAdapter.getItemViewType(position - headerViews.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A header's view type is its own key, so a lookup by type finds the stored view, and no
        // layout is inflated for it.
        if (headerViews.get(viewType) != null) {
            return new ItemViewHolder(headerViews.get(viewType));
        }
        if (footerViews.get(viewType) != null) {
            return new ItemViewHolder(footerViews.get(viewType));
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer rows are not bound, because their views arrive already filled. Only
        // inner rows are bound, at their unshifted inner position.
        if (!isHeaderOrFooter(position)) {
            innerAdapter.onBindViewHolder(holder, position - headerViews.size());
        }
    }

    @Override
    public int getItemCount() {
        return headerViews.size() + innerAdapter.getItemCount() + footerViews.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The attach is passed on first, so the inner adapter sees the same recycler that this
        // wrapper is shown in.
        innerAdapter.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // The previous lookup is kept so that inner rows still get the span sizes the inner
            // adapter's grid set up.
            final GridLayoutManager.SpanSizeLookup innerLookup = gridLayoutManager.getSpanSizeLookup();
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Header and footer rows take every span of the grid. Other rows ask the old
                    // lookup with their inner position, for example position 3 with 2 headers asks
                    // about inner row 1.
                    return isHeaderOrFooter(position) ? gridLayoutManager.getSpanCount()
                            : innerLookup.getSpanSize(position - headerViews.size());
                }
            });
        }
    }
}
