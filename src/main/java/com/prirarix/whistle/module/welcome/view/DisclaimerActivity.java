/*
 * Shows a full-screen disclaimer whose title and content come from the cloud config. Agreeing
 * stores the agreed flag and a JSON copy of the shown disclaimer, then closes the page. About 300
 * ms later it may open the bind-phone page, if the current user has no bound phone and the config
 * asks for one. Disagreeing stores the flag as false, closes the page and sends a close broadcast.
 * The back key is swallowed, so one of the two buttons must be used.
 */
package com.prirarix.whistle.module.welcome.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.CloudConfig;
import com.prirarix.whistle.common.utils.WhistleUtils;

/**
 * 功能描述: 免责声明界面
 */
public class DisclaimerActivity extends IphoneTitleBarActivity {

    private TextView titleView;
    private TextView contentView;
    private TextView disagreeView;
    private TextView agreeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideIphoneTitleBar();
        setContentView(R.layout.activity_disclaimer);
        titleView = (TextView) findViewById(R.id.tv_title);
        contentView = (TextView) findViewById(R.id.tv_disclaimer);
        disagreeView = (TextView) findViewById(R.id.tv_disagree);
        agreeView = (TextView) findViewById(R.id.tv_agree);
        // Read once here; the agree handler saves this same bean, so the stored copy matches
        // exactly what was displayed.
        final CloudConfig.DisclaimerBean disclaimer = application.cloudConfig.getDisclaimer();
        titleView.setText(disclaimer.title);
        contentView.setText(disclaimer.content);
        agreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceUtils.putBoolean("has_agree_disclaimer", true);
                saveLastDisclaimer(disclaimer);
                finish();
                // Posted on the application's main handler because this page has already called
                // finish(). The check still runs 300 ms later and uses this activity only as the
                // context for opening the bind-phone page.
                application.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!application.getCurrentUser().hasBindPhone() && application.cloudConfig.getApp_cfg().needShowBindPhone())
                            WhistleUtils.openBindPhonePage(DisclaimerActivity.this, true);
                    }
                }, 300);
            }
        });
        disagreeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disagreeing writes false rather than removing the key. It then broadcasts the
                // close_myself action for any receiver registered for it.
                PreferenceUtils.putBoolean("has_agree_disclaimer", false);
                finish();
                BroadcastUtils.sendBroadcast("com.prirarix.whistle.close_myself");
            }
        });

    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Static, so no activity instance is needed. It serialises the whole bean with the shared Gson
     * instance under last_show_disclaimer, overwriting any earlier copy.
     */
    public static void saveLastDisclaimer(CloudConfig.DisclaimerBean bean) {
        PreferenceUtils.putString("last_show_disclaimer", WhistleUtils.gson.toJson(bean));
    }

    @Override
    protected int getAnimType() {
        // Animation type 1 is handed to the IphoneTitleBarActivity base, which decides what it
        // means.
        return 1;
    }
}
