/*
 * Shows a fixed HTML string resource in a WebView below a title bar with the default back button;
 * nothing else in this activity changes after onCreate.
 */
package com.prirarix.whistle.module.gift;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;

public class GiftIntroActivity extends SwipeBackActivity {
    private WebView webView;

    // ==================================================
    // SwipeBackActivity
    // ==================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_intro);
        setIphoneTitle("");
        webView = (WebView)findViewById(R.id.wv);
        // Removes the JavaScript bridge objects that older Android WebView versions register under
        // these three names, before any content is loaded.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        // With no base URL and no MIME type (WebView then treats the data as text/html), the
        // string resource is rendered as UTF-8 HTML.
        webView.loadDataWithBaseURL(null, getString(R.string.level_detail_html), null, "UTF-8", null);
    }

    // ==================================================
    // IphoneTitle
    // ==================================================
    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }
}
