package com.prirarix.whistle.common.widget.CardView;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * Opens a card item's link in the in-app browser; an item without a link does nothing.
 */
final class UrlClickListener implements View.OnClickListener {

    private final Context context;
    private final String url;

    UrlClickListener(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        // A null or empty url does nothing.
        if (!TextUtils.isEmpty(url)) {
            WhistleUtils.openUrl(context, url);
        }
    }
}
