/*
 * Vertical, centred column of an icon, a title and a message for the empty state. Each part starts
 * gone and becomes visible only once its setter gives it content, so a caller that sets just a
 * title shows only the title. Clicks go to the whole view, not to one part.
 */
package com.prirarix.baselib.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The empty state: an icon, a title and a message in the middle, the whole view clickable.
 */
public class EmptyView extends LinearLayout implements EmptyStateView {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView messageView;

    public EmptyView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        iconView.setVisibility(GONE);
        titleView = new TextView(context);
        titleView.setTextColor(Color.DKGRAY);
        titleView.setVisibility(GONE);
        messageView = new TextView(context);
        messageView.setTextColor(Color.GRAY);
        messageView.setVisibility(GONE);
        addView(iconView);
        addView(titleView);
        addView(messageView);
    }

    @Override
    public void setClickListener(View.OnClickListener listener) {
        // Registers on the layout itself, so a tap anywhere in the empty area reaches the
        // listener.
        setOnClickListener(listener);
    }

    @Override
    public void setIcon(int drawableId) {
        iconView.setImageResource(drawableId);
        iconView.setVisibility(VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
        titleView.setVisibility(VISIBLE);
    }

    @Override
    public void setMessage(int messageId) {
        messageView.setText(messageId);
        messageView.setVisibility(VISIBLE);
    }

    @Override
    public void show() {
        // Only makes this view visible; the parts keep the visibility their setters gave them.
        setVisibility(VISIBLE);
    }
}
