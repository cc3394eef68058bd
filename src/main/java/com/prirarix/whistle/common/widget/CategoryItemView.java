/*
 * One cell of a category header: a 40 dp icon above a 12 dp name, centred in a vertical
 * LinearLayout. The cell's own layout params give it width 0 and weight 1, so cells in a
 * horizontal parent share its width equally. The name's colour comes from a colour state list, so
 * it follows the view's state.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.R;

/**
 * One category of the app center header: its icon over its name, both showing the selected
 * state.
 */
public class CategoryItemView extends LinearLayout {
    public final ImageView iconView;
    public final TextView nameView;

    public CategoryItemView(Context context, int iconRes, String name) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Width 0 with weight 1 only works in a horizontal LinearLayout parent, and it is replaced
        // if the parent adds the view with other params.
        setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        iconView = new ImageView(context);
        iconView.setImageResource(iconRes);
        int size = UiUtils.dpToPx(context, 40f);
        addView(iconView, new LayoutParams(size, size));
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // A colour state list lets the text colour change with the view's state, such as selected,
        // without any code here.
        nameView.setTextColor(getResources().getColorStateList(R.color.select_category_text));
        nameView.setText(name);
        nameView.setPadding(0, UiUtils.dpToPx(context, 6f), 0, 0);
        addView(nameView);
    }
}
