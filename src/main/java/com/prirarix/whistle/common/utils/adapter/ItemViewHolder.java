package com.prirarix.whistle.common.utils.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;

/**
 * Row holder of the recycler adapters: finds the row's views by id once and keeps them, and
 * tells the drag helpers whether the row may be moved.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * A missing id is stored as null, so it is searched for again on the next call.
     */
    private final SparseArray<View> views = new SparseArray<View>();
    public final View contentView;
    /**
     * The view a drag starts from, when the row has one.
     */
    public View dragHandle;
    /**
     * Read by ItemDragCallback: a row whose canMove is false gets no drag flags. Header and footer
     * rows keep the default false.
     */
    public boolean canMove;

    public ItemViewHolder(View itemView) {
        super(itemView);
        contentView = itemView;
    }

    public View getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = contentView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public void setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
    }

    public void setVisible(int viewId, boolean visible) {
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSelected(int viewId, boolean selected) {
        getView(viewId).setSelected(selected);
    }

    /**
     * The view must be an ImageView. The app-icon placeholder shows while loading, for an empty
     * url and on failure.
     */
    public void setImageUrl(int viewId, String url) {
        ImageLoaderUtils.displayImage((ImageView) getView(viewId), url, ImageLoaderUtils.appIconOptions);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
    }
}
