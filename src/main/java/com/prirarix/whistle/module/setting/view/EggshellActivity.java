/*
 * Hidden page opened by the about screen's tap counter; it shows diagnostic values and lets the
 * user switch school. A button asks for confirmation in a centred dialog, then switchSchool logs
 * out through logout2. Only the confirm callback of logout2 clears the saved config and restarts
 * at WelcomeActivity. The info text lists the version code, session id, student number, device
 * token, package name and school domain, and needs a current user to be present.
 */
package com.prirarix.whistle.module.setting.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.CloudConfig;
import com.prirarix.whistle.common.manager.callback.ConfirmCallback;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.welcome.view.WelcomeActivity;

import java.io.File;

public class EggshellActivity extends IphoneTitleBarActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eggshell_layout);

        setIphoneTitle("切换学校");
        findViewById(R.id.btn_change_school).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the confirm button gets an action; cancel passes null and just closes the
                // dialog.
                WhistleUtils.showCenterDialogText(EggshellActivity.this, "切换学校", "确定要退出登录并重新选择学校吗？", "确定", "取消", true,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switchSchool();
                            }
                        }, null, 0);
            }
        });

        ((TextView)findViewById(R.id.setting_info)).setText(
                "\nversion_code:  "
                        + WhistleUtils.getVersionCode(this)
                        + "\n\nuser_id:  "
                        + application.getSessionId()
                        + "\n\nstudent_number:  "
                        + application.getCurrentUser().getStudent_number()
                        + "\n\nclient_id:  "
                        + application.getDeviceToken()
                        + "\n\npackage_name:  "
                        + application.getPackageName()
                        + "\n\ndomain:  "
                        + application.getSchool()
                        + "\n");
    }

    /**
     * Forgets the school: the user is logged out as from the settings, its saved config goes, and
     * the launch starts over, in full, at the school list.
     */
    private void switchSchool() {
        application.logout2(this, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Both the config.txt copy in the app's files directory and the in-memory cloud
                // config are cleared.
                File file = new File(application.getFilesDir(), "config.txt");
                file.delete();
                application.setCloudConfig((CloudConfig) null);
                // the app no longer counts as started, so the launch screen does not close at once
                application.setDebugMode(false);

                Intent intent = new Intent(application, WelcomeActivity.class);
                // CLEAR_TOP finishes any activities above an existing WelcomeActivity in the task;
                // otherwise a new one is started.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }
}
