package com.prirarix.whistle.module.setting.view;

import android.app.Dialog;
import android.content.Intent;

import com.prirarix.whistle.common.entity.CloudConfig;
import com.prirarix.whistle.common.manager.callback.ConfirmCallback;
import com.prirarix.whistle.module.welcome.view.WelcomeActivity;

import java.io.File;

final class EggshellActivity$1$1 implements ConfirmCallback {
    final EggshellActivity$1 listener;
    final Dialog dialog;

    EggshellActivity$1$1(EggshellActivity$1 eggshellActivity$1, Dialog dialog) {
        listener = eggshellActivity$1;
        this.dialog = dialog;
    }

    @Override
    public final void onConfirm() {
        File dir = listener.this$0.application.getFilesDir();
        File file = new File(dir, "config.txt");
        file.delete();
        listener.this$0.application.setCloudConfig((CloudConfig)null);

        Intent intent = new Intent(
                listener.this$0.application,
                WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        listener.this$0.startActivity(intent);

        listener.this$0.application.switchUser(null);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public final void onCancel() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
