/*
 * Uploads one file in fixed-size pieces on a background thread, one request per piece.
 * doInBackground runs uploadBlobs, which reuses and mutates the shared params map for each piece,
 * reports percentages straight to the status callback and returns one reply. onPostExecute then
 * runs on the main thread, stores the raw text, a parsed object or null in the HttpResponse2, and
 * calls its callback.
 */
package com.prirarix.whistle.common.http;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.VideoResponseBean;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.whistle.common.utils.FileUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlobUploadTask extends AsyncTask<Void, Integer, String> {

    private static final String TAG = BlobUploadTask.class.getSimpleName();
    private HttpResponse2 params;
    private CommonUtils.StatusCallback progressCallback;
    private Activity activity;
    private long fileSize;

    public BlobUploadTask(HttpResponse2 params, Activity activity, CommonUtils.StatusCallback progressCallback) {
        this.params = params;
        this.activity = activity;
        this.progressCallback = progressCallback;
    }

    @Override
    protected void onPreExecute() {
        AppLogger.debug(TAG, "onPreExecute ");

    }

    @Override
    protected String doInBackground(Void... params) {
        return uploadBlobs();
    }

    private String uploadBlobs() {
        int blob_num = 0;
        final int BLOB_SIZE = 1024 * 256;
        // The params map must hold total_blob_num as a decimal string; otherwise valueOf throws
        // before any piece is sent.
        int total_blob_num = Integer.valueOf((String) this.params.params.get("total_blob_num"));
        File file = new File(this.params.filePath);
        fileSize = file.length();
        String responseMsg = "";
        for (int i = 1; i <= total_blob_num; i++) {
            blob_num = i;
            System.out.println("-------------正在上传-----第: " + blob_num + "------总共: " + total_blob_num);
            byte[] fileData = FileUtils.readBlob(file, i);
            // Each request carries the 1-based index of the piece read just above, overwriting the
            // previous value.
            this.params.params.put("blob_num", String.valueOf(blob_num));
            String response = "";
            String action = this.params.url;
            HashMap<String, String> params = this.params.params;
            String fileName = file.getName();
            byte[] blob = fileData;
            if (action.startsWith("https://")) {
                response = HttpHelper.uploadBlobHttps(action, params, fileName, blob);
            } else {
                response = HttpHelper.uploadBlob(action, params, fileName, blob);
            }

            System.out.println("-------------正在上传-----第" + blob_num + "------" + response);
            try {
                Type type = new TypeToken<DataObject<VideoResponseBean>>() {
                }.getType();
                DataObject<VideoResponseBean> video = WhistleUtils.gson.fromJson(response, type);
                // Status 3 ends the upload at once with progress 100, returning that reply and
                // skipping any pieces left.
                if(3 == (video.getStatus())) {
                    if (progressCallback != null) {
                        progressCallback.onStatus(100);
                    }
                    return response;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            responseMsg = response;
            if (progressCallback != null) {
                // Pieces before the last two report bytes sent so far as a share of the file; the
                // rest report 100. With a 1,048,576-byte file in 4 pieces, piece 1 gives
                // 262144*1/1048576*100 = 25 and piece 2 gives 50, while pieces 3 and 4 both give
                // 100.
                if (blob_num < total_blob_num - 1) {
                    progressCallback.onStatus((int)(BLOB_SIZE * blob_num/(float)fileSize*100));
                }else {
                    progressCallback.onStatus(100);
                }
            }
        }
        return responseMsg;
    }

    @Override
    protected void onPostExecute(String result) {
        AppLogger.info(TAG, "onPostExecute " + result);
        AppLogger.debug(TAG, " dialog : stop");
        // Text containing Error plus digits stores null data; other text is parsed into
        // responseType when set, else kept raw; an empty or null result is stored as is. The
        // callback runs in every case.
        if (!TextUtils.isEmpty(result)) {
            Pattern pattern = Pattern.compile("Error\\d+");
            Matcher matcher = pattern.matcher(result.trim());
            if (matcher.find()) {
                this.params.data = null;
            } else {
                if (this.params.responseType != null) {
                    this.params.data = HttpRequest.parseJson(result, this.params.responseType);
                } else {
                    this.params.data = result;
                }
            }
            this.params.callback.onResponse(this.params);
        } else {
            this.params.data = result;
            this.params.callback.onResponse(this.params);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        System.out.println("------------------上传--" + values[0]);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCancelled(String s) {
        super.onCancelled(s);
        AppLogger.error(TAG, "onCancelled " + s);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        AppLogger.error(TAG, "onCancelled -- none result");
    }
}
