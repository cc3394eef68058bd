/*
 * Adds row recycling with one layout to BaseAdapter. getView inflates a row only when the list
 * offers no recycled view and attaches an ItemViewHolder as its tag. It then passes the row and
 * holder to bindView, which subclasses implement to fill the row with the item at that position.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list whose rows all use one layout; subclasses fill a row through bindView,
 * finding its views with the row's ItemViewHolder.
 */
public abstract class ViewHolderAdapter<T> extends BaseAdapter {

    /**
     * Kept by reference, so changes to the caller's list show after notifyDataSetChanged; a null
     * list reads as empty in getCount.
     */
    protected final List<T> dataList;
    private final LayoutInflater inflater;
    private final int layoutId;

    public ViewHolderAdapter(Context context, List<T> dataList, int layoutId) {
        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating against the parent with attachToRoot false gives the row the parent's
            // layout params without adding it.
            convertView = inflater.inflate(layoutId, parent, false);
            convertView.setTag(new AdapterHelper.ItemViewHolder(convertView));
        }
        bindView(position, convertView, (AdapterHelper.ItemViewHolder) convertView.getTag());
        return convertView;
    }

    public abstract void bindView(int position, View view, AdapterHelper.ItemViewHolder holder);
}
