/*
 * Uploads a local file for a page and answers with its download URL. The localId parameter is
 * turned into a cache path, and CommonUtils.sendRequest uploads that file from the browser. The
 * HTTP callback turns the server's JSON reply into a fileUrl, and the status callback relays
 * upload progress when the page asked for it.
 */
package com.prirarix.whistle.module.browser.sdk;

import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.FileResponseBean;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.ServerUrls;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import org.json.JSONObject;

public class UploadFileCommand extends BrowserCommand {

    private static final String KEY_LOCAL_ID ="localId";
    private static final String KEY_SERVER_URL ="serverUrl";
    private static final String KEY_IS_SHOW_PROGRESS_TIPS ="isShowProgressTips";

    public UploadFileCommand(BrowserProxy proxy, String command, String callbackId) {
        super(proxy, command, callbackId);
    }

    @Override
    public void execute(JSONObject params) {
        // 需上传文件的路径
        final String localId = JsonHelper.getString(params,KEY_LOCAL_ID);
        String filePath = localId;
        if(filePath.startsWith("wslocal://")){
            filePath = filePath.replace("wslocal://", "").replace("&mediaType=image", "").replace("&mediaType=video", "");
        }
        filePath = WhistleApplication.getInstance2().appStateManagerRef.getCachedPath(filePath);
        // 是否显示转圈圈，开始上传，上传中，上传结束tips
        final boolean showProgress = JsonHelper.getInt(params, KEY_IS_SHOW_PROGRESS_TIPS,0) == 1;
        CommonUtils.sendRequest(filePath, proxy.getBrowser(), new HttpCallback() {

            @Override
            public void onResponse(HttpResponse2 response) {

                if (response.data!= null) {

                    // The body is expected as a JSON string; the download base URL is prefixed to
                    // its uri, so a uri of x.jpg yields that base followed by x.jpg.
                    FileResponseBean responseBean = WhistleUtils.gson.fromJson((String) response.data, FileResponseBean.class);
                    String fileUrl = ServerUrls.getDownloadUrl() + responseBean.getUri();

                    JSONObject json = new JSONObject();
                    JsonHelper.putString(json, "fileUrl", fileUrl);
                    sendSucceedResult(json);
                } else {
                    sendFailedResult("上传失败");
                }
            }
        }, new CommonUtils.StatusCallback() {

            @Override
            public void onStatus(int progress) {
                // Progress results go out only when isShowProgressTips was exactly 1; a missing
                // key reads as 0, so no progress is sent.
                if(showProgress) {
                    JSONObject json = new JSONObject();
                    JsonHelper.putInt(json, "progress", progress);
                    sendProgressResult(json);
                }
            }
        });
    }
}
