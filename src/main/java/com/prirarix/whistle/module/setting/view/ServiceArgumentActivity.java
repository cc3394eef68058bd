package com.prirarix.whistle.module.setting.view;

import android.os.Bundle;
import android.view.View;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;

/**
 * The service agreement shipped with the app, shown when the school's config gives no agreement
 * page.
 */
public class ServiceArgumentActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The agreement text is in the layout itself; nothing is loaded.
        setContentView(R.layout.activity_service_argument);
        setIphoneTitle(R.string.service_agreement);
    }

    @Override
    protected View createLeftView() {
        // The default back button on the title bar.
        return generateDefaultLeftView();
    }
}
