/*
 * Hosts AttachmentSelectFragment, which is declared in the layout, and exposes the upload row
 * container and its scroll view for the fragment to fill. It sets a translucent, light status bar
 * and routes the back key entirely to the fragment.
 */
package com.prirarix.whistle.module.notice.view;

import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.prirarix.baselib.view.BaseActivity;
import com.prirarix.baselib.widget.StatusBarUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.utils.DisplayUtils;

/**
 * 文件选择页面
 */
public class AttachmentSelectActivity extends BaseActivity {

    private AttachmentSelectFragment selectFragment;

    LinearLayout uploadItemContainer;
    View scrollContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activiry_attachment_select_layout);

        // Lifts all thread-policy checks on this thread, so disk or network work on the main
        // thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        uploadItemContainer = (LinearLayout) findViewById(R.id.upload_item_container);
        scrollContainer = findViewById(R.id.container_scrollview);

        DisplayUtils.setTranslucentStatusBar(this);
        StatusBarUtils.setLightMode(this, true);
        // On M and later the content is padded by the status bar height so it starts below the
        // translucent bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            View view = DisplayUtils.getContentView(this);
            view.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
            view.setBackgroundColor(Color.WHITE);
        }

        selectFragment = (AttachmentSelectFragment) getSupportFragmentManager().findFragmentById(R.id.fm_type_select);
        // The fragment comes from the layout, so it is only looked up and shown, not added.
        getSupportFragmentManager().beginTransaction().show(selectFragment).commit();
    }

    @Override
    protected int getAnimType() {
        return 1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The fragment's answer decides whether the back key is consumed; the base handler
            // never sees it.
            return selectFragment.handleBackPress();
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
