/*
 * Vertical, centred column of an icon, a message and a retry label for the failed state. Unlike
 * the empty view, all three parts are visible from the start, and only the retry label takes
 * clicks.
 */
package com.prirarix.baselib.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirarix.baselib.R;

/**
 * The failed state: an icon, what went wrong, and a retry button.
 */
public class FailedView extends LinearLayout {
    public final ImageView imageView;
    private final TextView messageView;
    private final TextView retryView;

    public FailedView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        imageView = new ImageView(context);
        messageView = new TextView(context);
        messageView.setTextColor(Color.GRAY);
        retryView = new TextView(context);
        retryView.setTextColor(getResources().getColor(R.color.app_theme_color));
        retryView.setGravity(Gravity.CENTER);
        // Converts 12 dp to pixels by the screen density, so at density 2 the retry label gets 24
        // px of padding on each side, a larger tap target.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        retryView.setPadding(padding, padding, padding, padding);
        addView(imageView);
        addView(messageView);
        addView(retryView);
    }

    public void setClickListener(View.OnClickListener listener) {
        // Taps on the icon or the message do nothing; only this label reaches the listener.
        retryView.setOnClickListener(listener);
    }

    public void setIcon(int drawableId) {
        imageView.setImageResource(drawableId);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setRetryText(String text) {
        retryView.setText(text);
    }
}
