package com.prirarix.whistle.module.browser.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.PopupWindow;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.fileselector.util.FileSelectorConstants;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.LocalImageInfo;
import com.prirarix.whistle.common.manager.MediaPickerManager;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.baselib.widget.CommonListPopup;
import com.prirarix.whistle.module.browser.view.InnerBrowser;
import com.prirarix.whistle.module.notice.view.AttachmentSelectActivity;

import java.util.ArrayList;

public class FileChooser {
    private static final String TAG     = FileChooser.class.getSimpleName();
    /**
     * Resolved once, when the class is initialized, and reused by every show call.
     */
    private static WhistleApplication app =
            WhistleApplication.getInstance2();

    // 菜单项是否被点击，未点击而关闭菜单时回调空值
    private static boolean clicked = false;

    /**
     * The callback is raw, so it can carry either a single Uri or a Uri array. isImage decides
     * both which picker the first item opens and which of those two shapes is delivered.
     */
    public static void show(final InnerBrowser browser, final ValueCallback callback,
           final boolean isImage) {
        final Intent intent = new Intent(browser, AttachmentSelectActivity.class);
        intent.putExtra(FileSelectorConstants.EXTRA_SOURCE_CLASS, InnerBrowser.class.getName());
        intent.putExtra(FileSelectorConstants.EXTRA_MULTI_MODE, true);
        // Image requests ask the file selector for one item, which matches the uris[0] delivery in
        // its result handler.
        intent.putExtra(FileSelectorConstants.EXTRA_SINGLE_CHOICE, isImage);
        // Reset before the popup is built, so a true value left over from an earlier popup cannot
        // suppress the null on dismiss.
        clicked = false;

        ArrayList<String> menus = new ArrayList<>();
        // Two menu labels. Their order must match the listener list below: index 0 is the photo or
        // image picker and index 1 is the file selector.
        menus.add("\u9009\u62e9\u7167\u7247\u4e0a\u4f20");
        menus.add("\u9009\u62e9\u6587\u4ef6\u4e0a\u4f20");

        ArrayList<View.OnClickListener> listeners = new ArrayList<>();
        listeners.add(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                // Set before any picker starts, so a later dismiss of the popup does not also send
                // null to the callback.
                clicked = true;
                if (isImage) {
                    app.appStateManagerRef.startPhotoSelect(browser, true, new MediaPickerManager.PhotoTakenCallback() {
                        @Override
                        public void onPhotoTaken(boolean canceled, String imagePath) {
                            // A cancel or an empty path still answers the callback with null. The
                            // state manager is reset on both exits of this method.
                            if (canceled || TextUtils.isEmpty(imagePath)) {
                                callback.onReceiveValue(null);
                                app.appStateManagerRef.resetState();
                                return;
                            }
                            callback.onReceiveValue(Uri.parse("file://" + imagePath));
                            AppLogger.debug(TAG, "img selected --> " + imagePath);
                            app.appStateManagerRef.resetState();
                        }
                    });
                } else {
                    // Multi-image path. The picker is given 5 and reports a list of
                    // LocalImageInfo.
                    app.appStateManagerRef.startImageSelect(browser, 5, new MediaPickerManager.ImageSelectCallback() {
                        @Override
                        public void onImagesSelected(boolean canceled, ArrayList<LocalImageInfo> images) {
                            if (canceled || ListUtils.isEmpty(images)) {
                                callback.onReceiveValue(null);
                                return;
                            }
                            Uri[] urls = new Uri[images.size()];
                            for (int i = 0; i < images.size(); i++) {
                                urls[i] = Uri.parse("file://" + images.get(i).getImagePath());
                                AppLogger.debug(TAG, "img selected --> " + images.get(i).getImagePath());
                            }
                            callback.onReceiveValue(urls);
                        }
                    });
                }
            }
        });
        listeners.add(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                clicked = true;
                // Request code 10000. The anonymous listener handles the result instead of the
                // activity's own onActivityResult.
                browser.startActivityForResult(intent, 10000,
                        new PreferenceManager.OnActivityResultListener() {
                            @Override
                            public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
                                if (resultCode == Activity.RESULT_OK) {
                                    ArrayList<String> selected = intent.getStringArrayListExtra(FileSelectorConstants.EXTRA_RESULT_PATHS);
                                    if (ListUtils.isEmpty(selected)) {
                                        callback.onReceiveValue(null);
                                    } else {
                                        Uri[] uris = new Uri[selected.size()];
                                        for (int i = 0; i < selected.size(); i++) {
                                            uris[i] = Uri.parse("file://" + selected.get(i));
                                        }
                                        // With isImage only the first URI is sent as a single Uri.
                                        // Otherwise the whole array is sent.
                                        callback.onReceiveValue(isImage ? uris[0] : uris);
                                        AppLogger.debug(TAG, "file selected --> " + uris.length);
                                    }
                                } else {
                                    // Any result code other than RESULT_OK, such as a cancel,
                                    // yields null.
                                    callback.onReceiveValue(null);
                                }

                                return true;
                            }
                        });
            }
        });

        CommonListPopup popup = new CommonListPopup(browser, menus, listeners);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Only reached without a click when the user closes the popup some other way. The
                // web page still gets a null answer then.
                if (!clicked) {
                    callback.onReceiveValue(null);
                }
            }
        });
    }

}
