/*
 * Lets a page get a video, either by recording one or by picking from the album, and returns the
 * result as JSON entries that hold localId, previewId and, for videos, duration. execute reads
 * sourceType and sends the request one of three ways: to a two-item menu, to a permission check
 * that leads to the recorder, or straight to the picker. The recorder answers through an
 * activity-result listener registered on the browser. The picker answers through a callback stored
 * on the picker manager singleton. Video entries on both paths are built by createVideoJson, and
 * failures, cancels and successes all go through the base class send methods.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.common.entity.LocalImageInfo;
import com.prirarix.whistle.common.manager.MediaPickerManager;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.FileUtils;
import com.prirarix.baselib.widget.CommonListPopup;
import com.prirarix.whistle.module.album.view.SelectPhotoActivity;
import com.prirarix.whistle.module.videorecord.recordlib.utils.VideoUtils;
import com.prirarix.whistle.module.videorecord.view.RecordVideoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseVideoCommand extends BrowserCommand {

    /**
     * Keys read from the page's params, each passed to JsonHelper with its own default.
     */
    private final String KEY_SOURCE_TYPE = "sourceType";
    private final String KEY_COUNT = "count";
    private final String KEY_MEDIA_TYPE = "mediaType";
    private final String KEY_SIZE_TYPE = "sizeType";
    private final String KEY_TIME_LIMIT = "timeLimit";
    private final String KEY_SIZE_LIMIT = "sizeLimit";

    private final String KEY_TIME_LIMIT_TOAST = "timeLimitToast";
    private final String KEY_NAVIGATION_TITLE = "navigationTitle";

    //广场
    private final String KEY_SHOW_VIDEO_SQUARE = "isShowVideoSquare";
    //广场自动发表倒计时
    private final String KEY_AUTO_LUNCH_LIMIT_TIME = "autoLuanchLimitTime";

    /** Set when an item of the source menu is tapped, so closing the menu sends no cancel. */
    private boolean sourceChosen;

    public ChooseVideoCommand(BrowserProxy proxy, String packageName, String callId) {
        super(proxy, packageName, callId);
    }

    @Override
    public void execute(final JSONObject params) {
        try {
            // A missing sourceType fails at once and opens neither the menu nor the picker.
            if (!params.has(KEY_SOURCE_TYPE)) {
                sendFailedResult(KEY_SOURCE_TYPE + " 参数不存在！");
                return;
            }
            // sourceType is a list of strings, so a page can offer both sources; for example
            // ["album"] goes only to the picker and ["camera","album"] shows the menu.
            List<String> sourceTypes = JsonHelper.getObjectList(params, KEY_SOURCE_TYPE, String.class);
            String cameraType = "camera";
            String albumType = "album";
            boolean isUploadVideoFromCamera = sourceTypes.contains(cameraType);
            boolean isUploadVideoFromAlbum = sourceTypes.contains(albumType);
            // Only the exact values "camera" and "album" count; any other strings are ignored.
            if (isUploadVideoFromCamera && isUploadVideoFromAlbum) {
                //  录制视频上传 & 选择视频上传
                showChooseVideoPup(params);
            } else if (isUploadVideoFromCamera) {
                //  录制视频上传
                checkPermission(params);
            } else if (isUploadVideoFromAlbum) {
                //  选择视频上传
                intentAlbum(params);
            } else {
                // Reached when neither value is present, for example with an empty list or
                // ["gallery"].
                sendFailedResult(" 参数错误！");
                return;
            }

        } catch (Exception e) {
            // Any exception from reading params or from the routed calls becomes a failure that
            // carries the exception message.
            sendFailedResult("error: " + e.getMessage());
        }
    }

    /**
     * 选择拍摄视频 和相册选择视频 弹窗
     */
    private void showChooseVideoPup(final JSONObject params) {

        // 视频录制
        final ArrayList<String> menuStrs = new ArrayList<>();
        // Labels and listeners are paired by position: index 0 records a video and index 1 opens
        // the album.
        menuStrs.add("录制视频上传");
        menuStrs.add("选择视频上传");

        ArrayList<View.OnClickListener> listeners = new ArrayList<>();
        View.OnClickListener intentRecord = new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View view) {
                // The flag is set before acting, so the dismiss listener below does not also send
                // a cancel for this choice.
                sourceChosen = true;
                checkPermission(params);
            }
        };

        View.OnClickListener intentAlbum = new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View view) {
                sourceChosen = true;
                ChooseVideoCommand.this.intentAlbum(params);
            }
        };

        listeners.add(intentRecord);
        listeners.add(intentAlbum);

        // The popup gets the browser activity, the labels and the listeners in matching order.
        CommonListPopup bottomMenuPopup = new CommonListPopup(proxy.getBrowser(), menuStrs, listeners);
        // Closing the menu without a choice tells the page it was cancelled.
        bottomMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!sourceChosen) {
                    sendCancelResult();
                }
            }
        });
    }

    /**
     * 页面跳转及跳转页面回调
     * @param params
     */
    private void intentRecord(JSONObject params) {

        // 视频录制
        int chooseTimeLimit = JsonHelper.getInt(params, KEY_TIME_LIMIT, 0);
        int downTime = JsonHelper.getInt(params, KEY_AUTO_LUNCH_LIMIT_TIME, 0);
        String title = JsonHelper.getString(params, KEY_NAVIGATION_TITLE);
        String toast = JsonHelper.getString(params, KEY_TIME_LIMIT_TOAST);
        int showSquare = JsonHelper.getInt(params, KEY_SHOW_VIDEO_SQUARE, 0);

        // 选择视频时长
        int duration = chooseTimeLimit;
        // A missing or non-positive timeLimit falls back to 60, so timeLimit 0 gives a duration of
        // 60 while 30 stays 30.
        if (chooseTimeLimit <= 0) {
            duration = 60;
        }
        Intent intent = new Intent(proxy.getBrowser(), RecordVideoActivity.class);
        intent.putExtra("duration", duration);
        intent.putExtra("down_time", downTime);
        // The title and its toast are added only when a title is present; the toast is passed as
        // read, even if it is empty.
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("question", title);
            intent.putExtra("question_toast", toast);
        }
        // isShowVideoSquare arrives as an int, and only the value 1 becomes a true extra.
        intent.putExtra("show_square", (1 == showSquare));
        // record_type follows the title: 257 when there is no title and 258 when there is one.
        int type = TextUtils.isEmpty(title) ? 257 : 258;
        intent.putExtra("record_type", type);

        // 927 is the request code the listener checks, so results for any other request are
        // ignored here.
        proxy.getBrowser().startActivityForResult(intent, 927, new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == 927 && resultCode == Activity.RESULT_OK) {
                    AppLogger.debug("ChooseVideoCommand", "------record success-----RESULT_OK----");
                    // result_code picks the reply: 1 sends the recorded video and thumbnail paths,
                    // 3 sends a cancel with isJumpVideoSquare set to 1, and 2 sends a plain
                    // cancel; any other value, or a result other than RESULT_OK, sends nothing.
                    switch (data.getIntExtra("result_code", 0)) {
                        case 1:
                            String path = data.getStringExtra("video_path");
                            String thumb = data.getStringExtra("image_path");
                            sendSucceedResult(createSuccResult(path, thumb));
                            break;
                        case 3:
                            JSONObject res = new JSONObject();
                            JsonHelper.putInt(res, "isJumpVideoSquare", 1);
                            sendCancelResult(res);
                            break;
                        case 2:
                            sendCancelResult();
                            break;
                    }
                }
                // Returns true for every result, including those with other request codes.
                return true;
            }
        });
    }

    /**
     * 创建成功回调数据
     * @param videoCachePath
     * @param thumbCachePath
     * @return
     */
    private JSONObject createSuccResult(String videoCachePath, String thumbCachePath) {
        // Wraps a single video entry as {"videos":[entry]}; if the put throws, the exception is
        // only printed and the array stays empty.
        JSONObject result = new JSONObject();
        JSONArray videos = new JSONArray();
        try {
            videos.put(0, createVideoJson(videoCachePath, thumbCachePath));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonHelper.putObject(result, "videos", videos);
        return result;
    }

    private JSONObject createVideoJson(String videoCachePath, String thumbCachePath) {
        JSONObject videoJson = new JSONObject();
        String videoUrl = videoCachePath;
        String imgUrl = thumbCachePath;
        // cachePathKey turns each path into a key, which is wrapped as a file URL with a mediaType
        // suffix so the page can tell the video id from the image id.
        JsonHelper.putString(videoJson, "localId", BrowserProxy.wrapFileSchema(application.appStateManagerRef.cachePathKey(videoUrl)) + "&mediaType=video");
        JsonHelper.putString(videoJson, "previewId", BrowserProxy.wrapFileSchema(application.appStateManagerRef.cachePathKey(imgUrl)) + "&mediaType=image");
        // The cast applies before the division, so a duration in milliseconds is cut to whole
        // seconds; for example 65432 becomes 65.
        JsonHelper.putInt(videoJson, "duration", (int)VideoUtils.getVideoDuration(videoCachePath) / 1000);
        return videoJson;
    }


    /**
     * 检查权限
     */
    private void checkPermission(final JSONObject params){

        // All three permissions are asked for together, and only onGranted leads on to the
        // recorder.
        proxy.getBrowser().requestPermission(new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionActivity.PermissionHandler() {
                    @Override
                    public void onGranted() {
                        intentRecord(params);
                    }

                    @Override
                    public void onDenied(Context context, List<String> permissions) {
                        // The base class handler runs first, then the page is told the recorder
                        // cannot be used.
                        super.onDenied(context, permissions);
                        sendFailedResult("没有给予录制视频需要的权限，该功能无法使用！");
                    }

                    @Override
                    public boolean onNeverAsk(List<String> permissions) {
                        sendFailedResult("没有给予录制视频需要的权限，该功能无法使用！");
                        // The failure is sent before the base class decides what value to return.
                        return super.onNeverAsk(permissions);
                    }
                });
    }

    private void intentAlbum(final JSONObject params) {
        // 选择视频个数
        int count = JsonHelper.getInt(params, KEY_COUNT, 5);
        // 选择媒体类型
        List<String> mediaType = JsonHelper.getObjectList(params, KEY_MEDIA_TYPE, String.class);
        // 视频时间限制
        int timeLimit = JsonHelper.getInt(params, KEY_TIME_LIMIT, 0);
        // 视频大小限制
        int sizeLimit = JsonHelper.getInt(params, KEY_SIZE_LIMIT, 0);
        // The shared manager's selection is cleared and its limits are set before the picker
        // opens; an absent limit is stored as 0.
        final MediaPickerManager manager = application.appStateManagerRef;
        manager.selectedImages.clear();
        manager.maxVideoSizeMb = sizeLimit;
        manager.maxVideoSeconds = timeLimit;
        // 选择视频 and 照片
        if (mediaType.contains("image") && mediaType.contains("video")) {
            manager.mediaMode = "mode_both";
        } else if (mediaType.contains("video")) {
            // 选择视频
            manager.mediaMode = "mode_only_video";
        } else {
            // 选择照片，默认模式
            manager.mediaMode = "mode_only_image";
        }
        MediaPickerManager.ImageSelectCallback imageSelectCallback = new MediaPickerManager.ImageSelectCallback() {
            @Override
            public void onImagesSelected(boolean isCancel, ArrayList<LocalImageInfo> images) {
                // A cancelled pick returns before any JSON is built.
                if (isCancel) {
                    sendCancelResult();
                    return;
                }
                JSONObject result = new JSONObject();
                JSONArray videos = new JSONArray();
                for (int i = 0; i < images.size(); i++) {
                    LocalImageInfo info = images.get(i);
                    JSONObject video = new JSONObject();
                    String imgUrl = "";
                    // fileType 2 is handled as a video and gets a generated thumbnail and a
                    // duration; every other type is treated as an image, with its own path used
                    // for both ids.
                    if (2 == info.fileType) {
                        // 获取视频缩略图
                        String videoUrl = info.imagePath;
                        final Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoUrl, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
                        // If no frame can be read, thumbnailPath keeps whatever value the item
                        // already had.
                        if (thumb != null) {
                            info.thumbnailPath = FileUtils.saveBitmap("thumb", thumb);
                        }
                        imgUrl = info.thumbnailPath;
                        video = createVideoJson(videoUrl, imgUrl);
                    } else {
                        imgUrl = info.imagePath;
                        JsonHelper.putString(video, "localId", BrowserProxy.wrapFileSchema(manager.cachePathKey(imgUrl)) + "&mediaType=image");
                        JsonHelper.putString(video, "previewId", BrowserProxy.wrapFileSchema(manager.cachePathKey(imgUrl)) + "&mediaType=image");
                    }
                    try {
                        // Each entry is put at the same index it had in the selected list, so the
                        // page gets the items in selection order.
                        videos.put(i, video);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                JsonHelper.putObject(result, "videos", videos);
                sendSucceedResult(result);
                // 清空数据
                manager.resetState();
            }
        };
        // 打开相册选择页
        MediaPickerManager pickerManager = MediaPickerManager.getInstance(proxy.getBrowser());
        Activity browser = proxy.getBrowser();
        // These settings go on the singleton instance that the picker activity is started from,
        // and the intent repeats select mode 222, the zone flag and the media mode.
        pickerManager.isZoneMode = false;
        pickerManager.maxCount = count;
        pickerManager.imageCallback = imageSelectCallback;
        pickerManager.selectMode = 222;
        Intent intent = new Intent();
        intent.putExtra("select_mode", 222);
        intent.putExtra("is_for_zone", false);
        intent.putExtra("completeBtnTextId", (int[]) null);
        intent.putExtra("key_select_mode", pickerManager.mediaMode);
        intent.putExtra("need_take_phone", false);
        // The activity is started with plain startActivity, so the selection comes back only
        // through imageCallback, not through an activity result.
        intent.setClass(pickerManager.context, SelectPhotoActivity.class);
        browser.startActivity(intent);
    }
}
