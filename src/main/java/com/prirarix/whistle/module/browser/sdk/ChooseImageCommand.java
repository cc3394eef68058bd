package com.prirarix.whistle.module.browser.sdk;

import android.text.TextUtils;
import android.widget.Toast;

import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.LocalImageInfo;
import com.prirarix.whistle.common.manager.MediaPickerManager;
import com.prirarix.whistle.common.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.OnCompressListener;

public class ChooseImageCommand extends BrowserCommand {
    /**
     * Size modes held in sizeType: 101 returns both compressed and original ids, 102 only
     * originals, and 103 only compressed ones.
     */
    private final int TYPE_ALL = 101, TYPE_ORIGINAL = 102, TYPE_COMPRESSED = 103;

    private static final String KEY_SIZE_TYPE = "sizeType";
    private static final String SIZE_TYPE_ORIGINAL = "original";
    private static final String SIZE_TYPE_COMPRESSED = "compressed";
    private static final String KEY_COUNT = "count";
    private static final String KEY_SOURCE_TYPE = "sourceType";
    private static final String SOURCE_TYPE_CAMERA = "camera";
    private static final String SOURCE_TYPE_ALBUM = "album";
    /**
     * 拍摄大小
     */
    private int sizeType;
    private final MediaPickerManager albumManager;

    public ChooseImageCommand(BrowserProxy proxy, String cmdId, String cmdName) {
        super(proxy, cmdId, cmdName);
        // 默认拍摄大小属性
        sizeType = TYPE_ALL;
        // albumManager comes from application.appStateManagerRef and supplies both the pickers and
        // cachePathKey.
        albumManager = application.appStateManagerRef;
    }

    @Override
    public void execute(JSONObject paras) {
        // 判断传入参数中是否存在拍摄大小
        JSONArray sizeTypeArrays = null;
        if (paras.has(KEY_SIZE_TYPE)) {
            sizeTypeArrays = JsonHelper.getJSONArray(paras, KEY_SIZE_TYPE);
        }
        if (sizeTypeArrays != null && sizeTypeArrays.length() != 2) {
            // Other lengths are matched on the array's JSON text, original first. [original] gives
            // 102, [compressed] gives 103, and an array holding neither word keeps the value set
            // in the constructor.
            if (sizeTypeArrays.toString().contains(SIZE_TYPE_ORIGINAL)) {
                sizeType = TYPE_ORIGINAL;
            } else if (sizeTypeArrays.toString().contains(SIZE_TYPE_COMPRESSED)) {
                sizeType = TYPE_COMPRESSED;
            }
        } else {
            // 如果都存在或者都不存在,让sizeType=101
            sizeType = TYPE_ALL;
        }
        // 是否指定图片来源
        JSONArray idArrays = null;
        if (paras.has(KEY_SOURCE_TYPE)) {
            idArrays = JsonHelper.getJSONArray(paras, KEY_SOURCE_TYPE);
        }
        // 可选择图片数量,默认为9
        int maxPickCount = JsonHelper.getInt(paras, KEY_COUNT, 9);
        // Only a sourceType array with exactly one entry picks a source directly; a missing, empty
        // or longer array shows the source dialog instead.
        if (idArrays != null && idArrays.length() > 0 && idArrays.length() < 2) {
            String SOURCE_TYPE = null;
            try {
                SOURCE_TYPE = idArrays.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An empty entry, or a read error that leaves it null, ends in a toast and a failure
            // with an empty message, and so does an unknown value below.
            if (TextUtils.isEmpty(SOURCE_TYPE)) {
                Toast.makeText(WhistleApplication.getInstance2(), "传入的参数错误，params:" + paras, Toast.LENGTH_SHORT).show();
                sendFailedResult("");
            } else if (SOURCE_TYPE.equals(SOURCE_TYPE_CAMERA)) {
                // 相机
                startCamera();
            } else if (SOURCE_TYPE.equals(SOURCE_TYPE_ALBUM)) {
                // 相册
                startAlbum(maxPickCount);
            } else {
                Toast.makeText(WhistleApplication.getInstance2(), "传入的参数错误，params:" + paras, Toast.LENGTH_SHORT).show();
                sendFailedResult("");
            }
        } else {
            startSelectDialog(maxPickCount);
        }
    }

    private void selectPicSucceed(List<String> paths) {
        JSONObject result;
        // TYPE_ALL and TYPE_COMPRESSED both go through compression; needCompress applies the
        // difference when it builds the result.
        switch (sizeType) {
        case TYPE_ALL:
        case TYPE_COMPRESSED:
            // 压缩
            needCompress(paths);
            break;
        case TYPE_ORIGINAL:
            // 原图
            List<String> pathList = new ArrayList<>();
            for (String path : paths) {
                pathList.add(BrowserProxy.wrapFileSchema(albumManager.cachePathKey(path)));
            }
            result = new JSONObject();
            JSONArray array = new JSONArray(pathList);
            JsonHelper.putObject(result, "localIds", array);
            JsonHelper.putObject(result, "uncompressIds", array);
            sendSucceedResult(result);
            break;
        default:
            break;
        }
    }

    /**
     * Starts one compression per path and counts completions by removing each finished path from
     * the caller's list, sending the result once that list is empty. The loop walks the copy cp,
     * so those removals never touch the list being iterated. An empty list starts nothing and
     * sends nothing.
     */
    private void needCompress(final List<String> paths) {
        final List<String> uncompressedIds = new ArrayList<>();
        final List<String> compressedIds = new ArrayList<>();
        List<String> cp = new ArrayList<>();
        cp.addAll(paths);
        for (final String path : cp) {
            // 原图
            uncompressedIds.add(BrowserProxy.wrapFileSchema(albumManager.cachePathKey(path)));
            // uncompressedIds is filled in input order before each compression starts, while
            // compressedIds grows in completion order, so the two arrays can differ in order.
            FileUtils.compressImage(proxy.getBrowser(), path, new OnCompressListener() {
                @Override
                public void onSuccess(File file) {
                    paths.remove(path);
                    compressedIds.add(BrowserProxy.wrapFileSchema(albumManager.cachePathKey(file.getAbsolutePath())));
                    if (paths.size() <= 0) {
                        JSONObject result = new JSONObject();
                        if (sizeType == TYPE_ALL) {
                            // 原图
                            JsonHelper.putObject(result, "uncompressIds", new JSONArray(uncompressedIds));
                        }
                        // localIds and compressedIds share this one array.
                        JSONArray array = new JSONArray(compressedIds);
                        JsonHelper.putObject(result, "localIds", array);
                        // 压缩
                        JsonHelper.putObject(result, "compressedIds", array);
                        sendSucceedResult(result);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A failed image stays in paths, so the list never empties and no success is
                    // sent for this batch; each failing image sends its own failure callback.
                    sendFailedResult("compress failed " + e.getMessage());
                }
            });
        }
    }

    private void startCamera() {
        MediaPickerManager.PhotoTakenCallback o;
        o = new MediaPickerManager.PhotoTakenCallback() {
            @Override
            public void onPhotoTaken(boolean isCanceled, String bitmapPath) {
                if (!isCanceled) {
                    List<String> list = new ArrayList<>();
                    list.add(bitmapPath);
                    selectPicSucceed(list);
                } else {
                    sendCancelResult();
                }
            }
        };
        // The camera result, or its cancel, arrives in onPhotoTaken and goes on as a one-element
        // list.
        albumManager.takePhoto(proxy.getBrowser(), o);
    }

    private void startAlbum(int maxPickCount) {
        // A count above 1 opens the multi-select picker with that limit; 1, 0 or a negative count
        // falls back to single-photo selection.
        if (maxPickCount > 1) {
            // 多选
            MediaPickerManager.ImageSelectCallback o;
            o = new MediaPickerManager.ImageSelectCallback() {

                @Override
                public void onImagesSelected(boolean isCanceld, ArrayList<LocalImageInfo> selectedImages) {
                    if (!isCanceld) {
                        List<String> list = new ArrayList<>();
                        for (LocalImageInfo imageInfo : selectedImages) {
                            list.add(imageInfo.imagePath);
                        }
                        selectPicSucceed(list);
                    } else {
                        sendCancelResult();
                    }
                    // resetState runs after the result has been dispatched, on both the chosen and
                    // the cancelled path.
                    albumManager.resetState();
                }
            };
            albumManager.startImageSelect(proxy.getBrowser(), maxPickCount, o);
        } else {
            // 单选
            MediaPickerManager.PhotoTakenCallback o;
            o = new MediaPickerManager.PhotoTakenCallback() {
                @Override
                public void onPhotoTaken(boolean isCanceled, String bitmapPath) {
                    if (!isCanceled) {
                        ArrayList<String> list = new ArrayList<>();
                        list.add(bitmapPath);
                        selectPicSucceed(list);
                    } else {
                        sendCancelResult();
                    }
                    albumManager.resetState();
                }
            };
            albumManager.startPhotoSelect(proxy.getBrowser(), true, o);

        }
    }

    private void startSelectDialog(int maxPickCount) {
        // A null image list from the dialog is treated as a cancel; otherwise the image paths go
        // through selectPicSucceed, as they do for the other sources.
        albumManager.showSourceDialog(proxy.getBrowser(), maxPickCount, new MediaPickerManager.AlbumSelectCallback() {
            @Override
            public void onAlbumSelected(String photoPath, ArrayList<LocalImageInfo> selectedImages) {
                if (selectedImages != null) {
                    List<String> list = new ArrayList<>();
                    for (LocalImageInfo imageInfo : selectedImages) {
                        list.add(imageInfo.imagePath);
                    }
                    selectPicSucceed(list);
                } else {
                    sendCancelResult();
                }
                albumManager.resetState();
            }
        });
    }

}
