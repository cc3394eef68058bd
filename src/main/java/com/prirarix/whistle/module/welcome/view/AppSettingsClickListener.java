/*
 * Opens the system app-details settings screen for this package and marks the welcome activity, so
 * that its onResume asks for storage permission again on return.
 */
package com.prirarix.whistle.module.welcome.view;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

final class AppSettingsClickListener implements View.OnClickListener {
    final WelcomeActivity activity;

    AppSettingsClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Uri packageUri = Uri.parse("package:" + activity.getPackageName().toString());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        activity.startActivity(intent);

        // Set after the settings screen is started, so the retry happens in onResume when the user
        // comes back, not during this click.
        activity.returnedFromSettings = true;
    }
}
