/*
 * Non-expandable card whose rows each show a DataCardItemBean's title and value, with sizes scaled
 * and the value colored from the bean.
 */
package com.prirarix.whistle.common.widget.CardView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.DataCardItemBean;
import com.prirarix.whistle.common.utils.DisplayUtils;

/**
 * 数据类型卡片
 */
public final class DataCardView extends ListCardContentView {

    @Override
    protected int getItemType() {
        return 0;
    }

    /**
     * obj must be a DataCardItemBean or null; any other type throws ClassCastException at the
     * cast.
     */
    @Override
    public View createView(Object obj) {
        return createItemView((DataCardItemBean) obj);
    }

    /**
     * Heights come from dimension resources, and expandable is false, so this card has no expanded
     * form.
     */
    public DataCardView(@NonNull Context context) {
        super(context);
        maxItemCount = 6;
        collapsedHeight = getResources().getDimensionPixelSize(R.dimen.card_data_height_def);
        expandedHeight = getResources().getDimensionPixelSize(R.dimen.card_data_height_exp);

        expandable = false;
    }

    private View createItemView(DataCardItemBean bean) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_card_data_new, null);
        TextView title = (TextView) view.findViewById(R.id.tv_card_data_title);
        TextView value = (TextView) view.findViewById(R.id.tv_card_data);
        // Scales the row height and both text sizes from the layout defaults, rounding the height
        // to nearest pixel.
        if (scale != 1) {
            View itemLayout = view.findViewById(R.id.ll_card_data_item);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemLayout.getLayoutParams();
            layoutParams.height = (int) (layoutParams.height * scale + 0.5);
            itemLayout.requestLayout();
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * scale);
            value.setTextSize(TypedValue.COMPLEX_UNIT_PX, value.getTextSize() * scale);
        }

        // A null bean leaves the layout's default texts.
        if (bean != null) {
            title.setText(bean.getTitle());
            value.setText(bean.getValue());
            // A color that fails to parse is logged and the value keeps the layout's text color.
            try {
                int color = DisplayUtils.parseColor(bean.getColor());
                value.setTextColor(color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return view;
    }
}
