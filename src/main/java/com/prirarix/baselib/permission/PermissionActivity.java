/*
 * Runtime permission flow for activities: requestPermission calls the handler's onGranted at once
 * when every permission is already held, otherwise stores the handler and asks the system.
 * onRequestPermissionsResult then routes the outcome to onGranted, onDenied or onNeverAsk on that
 * stored handler.
 */
package com.prirarix.baselib.permission;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;

import com.prirarix.baselib.R;
import com.prirarix.baselib.widget.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class PermissionActivity extends FragmentActivity {
    /**
     * Only the most recent handler is kept; a second request made before the first result arrives
     * replaces it.
     */
    private PermissionHandler mHandler;

    public void requestPermission(String[] permissions, PermissionHandler handler) {
        if (PermissionUtils.hasPermissions(this, permissions)) {
            handler.onGranted();
            return;
        }
        mHandler = handler;
        // The request code is fixed at 1, and the result callback does not check it.
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Nothing happens for results that arrive when no handler has been stored.
        if (mHandler == null) {
            return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
            mHandler.onGranted();
        } else {
            List<String> l_permissions = Arrays.asList(permissions);
            List<String> neverAskPermissionNames = new ArrayList<>();
            // Collects each requested permission that is still not granted, e.g. of CAMERA granted
            // and STORAGE refused, only STORAGE.
            for (String permission : l_permissions) {
                if (!PermissionUtils.hasPermissions(this, new String[]{permission})) {
                    neverAskPermissionNames.add(permission);
                }
            }

            // When no rationale should be shown, onNeverAsk runs first; only if it returns false
            // is the PermissionUtils settings dialog shown.
            if (!PermissionUtils.shouldShowRationale(this, permissions)) {
                if (!mHandler.onNeverAsk(neverAskPermissionNames)) {
                    PermissionUtils.buildSettingsDialog(this, neverAskPermissionNames)
                            .show();
                }
            } else {
                mHandler.onDenied(this, neverAskPermissionNames);
            }
        }
    }

    public static abstract class PermissionHandler {
        boolean showToast;

        public PermissionHandler() {
        }

        public PermissionHandler(boolean showToast) {
            this.showToast = showToast;
        }

        public abstract void onGranted();

        /**
         * The default shows the permission_refused string as a toast; subclasses can override it
         * for a different reaction.
         */
        public void onDenied(Context ctx, List<String> neverAskPermissionNames) {
            ToastUtils.show(ctx, R.string.permission_refused);
        }

        /**
         * Returning true tells the activity the refusal was handled, so it shows no settings
         * dialog.
         */
        public boolean onNeverAsk(List<String> neverAskPermissionNames) {
            return false;
        }

        public boolean isShowToast() {
            return showToast;
        }
    }
}
