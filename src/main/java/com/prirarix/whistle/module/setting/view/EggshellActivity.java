package com.prirarix.whistle.module.setting.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.utils.WhistleUtils;

public class EggshellActivity extends IphoneTitleBarActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eggshell_layout);

        setIphoneTitle("切换学校");
        findViewById(R.id.btn_change_school).setOnClickListener(new EggshellActivity$1(this));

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

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }
}
