package com.prirarix.whistle.module.qrcode.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;

/**
 * Shows the plain text of a scanned code that is neither a login, a user card nor a web page.
 */
public class DecodeResultActivity extends IphoneTitleBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "result" extra shows empty text.
        setContentView(R.layout.activity_decode_result);
        setIphoneTitle(R.string.decode_result);
        ((TextView) findViewById(R.id.tv_decode_result)).setText(getIntent().getStringExtra("result"));
    }

    @Override
    protected View createLeftView() {
        // The default back button on the title bar.
        return generateDefaultLeftView();
    }
}
