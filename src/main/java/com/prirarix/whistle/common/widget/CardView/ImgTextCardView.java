/*
 * Card content of up to four rows, each with a picture, a title and a description, and each
 * opening its item's link. ListCardContentView lays out the rows and calls createView for each
 * item. The heights assume 72 dp per row: collapsed fits two rows and expanded fits all four.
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
import com.prirarix.whistle.common.entity.ImgTextCardItemBean;

/**
 * 图文类型卡片: a picture with a title and a description per item, opening the item's link.
 */
public final class ImgTextCardView extends ListCardContentView {

    public ImgTextCardView(@NonNull Context context) {
        super(context);
        maxItemCount = 4;
        // With 72 dp rows, collapsed is 144 dp (two rows) and expanded is 288 dp (four rows);
        // maxItemCount is set first because the expanded height reads it.
        collapsedHeight = UiUtils.dpToPx(context, 72) * 2;
        expandedHeight = UiUtils.dpToPx(context, 72) * maxItemCount;
    }

    @Override
    public View createView(Object data) {
        // The cast assumes every bound item is an ImgTextCardItemBean; an item of any other type
        // throws ClassCastException here.
        ImgTextCardItemBean bean = (ImgTextCardItemBean) data;
        // Inflating with no parent drops the root's XML layout params; ListCardContentView
        // supplies the params when it adds the view.
        View view = LayoutInflater.from(context).inflate(R.layout.item_card_img_text, null);
        ImageLoader.getInstance().displayImage(bean.getImg(), (ImageView) view.findViewById(R.id.iv_card_img_text));
        ((TextView) view.findViewById(R.id.tv_card_img_text_title)).setText(bean.getTitle());
        ((TextView) view.findViewById(R.id.tv_card_img_text_desc)).setText(bean.getDesc());
        view.setOnClickListener(new UrlClickListener(context, bean.getUrl()));
        return view;
    }
}
