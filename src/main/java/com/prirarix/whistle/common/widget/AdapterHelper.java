package com.prirarix.whistle.common.widget;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row helpers for list adapters.
 */
public final class AdapterHelper {

    private AdapterHelper() {
    }

    /**
     * Finds the views of one row by id, each looked up once and then kept.
     */
    public static final class ItemViewHolder {
        private final View itemView;
        private final SparseArray<View> views = new SparseArray<View>();

        /**
         * Package-private, so only code in this package makes holders.
         */
        ItemViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public View getView(int id) {
            View view = views.get(id);
            // A missing id is stored as null and searched for again next time.
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            return view;
        }

        public TextView getTextView(int id) {
            return (TextView) getView(id);
        }

        public ImageView getImageView(int id) {
            return (ImageView) getView(id);
        }
    }
}
