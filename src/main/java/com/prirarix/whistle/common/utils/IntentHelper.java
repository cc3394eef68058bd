package com.prirarix.whistle.common.utils;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.module.album.view.AlbumPreviewActivity;
import com.prirarix.whistle.module.notice.view.NoticeDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Screens reached by an intent: links opened from outside, system settings, WeChat and the
 * big-image preview.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    /**
     * A link opened from outside while the app runs: a link to a notice (query "msg_id") opens
     * that notice; other links are ignored.
     */
    public static void handleViewIntent(Intent intent) {
        // Only links with a "msg_id" query parameter are handled; any other link, or an intent
        // with no data, does nothing.
        if (intent.getData() == null || CommonUtils.getQueryParam(intent, "msg_id") == null) {
            return;
        }
        WhistleApplication application = WhistleApplication.getInstance2();
        Intent target = new Intent(application, NoticeDetailActivity.class);
        target.setAction(Intent.ACTION_VIEW);
        // The whole link is passed on, so the notice screen gets msg_id from it.
        target.setData(intent.getData());
        // Needed because the activity is started from the application, not from an activity.
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(target);
    }

    /**
     * The system page with the settings of the app (permissions, notifications).
     */
    public static void openAppSettings(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The settings screen needs a "package:" URI naming the app.
        intent.setData(Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts WeChat; throws ActivityNotFoundException when it is not installed.
     */
    public static void launchWechat(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        // Null when the package is not installed or has no launcher screen.
        if (intent == null) {
            throw new ActivityNotFoundException("WeChat is not installed");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Shows the images full screen from the one at index, with a save button; the preview grows
     * out of the tapped view when there is one.
     */
    public static void openImagePreview(Context context, List<String> imagePaths, View view, int index) {
        Intent intent = buildPreviewIntent(context, imagePaths, index);
        intent.putExtra("canSave", true);
        if (view != null) {
            // The preview grows from the whole bounds of the view, from (0, 0) to its width and
            // height.
            context.startActivity(intent, ActivityOptions.makeScaleUpAnimation(view, 0, 0,
                    view.getWidth(), view.getHeight()).toBundle());
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Shows the images full screen from the one at index; a long press offers the image's
     * actions.
     */
    public static void openImagePreviewOnLongClick(Context context, List<String> imagePaths, int index) {
        Intent intent = buildPreviewIntent(context, imagePaths, index);
        intent.putExtra("CAN_LONG_PRESSED", true);
        context.startActivity(intent);
    }

    private static Intent buildPreviewIntent(Context context, List<String> imagePaths, int index) {
        Intent intent = new Intent(context, AlbumPreviewActivity.class);
        intent.putExtra("previewType", AlbumPreviewActivity.PreviewType.GIFT_IMAGE.getValue());
        // Copied into an ArrayList, which is Serializable, as the extra requires.
        intent.putExtra("imageList", new ArrayList<>(imagePaths));
        intent.putExtra("SHOW_ITEM", index);
        return intent;
    }
}
