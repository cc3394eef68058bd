package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RadioButton;

import com.prirarix.whistle.R;

/**
 * One category of the app center's collapsed tab strip: a radio button showing only its name.
 */
public class CategoryTabView extends RadioButton {

    public CategoryTabView(Context context, String name) {
        super(context);
        // A fresh id for each tab, so a RadioGroup can tell its buttons apart and track the
        // checked one.
        setId(generateViewId());
        // No radio circle and no background; only the text colour shows the checked state.
        setButtonDrawable(null);
        setBackgroundDrawable(null);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        setTextColor(getResources().getColorStateList(R.color.select_category_text));
        setText(name);
    }
}
