/*
 * Previews the file named by the fileUrl parameter, preferring a copy already in the downloads
 * directory. If a local file with the derived name exists, its size is compared with the remote
 * length fetched through FileUtils. A matching copy opens in FilePreviewActivity when its
 * extension is previewable, or in an outside viewer otherwise. In every other case the server URL
 * is handed to FilePreviewActivity instead.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.content.Intent;

import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.common.utils.FileUtils;
import com.prirarix.whistle.common.utils.ValueCallback2;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.browser.view.FilePreviewActivity;

import java.io.File;

import org.json.JSONObject;

/**
 * <pre>
 * 预览文件。
 * </pre>
 */
public class PreviewFileCommand extends BrowserCommand {
    //文件路径：<String>
    private final String KEY_FILE_PATH = "fileUrl";

    public PreviewFileCommand(BrowserProxy proxy, String methodName, String callbackName) {
        super(proxy, methodName, callbackName);
    }

    @Override
    public void execute(JSONObject params) {
        final String url = JsonHelper.getString(params, KEY_FILE_PATH);
        // The local copy is looked for in the downloads directory, under the name getTempFileName
        // gives url.
        final String downloadFilePath = WhistleUtils.getDownloadsPath() + File.separator + WhistleUtils.getTempFileName(url);
        final File downloadFile = new File(downloadFilePath);
        if (downloadFile.exists()) {
            FileUtils.getRemoteFileLength(url, new ValueCallback2() {
                @Override
                public void onValue(Object o) {
                    // The callback value is cast to long, so it must arrive as a Long. Any
                    // mismatch, for example 1,024 remote bytes against a 512-byte local file,
                    // falls back to previewing from the server path.
                    long length = (long) o;
                    if (length == downloadFile.length()) {
                        // The extension is upper-cased before the lookup, so previewableExtensions
                        // must hold upper-case entries for a match.
                        if (FilePreviewActivity.previewableExtensions.contains(FileUtils.getFileExtension(downloadFilePath).toUpperCase())) {
                            Intent intent = new Intent(proxy.getBrowser(), FilePreviewActivity.class);
                            intent.putExtra("filePath", downloadFilePath);
                            proxy.getBrowser().startActivity(intent);
                        } else {
                            FileUtils.openFile(proxy.getBrowser(), new File(downloadFilePath));
                        }
                    } else {
                        //本地文件大小与服务端不一致，按服务端路径预览
                        Intent intent = new Intent(proxy.getBrowser(), FilePreviewActivity.class);
                        intent.putExtra("fileServerPath", url);
                        proxy.getBrowser().startActivity(intent);
                    }
                }
            });
        } else {
            //本地文件不存在，按服务端路径预览
            Intent intent = new Intent(proxy.getBrowser(), FilePreviewActivity.class);
            intent.putExtra("fileServerPath", url);
            proxy.getBrowser().startActivity(intent);
        }
    }
}
