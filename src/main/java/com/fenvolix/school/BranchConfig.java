/*
 * Branch settings for the shared app. It creates the database schema once and reuses it, builds
 * the server name from the manifest's CONFIG_DOMAIN meta-data, and returns fixed request paths, a
 * non-secure channel flag and a version label.
 */
package com.fenvolix.school;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.db.DbSchema;
import com.prirarix.whistle.common.feedback.FeedbackConfig;
import com.fenvolix.school.db.DatabaseSchema;

public final class BranchConfig extends FeedbackConfig {
    @Override
    public final DbSchema getConfigProvider() {
        // The schema is created on the first call and cached in the inherited field, so every
        // later call returns the same instance.
        if (null == this.configProvider) {
            this.configProvider = new DatabaseSchema();
        }
        return this.configProvider;
    }
    @Override
    public final String getServerName() {
        String prefix;
        try {
            WhistleApplication mApp = WhistleApplication.getInstance2();
            String domain = mApp.getPackageManager().getApplicationInfo(mApp.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("CONFIG_DOMAIN");
            // Example: CONFIG_DOMAIN "abc" gives "abc_Whistle", while a missing or empty value
            // gives "new_Whistle".
            if (TextUtils.isEmpty(domain)) {
                prefix = "new_";
            } else {
                prefix = domain + "_";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A failed package lookup falls back to the same prefix as an empty domain.
            prefix = "new_";
        }
        return prefix + "Whistle";
    }

    @Override
    public final String getConfInfoQuery() {
        return "?m=confInfo&a=";
    }

    @Override
    public final String getConfInfoPath() {
        return "/whistlenew/index.php?m=confInfo";
    }

    @Override
    public final boolean isSecureChannel() {
        return false;
    }
    @Override
    public final String getVersionName() {
        return "5.3";
    }
}
