package com.prirarix.baselib.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.prirarix.baselib.R;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runtime permission checks, and the names and settings dialog shown when one is refused.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * Whether external storage, which the app needs before it can start, may be written.
     */
    public static boolean isGranted(Context context) {
        return hasPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the system would still show its request dialog for any of the permissions, that is,
     * whether none of them was refused with "don't ask again".
     */
    public static boolean shouldShowRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The readable names of the permissions' groups, joined with "、", each named once.
     */
    public static String getPermissionNames(Context context, List<String> permissions) {
        Set<String> names = new LinkedHashSet<>();
        for (String permission : permissions) {
            names.add(getPermissionName(context, permission));
        }
        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            if (builder.length() > 0) {
                builder.append("、");
            }
            builder.append(name);
        }
        return builder.toString();
    }

    public static String getPermissionName(Context context, String permission) {
        int res;
        switch (permission) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                res = R.string.permission_name_storage;
                break;
            case Manifest.permission.CAMERA:
                res = R.string.permission_name_camera;
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                res = R.string.permission_name_location;
                break;
            case Manifest.permission.RECORD_AUDIO:
                res = R.string.permission_name_microphone;
                break;
            default:
                return permission.substring(permission.lastIndexOf('.') + 1);
        }
        return context.getString(res);
    }

    /**
     * A dialog that names the refused permissions and offers the app's system settings page.
     */
    public static AlertDialog buildSettingsDialog(final Activity activity, List<String> permissions) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_title)
                .setMessage(activity.getString(R.string.permission_settings_msg, getPermissionNames(activity, permissions)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.permission_go_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .create();
    }
}
