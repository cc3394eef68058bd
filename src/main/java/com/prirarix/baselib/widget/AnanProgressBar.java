package com.prirarix.baselib.widget;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirarix.baselib.util.UiUtils;

/**
 * Footer row of a list that loads more: a small spinner beside a hint text.
 */
public class AnanProgressBar extends LinearLayout {
    private final ProgressBar progressBar;
    private final TextView hintView;

    public AnanProgressBar(Context context) {
        this(context, null);
    }

    public AnanProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // The small built-in spinner style.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        hintView = new TextView(context);
        // 14 sp.
        hintView.setTextSize(14);
        // 8 dp of space on the text's left, between the spinner and the hint.
        hintView.setPadding(UiUtils.dpToPx(context, 8f), 0, 0, 0);
        addView(progressBar);
        addView(hintView);
    }

    /**
     * Gives a bar made in code the size of a list footer row.
     */
    public void init() {
        // These are LinearLayout params: full width and 48 dp high.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, UiUtils.dpToPx(getContext(), 48f)));
    }

    public void setHintText(@StringRes int resId) {
        hintView.setText(resId);
    }

    public void setProgressVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }
}
