/*
 * Routes each RecyclerView callback through one ItemViewDelegates registry. getItemViewType asks
 * the registry which delegate takes the item at a position and gets that delegate's index.
 * onCreateViewHolder inflates that delegate's layout, and onBindViewHolder hands the row back to
 * the same delegate to bind. Delegates have to be added before rows are created, because a view
 * type is a delegate's index. Row taps and long presses go to a single optional ItemClickListener.
 */
package com.prirarix.whistle.common.utils.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirarix.whistle.common.utils.adapter.ItemViewDelegates;
import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;
import com.prirarix.whistle.common.utils.adapter.base.listener.ItemClickListener;

import java.util.List;

/**
 * Recycler adapter over one list whose rows come in several kinds, one delegate per kind.
 */
public class MultiItemTypeAdapter<T> extends RecyclerView.Adapter<ItemViewHolder> {
    protected Context context;
    protected List<T> data;
    private final ItemViewDelegates<T> delegates = new ItemViewDelegates<T>();
    private ItemClickListener itemClickListener;

    public MultiItemTypeAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    public final void addItemViewDelegate(ItemViewDelegates.ItemViewDelegate<T> delegate) {
        delegates.add(delegate);
    }

    @Override
    public int getItemViewType(int position) {
        // Throws IllegalArgumentException when no delegate takes the item.
        return delegates.getItemViewType(data.get(position));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(delegates.get(viewType).getLayoutId(), parent, false);
        final ItemViewHolder holder = new ItemViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is read at tap time rather than captured here, because a
                    // recycled holder moves between positions; it can be RecyclerView.NO_POSITION
                    // while the row is being removed.
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With no listener this returns false, so the long press is reported as not
                // consumed.
                return itemClickListener != null
                        && itemClickListener.onItemLongClick(holder, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The holder's stored view type picks the delegate, so binding always uses the delegate
        // whose layout was inflated for this holder.
        delegates.get(holder.getItemViewType()).bindItem(holder, data.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        // Only swaps the reference; the caller still has to notify the adapter for rows to
        // refresh.
        this.data = data;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }
}
