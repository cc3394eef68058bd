/*
 * Uploads one file as a single multipart POST on a background thread and reports byte progress.
 * postFile builds the request and lets the MultipartEntity listener turn transferred bytes into
 * percentages. publishProgress forwards these to onProgressUpdate and on to the status callback on
 * the main thread, and postFile then sends the request through the shared HTTPS client.
 * onPostExecute stores the outcome in the HttpResponse2 and calls its callback.
 */
package com.prirarix.whistle.common.http;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.CommonUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.util.EntityUtils;

public class FileUploadTask extends AsyncTask<Void, Integer, String> {

    /**
     * Holds the request being sent once postFile has started; it stays null until then.
     */
    public HttpPost request = null;
    private static final String TAG = FileUploadTask.class.getSimpleName();
    private HttpResponse2 params;
    private Dialog dialog;
    private boolean showDialog = true;
    private CommonUtils.StatusCallback progressCallback;
    private Activity activity;
    /**
     * Total content length of the multipart body, used as the progress divisor; it stays 0 until
     * postFile sets it.
     */
    private long totalLength;

    public FileUploadTask(HttpResponse2 params, Activity activity) {
        this(params, activity, null);
    }
    public FileUploadTask(HttpResponse2 params, Activity activity, CommonUtils.StatusCallback progressCallback) {
        this.params = params;
        this.activity = activity;
        this.progressCallback = progressCallback;
    }

    @Override
    protected void onPreExecute() {
        AppLogger.debug(TAG, " dialog : ");

    }

    @Override
    protected String doInBackground(Void... arg0) {
        return postFile();
    }

    private String postFile() {
        String responseBody = null;
        try {

            request = new HttpPost(params.url);
            MultipartEntity reqEntity = new MultipartEntity(new MultipartEntity.ProgressListener() {
                @Override
                public void transferred(long complete) {
                    // Reads totalLength at call time, which is set before the request runs; for
                    // example 512,000 of 1,024,000 bytes gives 50.
                    int percent =(int)((float)complete / (float) totalLength * 100);
                    publishProgress(percent);
                    AppLogger.debug(TAG, "transferred   " +percent +"    num:"+complete+"   total:"+totalLength);
                }
            });

            request.setEntity(reqEntity);

            // 上传文件
            File file = new File(params.filePath);
            FileBody fileBody = new FileBody(file);
            AppLogger.debug(TAG, " file : " + file.getAbsolutePath() + " rul = " + params.url);
            // The form field name is the file's own name.
            reqEntity.addPart(file.getName(), fileBody);

            //最大值
            totalLength = reqEntity.getContentLength();

            AppLogger.debug(TAG, " params : " + file.getName() + "");
                HttpResponse response = HttpClientFactory.getHttpsClient().execute(request);
                int statusCode = response.getStatusLine().getStatusCode();
                AppLogger.info(TAG, "doInBackground statusCode=" + statusCode);
                // Only a 200 reply yields a body; any other status, and any exception from
                // building or sending, yields null, which onPostExecute passes on as null data.
                if (statusCode == HttpStatus.SC_OK) {
                    responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
                    AppLogger.debug(TAG, " response : " + responseBody);
                } else {
                    responseBody = null;
                    AppLogger.error(TAG, "status code is not ok " + statusCode);
                }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.debug(TAG, " Exception response : " + e);
            responseBody = null;
        }

        return responseBody;
    }

    @Override
    protected void onPostExecute(String result) {
        AppLogger.info(TAG, "onPostExecute " + result);
        if (dialog != null) {
            dialog.dismiss();
        }
        AppLogger.debug(TAG, " dialog : stop");
        // Text containing Error plus digits gives null data; other text is parsed into
        // responseType when set or kept raw; an empty or null result is stored unchanged. The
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
        // Runs on the main thread, where AsyncTask delivers each value passed to publishProgress.
        if (progressCallback != null){
            progressCallback.onStatus(values[0]);
        }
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
