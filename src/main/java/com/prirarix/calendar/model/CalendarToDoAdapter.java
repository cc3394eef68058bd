/*
 * Displays a prebuilt list in which dividers and finished to-dos are already interleaved. The
 * adapter doesn't sort, so the caller must place each divider before its to-dos. Two view types
 * make the list recycle divider rows only into dividers and to-do rows only into to-dos, and
 * getView relies on this when it reuses convertView without checking its layout.
 */
package com.prirarix.calendar.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.prirarix.calendar.R;

import java.util.List;

/**
 * The finished to-dos under a heading for each finish day; a heading is an AgendaBean marked as a
 * time divider, with the date as its title.
 */
public class CalendarToDoAdapter extends BaseAdapter {

    private Context context;
    private List<AgendaBean> items;

    public CalendarToDoAdapter(Context context, List<AgendaBean> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay within 0..getViewTypeCount()-1: 0 for a divider, 1 for a to-do.
        return items.get(position).isTimeDivider() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AgendaBean item = items.get(position);
        if (item.isTimeDivider()) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.calendar_item_to_do_divider, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tv_todo_divider)).setText(item.getTitle());
        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.calendar_item_to_do_list, parent, false);
                // Hidden only when the row is inflated. A recycled to-do row already has it
                // hidden, because type 1 views never come from dividers.
                convertView.findViewById(R.id.tv_todo_delete_item).setVisibility(View.GONE);
            }
            ((TextView) convertView.findViewById(R.id.tv_todo_list_title)).setText(item.getTitle());
            CheckBox finishView = (CheckBox) convertView.findViewById(R.id.cb_todo_list);
            // Every non-divider row is shown ticked and disabled, so a to-do can't be unticked
            // from this list.
            finishView.setChecked(true);
            finishView.setEnabled(false);
        }
        return convertView;
    }
}
