/*
 * Builds card content as a single row of image-and-title items that scrolls sideways, with one
 * item per bound item and no "more" entry. createContentView runs once data is bound. It reads
 * cardItems and gives each item view a UrlClickListener for that item's link. The constructor sets
 * the collapsed and expanded heights to the same 120 dp, so expanding or collapsing never changes
 * the card's size.
 */
package com.prirarix.whistle.common.widget.CardView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.HorScrollCardItemBean;

/**
 * 横向滚动卡片: pictures with titles in one row that scrolls sideways, each opening its link.
 */
public final class HorScrollCardView extends ExpandableCardContentView<HorScrollCardItemBean> {

    public HorScrollCardView(@NonNull Context context) {
        super(context);
        expandable = false;
        // Collapsed and expanded heights are equal, so the card keeps this height in either state.
        collapsedHeight = UiUtils.dpToPx(context, 120);
        expandedHeight = collapsedHeight;
    }

    @NonNull
    @Override
    public View createContentView() {
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(context);
        for (HorScrollCardItemBean bean : cardItems) {
            // Inflating with row as the parent but without attaching gives the item the row's
            // layout params; the addView call below does the actual attaching.
            View view = LayoutInflater.from(context).inflate(R.layout.item_card_hor_scroll, row, false);
            ImageLoader.getInstance().displayImage(bean.getImg(), (ImageView) view.findViewById(R.id.iv_card_hor_scroll));
            ((TextView) view.findViewById(R.id.tv_card_hor_scroll_title)).setText(bean.getTitle());
            view.setOnClickListener(new UrlClickListener(context, bean.getUrl()));
            row.addView(view);
        }
        scrollView.addView(row);
        return scrollView;
    }

    /**
     * Returning 0 means no "more" entry is added, and the loop above shows every bound item rather
     * than capping at maxItemCount.
     */
    @Override
    public int getDisplayType() {
        return 0;
    }
}
