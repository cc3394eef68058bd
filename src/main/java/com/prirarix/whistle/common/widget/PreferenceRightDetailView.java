/*
 * Builds a horizontal settings row entirely in code, adding its four children in a fixed order:
 * title, detail, flag and arrow. The title is then read from the android:text attribute of the
 * layout XML. Callers change the row through the setters or the public child fields; flag and
 * arrow start GONE, so they take no space until made visible.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.R;

/**
 * A setting row: the title (android:text) on the left, the detail on the right with an optional
 * icon before it, then a flag and an arrow, both hidden until shown.
 */
public class PreferenceRightDetailView extends LinearLayout {
    /**
     * Holds one attribute, so index 0 in the TypedArray below is android:text.
     */
    private static final int[] ATTRS = {android.R.attr.text};

    public final TextView mainTitleView;
    public final TextView detailTextView;
    public final TextView flagView;
    public final ImageView arrowView;

    public PreferenceRightDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = UiUtils.dpToPx(context, 12f);
        setPadding(UiUtils.dpToPx(context, 16f), padding, UiUtils.dpToPx(context, 16f), padding);

        mainTitleView = new TextView(context);
        mainTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mainTitleView.setTextColor(0xff505050);
        addView(mainTitleView);

        detailTextView = new TextView(context);
        detailTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        detailTextView.setTextColor(0xff505050);
        detailTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        detailTextView.setSingleLine(true);
        detailTextView.setEllipsize(TextUtils.TruncateAt.END);
        detailTextView.setCompoundDrawablePadding(UiUtils.dpToPx(context, 6f));
        // Width 0 with weight 1 gives the detail all space left after the title, flag and arrow,
        // pushing those to the edges; long text is cut with an ellipsis at its end.
        addView(detailTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        flagView = new TextView(context);
        flagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        flagView.setVisibility(GONE);
        LayoutParams flagParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flagParams.leftMargin = UiUtils.dpToPx(context, 6f);
        addView(flagView, flagParams);

        arrowView = new ImageView(context);
        arrowView.setImageResource(R.drawable.icon_item_org_tree_arrow);
        arrowView.setVisibility(GONE);
        addView(arrowView);

        // Read after the children exist, since the text goes onto mainTitleView; a missing
        // attribute gives null and so an empty title.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mainTitleView.setText(a.getText(0));
        a.recycle();
    }

    public void setTitle(String title) {
        mainTitleView.setText(title);
    }

    public void setContent(String content) {
        detailTextView.setText(content);
    }

    public void setContentColor(int color) {
        detailTextView.setTextColor(color);
    }

    public void setContentIcon(int resId) {
        // resId goes to the left drawable slot and 0 to the others; passing 0 clears the icon.
        detailTextView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public void setFlagVisibility(int visibility) {
        flagView.setVisibility(visibility);
    }
}
