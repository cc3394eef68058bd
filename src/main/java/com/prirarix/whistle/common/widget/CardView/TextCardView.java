/*
 * Card content of up to six single-line titles. Each title is a fixed-height TextView that opens
 * its item's link, and ListCardContentView stacks them one per row. The collapsed height fits
 * three 36 dp rows and the expanded height fits six.
 */
package com.prirarix.whistle.common.widget.CardView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.entity.TextCardItemBean;

/**
 * 文本类型卡片: one line of text per item, opening the item's link.
 */
public final class TextCardView extends ListCardContentView {

    public TextCardView(@NonNull Context context) {
        super(context);
        maxItemCount = 6;
        // These work out to 108 dp collapsed and 216 dp expanded; unlike the row views below, they
        // are not multiplied by scale.
        collapsedHeight = UiUtils.dpToPx(context, 36) * 3;
        expandedHeight = UiUtils.dpToPx(context, 36) * maxItemCount;
    }

    @Override
    public View createView(Object data) {
        // The cast assumes every bound item is a TextCardItemBean.
        TextCardItemBean bean = (TextCardItemBean) data;
        TextView textView = new TextView(context);
        // Text size and row height are both multiplied by the inherited scale, so they grow
        // together.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * scale);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 72 px at scale
        // 1.1 gives 79.2 + 0.5, which truncates to 79.
        textView.setHeight((int) (UiUtils.dpToPx(context, 36) * scale + 0.5));
        textView.setText(bean.getTitle());
        textView.setOnClickListener(new UrlClickListener(context, bean.getUrl()));
        return textView;
    }
}
