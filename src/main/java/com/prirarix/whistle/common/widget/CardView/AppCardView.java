/*
 * Turns each app item bean into an inflated view that loads its icon, shows its name and opens its
 * URL when clicked. The constructor sets this card's limits: up to six items with no dividers, 80
 * dp collapsed and twice that expanded.
 */
package com.prirarix.whistle.common.widget.CardView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.AppCardItemBean;

/**
 * 应用类型卡片: app icons with their names, three to a row, each opening its link.
 */
public final class AppCardView extends ListCardContentView {

    public AppCardView(@NonNull Context context) {
        super(context);
        maxItemCount = 6;
        hasDivider = false;
        collapsedHeight = UiUtils.dpToPx(context, 80);
        expandedHeight = UiUtils.dpToPx(context, 80) * 2;
    }

    @Override
    protected int getItemType() {
        return 0;
    }

    @Override
    public View createView(Object data) {
        // Every item bound to this card has to be an AppCardItemBean; any other type throws
        // ClassCastException.
        AppCardItemBean bean = (AppCardItemBean) data;
        // The view is inflated with no parent, so the layout params on the item layout's root are
        // not applied here.
        View view = LayoutInflater.from(context).inflate(R.layout.item_card_app, null);
        ImageLoader.getInstance().displayImage(bean.getIcon(), (ImageView) view.findViewById(R.id.iv_card_app_icon));
        ((TextView) view.findViewById(R.id.tv_card_app_name)).setText(bean.getName());
        view.setOnClickListener(new UrlClickListener(context, bean.getUrl()));
        return view;
    }
}
