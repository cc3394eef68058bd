/*
 * Builds the rows of the "my apps" list from a flat list of AppBean, choosing a delegate for each
 * row by its item type. The app cells, the two kinds of divider and the titles use shared
 * delegates. The home block, item type 2, is bound inline: it carries its own apps as a JSON array
 * in app_name, which is parsed on each bind and laid out as rows of four clickable cells.
 */
package com.prirarix.whistle.module.appcenter.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.listener.AppItemClickListener;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.adapter.ItemViewDelegates;
import com.prirarix.whistle.common.utils.adapter.ItemViewHolder;
import com.prirarix.whistle.common.utils.adapter.base.MultiItemTypeAdapter;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.module.appcenter.view.delegate.AppItemDelegate;
import com.prirarix.whistle.module.appcenter.view.delegate.DividerItemDelegate;
import com.prirarix.whistle.module.appcenter.view.delegate.HeaderDelegate;
import com.prirarix.whistle.module.appcenter.view.delegate.ListDividerDelegate;

import java.util.List;

/**
 * The rows of "my apps": the home block (item type 2, its apps as JSON in app_name), titles,
 * dividers and the app cells.
 */
public final class AppListAdapter extends MultiItemTypeAdapter<AppBean> {

    public AppListAdapter(Context context, List<AppBean> data) {
        super(context, data);
        // Mode 0 is the plain list, so app cells here show no drag mark and cannot be moved.
        addItemViewDelegate(new AppItemDelegate(0));
        addItemViewDelegate(new ListDividerDelegate());
        addItemViewDelegate(new DividerItemDelegate());
        addItemViewDelegate(new HeaderDelegate());
        addItemViewDelegate(new ItemViewDelegates.ItemViewDelegate<AppBean>() {
            @Override
            public int getLayoutId() {
                return R.layout.item_my_app_main;
            }

            @Override
            public boolean isForItem(AppBean item) {
                return item.getItemType() == 2;
            }

            @Override
            public void bindItem(ItemViewHolder holder, AppBean item, int position) {
                // The apps of the block are parsed again on every bind. Nothing is cached between
                // binds.
                List<AppBean> apps = WhistleUtils.gson.fromJson(item.getApp_name(), new AppBeanListTypeToken().getType());
                LinearLayout container = (LinearLayout) holder.getView(R.id.main_app_container);
                // Holders are recycled, so rows from an earlier bind must go first, or the cells
                // would pile up.
                container.removeAllViews();
                LinearLayout row = null;
                // Four apps to a row; the last row keeps its cells at a quarter of the width.
                for (int i = 0; i < apps.size(); i++) {
                    // A new row starts at every fourth app. For example, six apps make rows at i =
                    // 0 and i = 4, and the second row holds two cells.
                    if (i % 4 == 0) {
                        row = new LinearLayout(AppListAdapter.this.context);
                        // With a weight sum of 4 and each cell at width 0 and weight 1, every cell
                        // takes a quarter of the row. A short last row leaves its space empty
                        // instead of stretching.
                        row.setWeightSum(4);
                        container.addView(row);
                    }
                    AppBean app = apps.get(i);
                    View cell = LayoutInflater.from(AppListAdapter.this.context).inflate(R.layout.item_my_app, row, false);
                    ImageLoaderUtils.displayImage((ImageView) cell.findViewById(R.id.app_icon), app.getIcon(),
                            ImageLoaderUtils.appIconOptions);
                    ((TextView) cell.findViewById(R.id.app_name)).setText(app.getApp_name());
                    // The block is not for reordering here, so the drag mark of the shared cell
                    // layout is hidden.
                    cell.findViewById(R.id.iv_drag_handle).setVisibility(View.GONE);
                    // The cast requires that the adapter was built with an Activity as its
                    // context.
                    cell.setOnClickListener(new AppItemClickListener((Activity) AppListAdapter.this.context, app));
                    row.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                }
            }
        });
    }

    /**
     * Puts the given apps in place of the current rows, in the same list.
     */
    public void replaceData(List<AppBean> apps) {
        // The list object stays the same and only its contents change, so anything that holds the
        // list sees the new rows. A null argument leaves the list empty.
        data.clear();
        if (apps != null) {
            data.addAll(apps);
        }
        notifyDataSetChanged();
    }
}
