/*
 * Coordinates picking images and videos for the app through one shared instance that holds the
 * selection, the limits and the result callbacks. The start methods store this state and open
 * SelectPhotoActivity. addSelectedImage, confirmSelection, cancelSelection and applySelection then
 * move items between the selected and pending lists and deliver the result. Albums come from
 * MediaStore queries grouped by bucket id, with a combined album placed first. A content observer
 * on the image and video collections schedules a delayed reload whose result, with the selection
 * pruned, goes to registered listeners on the main thread. takePhoto checks the camera permission,
 * launches the capture and reports the saved file path.
 */
package com.prirarix.whistle.common.manager;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.baselib.permission.PermissionUtils;
import com.prirarix.baselib.util.LogPaths;
import com.prirarix.baselib.view.BaseActivity;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AlbumInfo;
import com.prirarix.whistle.common.entity.LocalImageInfo;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.baselib.widget.CommonListPopup;
import com.prirarix.whistle.module.album.view.SelectPhotoActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaPickerManager {
    private static final String TAG = MediaPickerManager.class.getSimpleName();
    /**
     * Result target for single-photo mode (selectMode 111); it is set by startPhotoSelect and
     * cleared by applySelection(false, ...) and resetState.
     */
    public PhotoTakenCallback photoCallback;
    /**
     * Result target for multi-select mode (selectMode 222); it is set by startSelect.
     */
    public ImageSelectCallback imageCallback;
    private static MediaPickerManager instance = null;
    /**
     * Application context, assigned once in the constructor and used for resources, intents and
     * the content resolver.
     */
    public Context context;
    private ContentResolver contentResolver;
    /**
     * loadMedia and showLimitTip recognise "mode_both" and "mode_only_video"; any other value,
     * including this default, is treated as images only.
     */
    public String mediaMode = "mode_only_image";
    /**
     * 111 means single-photo mode and 222 means multi-select mode; 0 follows a reset.
     * confirmSelection chooses which callback to call from this value.
     */
    public int selectMode;
    /**
     * Upper bound on selectedImages.size(), enforced by addSelectedImage.
     */
    public int maxCount;
    /**
     * 0 disables the video size check in addSelectedImage; otherwise it is a limit in megabytes.
     */
    public int maxVideoSizeMb;
    /**
     * 0 disables the video duration check in addSelectedImage; otherwise it is a limit in whole
     * seconds.
     */
    public int maxVideoSeconds;
    /**
     * Maps bucket id to album. It is cleared and refilled by each reload, and the constructor
     * replaces it with a synchronized view.
     */
    private Map<String, AlbumInfo> albumMap = new HashMap<>();
    /**
     * Maps a key built by cachePathKey to the first path that produced it.
     */
    private Map<String, String> pathKeyMap = new HashMap<>();
    /**
     * Called on the main thread after each observer-driven reload; a listener added twice is
     * called twice.
     */
    public List<AlbumsChangedListener> observers = new ArrayList<>();

    public interface AlbumSelectCallback {
        /**
         * The key is "album" or "camera", matching the option that produced the result; the list
         * is null when the result is a cancel.
         */
        public void onAlbumSelected(String key, ArrayList<LocalImageInfo> selectedAblums);
    }

    public interface AlbumsLoadedCallback {
        /**
         * Receives the album list from loadAlbumsAsync on the main thread; the list is empty if
         * the query threw.
         */
        public void onAlbumsLoaded(List<AlbumInfo> albumsLoaded);
    }

    public interface AlbumsChangedListener {
        /**
         * Receives each reload triggered by the content observer, with index 0 holding the
         * combined album.
         */
        public void onAlbumsChanged(List<AlbumInfo> albums);
    }

    public interface ImageSelectCallback {
        /**
         * Called from confirmSelection with the shared selectedImages list itself.
         */
        public void onImagesSelected(boolean isCancel, ArrayList<LocalImageInfo> selectedImages);
    }

    public interface PhotoTakenCallback {
        /**
         * photoPath is null whenever isCancel is true on the paths in this class.
         */
        public void onPhotoTaken(boolean isCancel, String photoPath);
    }

    /**
     * Debounces bursts of media changes: each change removes any pending refreshTask and reposts
     * it 500 ms later on the work handler. For example, three changes 100 ms apart cause one
     * reload, 500 ms after the last change.
     */
    private ContentObserver contentObserver = new ContentObserver(WhistleApplication.getInstance2().getMainHandler()) {
        @Override
        public synchronized void onChange(boolean selfChange) {
            AppLogger.debug(TAG, "contentObserver.onChange() is called and selfChange = " + selfChange);
            WhistleApplication.getInstance2().getWorkHandler().removeCallbacks(refreshTask);
            WhistleApplication.getInstance2().getWorkHandler().postDelayed(refreshTask, 500);
        }
    };

    /**
     * Runs on the work handler and always reloads from the media store (reload true). A failure is
     * printed and leaves the album list empty.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            AppLogger.debug(TAG, "contentObserver.onChange() is called and runable is running");
            final List<AlbumInfo> albums = new ArrayList<>();
            try {
                albums.addAll(queryAlbums(true));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // With no listeners registered, the reload still runs, but the selection is not pruned
            // and nothing is posted.
            if (observers.size() != 0) {
                // filterSelectedImages reads index 0, so it is skipped when the query threw and
                // produced no albums.
                if (!albums.isEmpty()) {
                    filterSelectedImages(albums);
                }
                // The same list instance built on the work thread is handed to every listener on
                // the main thread, in registration order.
                WhistleApplication.getInstance2().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < observers.size(); ++i) {
                            observers.get(i).onAlbumsChanged(albums);
                        }
                    }
                });
            }
        }

        // Index 0 is the combined album that queryAlbums inserts, and it holds images and videos.
        // Anything selected that is in neither of its lists is dropped.
        // The loop runs backwards so removals do not shift indexes still to be visited.
        private void filterSelectedImages(List<AlbumInfo> albums) {
            AlbumInfo album = albums.get(0);
            if (selectedImages.size() != 0) {
                for (int i = selectedImages.size() - 1; i >= 0; --i) {
                    if (!album.imageList.contains(selectedImages.get(i))
                            && !album.videoList.contains(selectedImages.get(i))) {
                        selectedImages.remove(i);
                    }
                }
            }
        }
    };


    /**
     * Current selection, shared by reference with callbacks. A reload replaces matching entries
     * with the newly loaded objects at the same index.
     */
    public ArrayList<LocalImageInfo> selectedImages = new ArrayList<>();
    /**
     * Items added by addSelectedImage since the last applySelection; confirming toggles each of
     * them against selectedImages.
     */
    public ArrayList<LocalImageInfo> pendingSelections = new ArrayList<>();
    /**
     * True while the source popup is open with no option clicked; the dismiss listener reports a
     * cancel only in that state.
     */
    private boolean pendingDismiss = true;
    /**
     * Picker screens registered by the caller; finishActivities ends them all.
     */
    private List<Activity> activities = new ArrayList<>();
    /**
     * When true, cancelSelection does nothing, and confirmSelection toggles pending items instead
     * of clearing the selection.
     */
    public boolean isZoneMode = false;

    public final void addObserver(AlbumsChangedListener observer) {
        observers.add(observer);
    }

    /**
     * Reloads the albums after the app itself has added media, as a media store change would.
     */
    public final void notifyChanged() {
        // Goes through the observer itself, so the same 500 ms debounce and work-thread reload
        // apply.
        contentObserver.onChange(false);
    }

    /**
     * type also becomes maxCount. Type 1 in the album option opens the single-photo picker; any
     * other value opens multi-select with that maximum. Zone mode is switched on before either
     * option can run.
     */
    public final void showSourceDialog(final BaseActivity activity, int type, final AlbumSelectCallback callback) {
        // Reset on each call so that closing the popup without a choice reports a null "album"
        // result.
        pendingDismiss = true;
        isZoneMode = true;
        maxCount = type;
        ArrayList<String> titles = new ArrayList<>();
        titles.add(activity.getString(R.string.mobileAlbumSelect));
        titles.add(activity.getString(R.string.cameraSelect));
        ArrayList<View.OnClickListener> listeners = new ArrayList<>();
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared so that a later dismissal of the popup does not also report a cancel.
                pendingDismiss = false;
                if (type != 1) {
                    // isZoneMode was set to true above, so the picker always starts in zone mode
                    // from this dialog.
                    startSelect(activity, type, isZoneMode, null, new ImageSelectCallback() {
                        @Override
                        public void onImagesSelected(boolean isCancel,
                                                     ArrayList<LocalImageInfo> selectedImageInfos) {
                            callback.onAlbumSelected("album", isCancel ? null : selectedImageInfos);
                        }
                    });

                } else {
                    startPhotoSelect(activity, true, new PhotoTakenCallback() {
                        @Override
                        public void onPhotoTaken(boolean isCancel, String photoPath) {
                            if (!isCancel) {
                                // The single photo becomes a one-item list with only imagePath
                                // set, so it has the same shape as a multi-select result.
                                ArrayList<LocalImageInfo> result = new ArrayList<>();
                                LocalImageInfo imageInfo = new LocalImageInfo();
                                imageInfo.imagePath = photoPath;
                                result.add(imageInfo);
                                callback.onAlbumSelected("album", result);
                                return;
                            }
                            callback.onAlbumSelected("album", null);
                        }
                    });
                }

            }
        });
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingDismiss = false;
                takePhoto(activity, new PhotoTakenCallback() {
                    @Override
                    public void onPhotoTaken(boolean isCancel, String photoPath) {
                        if (!isCancel) {
                            LocalImageInfo imageInfo = new LocalImageInfo();
                            // Stores the current time in milliseconds as a decimal string.
                            imageInfo.dateModified = System.currentTimeMillis() + "";
                            imageInfo.imagePath = photoPath;
                            imageInfo.isSelected = true;
                            // The boolean result is not checked: selectedImages is passed to the
                            // callback whether or not the photo was added.
                            addSelectedImage(imageInfo);
                            // Removing it from the pending list keeps a later applySelection
                            // toggle from dropping it from selectedImages again.
                            pendingSelections.remove(imageInfo);

                            // Passes the shared selection list itself, which still holds any
                            // earlier picks.
                            callback.onAlbumSelected("camera", selectedImages);
                            return;
                        }
                        callback.onAlbumSelected("camera", null);

                    }
                });
            }
        });
        CommonListPopup attachmentPopup = new CommonListPopup(activity, titles, listeners);
        attachmentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Still true only if neither option was clicked, so the dismissal counts as a
                // cancel.
                if (pendingDismiss) {
                    callback.onAlbumSelected("album", null);
                }
            }
        });
    }

    /**
     * Registers one observer on both the image and the video collection, with descendants
     * included, so changes to single item URIs also trigger a reload.
     */
    private MediaPickerManager(Context con) {
        if (context == null) {
            context = con;
            contentResolver = context.getContentResolver();
            contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
            contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
            // From here on, albumMap operations go through a synchronized wrapper around the
            // original HashMap.
            albumMap = Collections.synchronizedMap(albumMap);
        }
    }

    public static MediaPickerManager getInstance(Context con) {
        if (instance == null) {
            // Only the first caller's context is used, and only its application context is kept,
            // so the singleton holds no activity.
            instance = new MediaPickerManager(con.getApplicationContext());
        }
        return instance;
    }

    public final void addActivity(Activity activity) {
        activities.add(activity);
    }

    public final void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Activities stay in the list after finish(); only removeActivity takes them out. Null entries
     * are skipped.
     */
    public final void finishActivities() {
        for (int i = 0; i < activities.size(); ++i) {
            if (activities.get(i) != null) {
                activities.get(i).finish();
            }
        }
    }

    /**
     * Forces single-photo mode with maxCount 1 before the picker opens. The intent targets the
     * picker through the application context but is started from the given activity.
     */
    public final void startPhotoSelect(Activity activity, boolean needTakePhone, PhotoTakenCallback callback) {
        photoCallback = callback;
        selectMode = 111;
        maxCount = 1;
        Intent intent = new Intent();
        intent.setClass(context, SelectPhotoActivity.class);
        intent.putExtra("position", 0);
        intent.putExtra("select_mode", 111);
        intent.putExtra("need_take_phone", needTakePhone);
        intent.putExtra("can_rechoose", false);
        activity.startActivity(intent);
    }

    public final void startImageSelect(Activity activity, int max, ImageSelectCallback callback) {
        // Non-zone multi-select with no custom completion button text.
        startSelect(activity, max, false, null, callback);
    }

    /**
     * Stores mode, limit and callback on the singleton, then sends the same mode values and
     * mediaMode to the picker as extras.
     */
    public final void startSelect(Activity activity, int maxVal, boolean isZone, int[] selectedMediasTipTextId, ImageSelectCallback callback) {
        isZoneMode = isZone;
        maxCount = maxVal;
        imageCallback = callback;
        selectMode = 222;
        Intent intent = new Intent();
        intent.putExtra("select_mode", 222);
        intent.putExtra("is_for_zone", isZone);
        intent.putExtra("completeBtnTextId", selectedMediasTipTextId);
        intent.putExtra("key_select_mode", mediaMode);
        intent.setClass(context, SelectPhotoActivity.class);
        activity.startActivity(intent);
    }


    public final void showLimitTip() {

        // Picks the limit message by mediaMode and fills in maxCount, for example "at most 9" when
        // maxCount is 9.
        switch (mediaMode) {
            case "mode_both":
                ToastUtils.makeText(context.getString(R.string.select_video_image_limit_count, maxCount), Toast.LENGTH_SHORT).show();
                break;
            case "mode_only_video":
                ToastUtils.makeText(context.getString(R.string.select_video_limit_count, maxCount), Toast.LENGTH_SHORT)
                        .show();
                break;
            default:
                ToastUtils.makeText(context.getString(R.string.notice_pic_limit_count, maxCount), Toast.LENGTH_SHORT)
                        .show();
                break;
        }
    }

    /**
     * Checks in this order: the count limit, the 20 MB image limit, the video duration limit and
     * the video size limit. The first failure shows a toast and stops. It returns true only when
     * the item is appended to both selectedImages and pendingSelections. fileType 1 marks images
     * and 2 marks videos, as set by loadImages and loadVideos.
     */
    public final boolean addSelectedImage(LocalImageInfo info) {
        if (selectedImages.size() >= maxCount) {
            showLimitTip();
        } else {
            File file = new File(info.imagePath);
            // Images are limited to 20 MB
            if (1 == info.fileType && file.length() > 20971520L) {
                ToastUtils.makeText(context.getString(R.string.notice_img_size_limit_20m), Toast.LENGTH_SHORT).show();
            } else {
                if (2 == info.fileType) {
                    // videoTime is in milliseconds and integer division truncates, so 60999 ms
                    // counts as 60 s and passes a 60-second limit, while 61000 ms fails it.
                    if (0 != maxVideoSeconds && (info.videoTime / 1000) > maxVideoSeconds) {
                        ToastUtils.makeText(context.getString(R.string.video_time_limit_s, maxVideoSeconds), Toast
                                .LENGTH_SHORT)
                                .show();
                        return false;
                    }
                    // The limit is converted to bytes, so 50 MB means more than 52428800 bytes is
                    // rejected.
                    if (0 != maxVideoSizeMb && file.length() > maxVideoSizeMb * 1024 * 1024) {

                        ToastUtils.makeText(context.getString(R.string.video_size_limit_m, maxVideoSizeMb),
                                Toast.LENGTH_SHORT)
                                .show();
                        return false;
                    }
                }
                // The count is checked again; it is the same condition as the first check and
                // blocks adding past maxCount.
                if (selectedImages.size() < maxCount) {
                    selectedImages.add(info);
                    pendingSelections.add(info);
                    return true;
                } else {
                    showLimitTip();
                }
            }

        }
        return false;
    }

    public final void confirmSelection() {
        // Snapshots are taken because applySelection(false, ...) in non-zone mode nulls both
        // callbacks and resets selectMode before they are used.
        finishActivities();
        PhotoTakenCallback tempPhotoCallback = photoCallback;
        ImageSelectCallback tempImageCallback = imageCallback;
        int tempSelectMode = selectMode;
        applySelection(isZoneMode, true);

        // Single-photo mode reports (true, null) to the photo callback. Other modes pass
        // selectedImages as it stands after applySelection has run.
        if (tempSelectMode == 111) {
            if (tempPhotoCallback != null) {
                tempPhotoCallback.onPhotoTaken(true, null);
            }
        } else {
            if (tempImageCallback != null) {
                tempImageCallback.onImagesSelected(true, selectedImages);
            }
        }
    }

    public final void cancelSelection() {
        // In zone mode a cancel leaves the screens open and keeps every selection field.
        if (!isZoneMode) {
            finishActivities();
            resetState();
        }
    }

    /**
     * With isConfirm false, it drops the callbacks, the selection and the limits. With isConfirm
     * and isFromConfirm both true, it toggles each pending item: starting with selected [A] and
     * pending [A, B], the result is [B]. In every case the pending list ends empty.
     */
    public final void applySelection(boolean isConfirm, boolean isFromConfirm) {
        if (!isConfirm) {
            photoCallback = null;
            imageCallback = null;
            selectedImages.clear();
            maxCount = 0;
            selectMode = 0;
        } else if (isFromConfirm) {
            for (LocalImageInfo info : pendingSelections) {
                if (selectedImages.contains(info)) {
                    selectedImages.remove(info);
                } else {
                    selectedImages.add(info);
                }
            }
        }
        pendingSelections.clear();
    }

    /**
     * Restores the selection, mode and limit fields to their declared defaults. Observers,
     * registered activities, loaded albums and path keys are kept.
     */
    public final void resetState() {
        photoCallback = null;
        imageCallback = null;
        selectedImages.clear();
        pendingSelections.clear();
        maxCount = 0;
        selectMode = 0;
        mediaMode = "mode_only_image";
        maxVideoSizeMb = 0;
        maxVideoSeconds = 0;
        isZoneMode = false;
    }

    public final void takePhoto(final BaseActivity activity, final PhotoTakenCallback callback) {
        // API 23 and later request the camera permission at runtime; older versions only check the
        // permission granted at install and show a dialog if it is missing. Every refusal path
        // reports (true, null).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermission(new String[]{Manifest.permission.CAMERA}, new PermissionActivity
                    .PermissionHandler() {
                @Override
                public final void onGranted() {
                    launchCamera(activity, callback);
                }

                @Override
                public final boolean onNeverAsk(List<String> permissions) {
                    callback.onPhotoTaken(true, null);
                    // The callback runs before the base handler, whose return value is passed
                    // through.
                    return super.onNeverAsk(permissions);
                }

                @Override
                public final void onDenied(Context context, List<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    callback.onPhotoTaken(true, null);
                }
            });
        } else {
            if (!PermissionUtils.hasPermissions(activity, new String[]{Manifest.permission.CAMERA})) {
                String message = activity.getString(R.string.permission_not_get_msg, PermissionUtils
                        .getPermissionName(activity, Manifest.permission.CAMERA));
                WhistleUtils.showSingleButtonDialogText(activity, activity.getString(R.string.tips), message, activity.getString(R.string.ok_ok), false, null);
                callback.onPhotoTaken(true, null);
            } else {
                launchCamera(activity, callback);
            }
        }
    }

    /**
     * Builds the target file <storage root>/DCIM/Camera/IMG_<yyyyMMdd_HHmmss>.jpg and starts the
     * capture with it as output. If storage is unavailable or the directory cannot be made,
     * photoFile stays null. If getUriForFile then returns null, the method returns without calling
     * the callback.
     */
    private void launchCamera(final BaseActivity activity, final PhotoTakenCallback callback) {

        File photoFile = null;
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (LogPaths.isStorageAvailable()) {
            File cameraDir = new File(LogPaths.getStorageRoot() + "/DCIM/Camera");
            // The first mkdirs attempt runs unconditionally. The free-space check and a second
            // attempt happen only when the directory still does not exist.
            cameraDir.mkdirs();
            boolean canCreate = true;
            if (!cameraDir.exists()) {
                // Give up when less than 2% of the storage is free
                StatFs statFs = new StatFs(LogPaths.getStorageRoot());
                long blockSize = statFs.getBlockSize();
                long blockCount = statFs.getBlockCount();
                // Free fraction equals available blocks over total blocks; 1000 free of 100000
                // gives 0.01, which is below 0.02, so no file is created.
                if ((float) (statFs.getAvailableBlocks() * blockSize) / (blockSize * blockCount) < 0.02) {
                    ToastUtils.makeText(WhistleApplication.getInstance2().getString(R.string.storage_is_full),
                            Toast.LENGTH_SHORT).show();
                    canCreate = false;
                } else if (!cameraDir.mkdirs()) {
                    AppLogger.debug("MediaUtils", "failed to create directory");
                    canCreate = false;
                }
            }
            if (canCreate) {
                // Names have one-second resolution, so two captures within the same second map to
                // the same file name.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                photoFile = new File(cameraDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            }
        } else {
            ToastUtils.makeText(WhistleApplication.getInstance2().getString(R.string.sdcard_not_found),
                    Toast.LENGTH_SHORT).show();
        }
        Uri uri = WhistleUtils.getUriForFile(activity, photoFile);
        if (uri == null) {
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        final File outputFile = photoFile;
        // Only results for request code 101 are handled; the listener returns true for every code.
        int requestCode = 101;
        activity.startActivityForResult(intent,
                requestCode,
                new PreferenceManager.OnActivityResultListener() {
                    @Override
                    public boolean onActivityResult(int requestCode,
                                                    int resultCode, Intent data) {
                        if (requestCode == 101) {
                            if (resultCode == Activity.RESULT_OK) {
                                callback.onPhotoTaken(
                                        false,
                                        outputFile.getPath());
                                // The media scan is requested after the callback, using the
                                // application context.
                                WhistleUtils.scanMediaFile(context, outputFile);
                            } else {
                                callback.onPhotoTaken(true, null);
                            }

                            // Exit animation for the capture screen; the matching enter animation
                            // is set after the launch below.
                            activity.overridePendingTransition(R.anim.act_no_anim, R.anim.act_bottom_out);
                        }
                        return true;
                    }
                });
        activity.overridePendingTransition(R.anim.act_bottom_in, R.anim.act_no_anim);
    }


    /**
     * Loads into albumMap according to mediaMode, then marks the media as loaded even when a query
     * returned no cursor.
     */
    private synchronized void loadMedia() {
        switch (mediaMode) {
            case "mode_both":
                loadImages();
                loadVideos();
                break;
            case "mode_only_video":
                loadVideos();
                break;
            default:
                loadImages();
                break;

        }
        mediaLoaded = true;
    }

    /**
     * Queries every external image without a sort order and groups the rows into albums by bucket
     * id, creating each album on first sight. Each album's count is the number of image rows it
     * received.
     */
    private synchronized void loadImages() {
        final String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media
                .BUCKET_ID, MediaStore.Images.ImageColumns.PICASA_ID, MediaStore.Images.Media.DATA, MediaStore
                .Images
                .Media.DISPLAY_NAME,
                MediaStore.Images
                        .Media.TITLE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images
                        .ImageColumns.DATE_MODIFIED

        };
        Cursor cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int albumIdCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
                int pathIdCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int fileSizeCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                int fileNameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                int titleCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
                int imageIdCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int bucketnameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int picasaIdCol = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.PICASA_ID);
                int lastModifiedCol = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);
                do {
                    String imageId = cursor.getString(imageIdCol);
                    String picasaId = cursor.getString(picasaIdCol);
                    String pathId = cursor.getString(pathIdCol);
                    String size = cursor.getString(fileSizeCol);
                    String fileName = cursor.getString(fileNameCol);
                    String photoTitle = cursor.getString(titleCol);
                    String bucketname = cursor.getString(bucketnameCol);
                    String albumId = cursor.getString(albumIdCol);
                    String lastModified = cursor.getString(lastModifiedCol);

                    AlbumInfo album = albumMap.get(albumId);
                    if (album == null) {
                        album = new AlbumInfo();
                        album.id = albumId;
                        albumMap.put(albumId, album);
                        album.albumName = (bucketname);
                    }
                    album.count++;
                    LocalImageInfo imageInfo = new LocalImageInfo();
                    imageInfo.setFileType(1);
                    imageInfo.imageId = imageId;
                    imageInfo.imagePath = pathId;
                    imageInfo.dateModified = lastModified;
                    // Matching uses LocalImageInfo.equals, so a freshly built object can match an
                    // entry already in the selection.
                    imageInfo.isSelected = selectedImages.contains(imageInfo);
                    album.imageList.add(imageInfo);
                    if (imageInfo.isSelected) {
                        // The old entry is swapped for the new object at the same index, so
                        // selection order is kept and the selection points at the loaded items.
                        int index = selectedImages.indexOf(imageInfo);
                        selectedImages.remove(index);
                        selectedImages.add(index, imageInfo);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            for (Map.Entry<String, AlbumInfo> entry : albumMap.entrySet()) {
                // Each album's image list is reversed, so the last row returned by the query comes
                // first.
                Collections.reverse(entry.getValue().imageList);
            }
        }
    }

    /**
     * Same grouping as loadImages, counted in videoCount with durations in milliseconds. Iteration
     * uses moveToNext from before the first row, so an empty cursor skips the loop, and
     * mediaLoaded is set only when a cursor was returned.
     */
    private synchronized void loadVideos() {
        final String[] projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media
                .BUCKET_ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media
                .TITLE, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media
                .DATE_MODIFIED, MediaStore.Video.Media.DURATION
        };
        Cursor cursor = contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            int albumIdCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID);
            int pathIdCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int fileSizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
            int fileNameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
            int titleCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
            int videoIdCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int bucketnameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            int lastModifiedCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
            int duration = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);

            while (cursor.moveToNext()) {
                String videoId = cursor.getString(videoIdCol);
                String pathId = cursor.getString(pathIdCol);
                String size = cursor.getString(fileSizeCol);
                String fileName = cursor.getString(fileNameCol);
                String photoTitle = cursor.getString(titleCol);
                String bucketname = cursor.getString(bucketnameCol);
                String albumId = cursor.getString(albumIdCol);
                String lastModified = cursor.getString(lastModifiedCol);
                long videoTime = cursor.getLong(duration);

                AlbumInfo album = albumMap.get(albumId);
                if (album == null) {
                    album = new AlbumInfo();
                    album.id = albumId;
                    albumMap.put(albumId, album);
                    album.albumName = (bucketname);
                }
                album.videoCount++;

                LocalImageInfo imageInfo = new LocalImageInfo();
                imageInfo.setFileType(2);
                imageInfo.imageId = videoId;
                imageInfo.imagePath = pathId;
                imageInfo.dateModified = lastModified;
                imageInfo.videoTime = videoTime;
                imageInfo.isSelected = selectedImages.contains(imageInfo);
                album.videoList.add(imageInfo);
                if (imageInfo.isSelected) {
                    int i = selectedImages.indexOf(imageInfo);
                    selectedImages.remove(i);
                    selectedImages.add(i, imageInfo);
                }
            }
            cursor.close();
            for (Map.Entry<String, AlbumInfo> entry : albumMap.entrySet()) {
                Collections.reverse(entry.getValue().videoList);
            }
            mediaLoaded = true;
        }
    }

    /**
     * Lets queryAlbums(false) reuse albumMap after the first load; it is set even when the queries
     * produced no rows.
     */
    private boolean mediaLoaded = false;

    /**
     * The condition reduces to reload || !mediaLoaded. The result always starts with a
     * "recent_list" album that merges every album's images and videos, each list sorted by
     * LocalImageInfo's ordering. The other albums follow in map iteration order, which is not
     * fixed.
     */
    private synchronized List<AlbumInfo> queryAlbums(boolean reload) {
        if (reload || (!reload && !mediaLoaded)) {
            albumMap.clear();
            loadMedia();
        }
        AlbumInfo recentAlbum = new AlbumInfo();
        recentAlbum.albumName = context.getString(R.string.all_photo);
        recentAlbum.id = "recent_list";
        List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
        for (Map.Entry<String, AlbumInfo> entry : albumMap.entrySet()) {
            albums.add(entry.getValue());
            recentAlbum.imageList.addAll(entry.getValue().imageList);
            recentAlbum.videoList.addAll(entry.getValue().videoList);
        }
        // The combined album's counts come from its merged list sizes, not from adding up the
        // per-album counters.
        recentAlbum.count = recentAlbum.imageList.size();
        recentAlbum.videoCount = recentAlbum.videoList.size();
        Collections.sort(recentAlbum.imageList);
        Collections.sort(recentAlbum.videoList);
        albums.add(0, recentAlbum);
        return albums;
    }

    /**
     * Starts a new thread on each call. The callback is always posted to the main handler, with an
     * empty list if the query threw.
     */
    public final void loadAlbumsAsync(final boolean reload, final AlbumsLoadedCallback albumsLoadedCallback) {
        new Thread() {
            public void run() {
                final List<AlbumInfo> albums = new ArrayList<>();
                try {
                    albums.addAll(queryAlbums(reload));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                WhistleApplication.getInstance2().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        albumsLoadedCallback.onAlbumsLoaded(albums);
                    }
                });
            }
        }.start();

    }

    /**
     * Builds the key "<lastModified ms>_<length>", for example "12345_2048", and keeps the first
     * path seen for each key. If lastModified is 0, as for a missing file, thread CPU time is
     * used, so repeated calls can give different keys. A null or empty path returns "".
     */
    public final String cachePathKey(String path) {
        String keyModifiedTime = "";
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            long time = file.lastModified();
            if (time == 0) {
                time = SystemClock.currentThreadTimeMillis();
            }
            String key = String.valueOf(time) + "_" + file.length();
            // A second path with the same time and length keeps the earlier mapping, so
            // getCachedPath returns the first path for that key.
            if (!pathKeyMap.containsKey(key)) {
                pathKeyMap.put(key, path);

            }
            keyModifiedTime = key;
        }
        return keyModifiedTime;
    }

    /**
     * Returns null for a key that cachePathKey never stored.
     */
    public final String getCachedPath(String key) {
        return pathKeyMap.get(key);
    }
}
