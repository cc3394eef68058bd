/*
 * Full-screen guide dialog for the app management page. It can only be closed through its btn_know
 * button, which records in preferences that the guide was seen before dismissing.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.db.PreferenceUtils;

/**
 * 我的应用管理页引导对话框
 */

public final class MyAppManageGuideDialog extends Dialog {

    public MyAppManageGuideDialog(@NonNull Context context) {
        super(context, R.style.full_screen_translucent_dialog);
        // Back press and outside touches do not close it, so btn_know is the only way out.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen window flag is set only on API 19 and above.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_layout_my_app_manage_guide, null);
        view.findViewById(R.id.btn_know).setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                // The flag is saved before the isShowing check, so it is stored even if the dialog
                // is no longer showing.
                PreferenceUtils.putBoolean("key_my_app_manage_guide_flag", true);
                if (!MyAppManageGuideDialog.this.isShowing()) {
                    return;
                }
                MyAppManageGuideDialog.this.dismiss();
            }
        });
        setContentView(view);
    }

    @Override
    public void show() {
        super.show();
        // The window is resized to fill the screen after super.show(), on every show.
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
    }
}
