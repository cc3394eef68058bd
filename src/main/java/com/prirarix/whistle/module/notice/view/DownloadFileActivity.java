/*
 * Shows one notice attachment, passed as JSON in the "file" extra, and downloads it into the app's
 * downloads folder under control of a checkbox: checking it starts the transfer and unchecking it
 * cancels it. onCreate parses the extras, fills in the icon, name and size, and wires the checkbox
 * listener. It then checks the box at once if the network check passes, so the download starts
 * without a tap. The download callbacks update the progress bar and size text and reset the
 * checkbox. On success they open the file and close the screen. The finish() override cancels a
 * running task and deletes the target file whenever deleteOnFinish has been set.
 */
package com.prirarix.whistle.module.notice.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.NoticeFileInfo;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.DownloadUtils;
import com.prirarix.whistle.common.utils.FileUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * @Description :文件下载界面
 * ***********************************
 */
public class DownloadFileActivity extends SwipeBackActivity {
    /**
     * Target path of the download. It is set only after the network check passes, and finish()
     * passes it to DownloadTask.delete when deleteOnFinish is true.
     */
    String localPath;
    private ImageView ivFileIcon;
    private TextView fileNameView;
    ProgressBar progressBar;
    /**
     * Total size in megabytes from FileUtils.getFileSizeMb; onProgress multiplies it by the
     * progress fraction.
     */
    float fileSize;
    TextView fileSizeView;
    NoticeFileInfo fileInfo;
    /**
     * Set to true every time the checkbox is unchecked, which includes failure and success,
     * because both uncheck it. onSuccess sets it back to false straight afterwards, so only a
     * completed file survives finish().
     */
    boolean deleteOnFinish;
    /**
     * Follows the checkbox and the start, failure and success callbacks; finish() cancels the task
     * only while this is true.
     */
    boolean downloading;
    CheckBox downloadToggle;
    DownloadUtils.DownloadTask downloadTask;
    String msgId;
    /**
     * The value is read with getInt, so an absent extra gives 0 and selects FileUtils.openFile.
     */
    int jumpToDownloadFile;//下载完成后打开文件的方式，0 与其他值各走一种打开方式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_download);
        Bundle extras = getIntent().getExtras();
        String fileStr = extras.getString("file", "");
        msgId = extras.getString("MSG_ID");
        jumpToDownloadFile = extras.getInt("JUMP_TO_DOWNLOAD_FILE");
        if (!TextUtils.isEmpty(fileStr)) {
            fileInfo = WhistleUtils.gson.fromJson(fileStr, NoticeFileInfo.class);
        }
        if (fileInfo != null) {
            setIphoneTitle(fileInfo.getName());
            ivFileIcon = (ImageView) findViewById(R.id.iv_file_icon);
            fileNameView = (TextView) findViewById(R.id.iv_file_name);
            progressBar = (ProgressBar) findViewById(R.id.progress_bar_download);
            fileSizeView = (TextView) findViewById(R.id.iv_file_size);
            downloadToggle = (CheckBox) findViewById(R.id.cb_download_toggle);
            ivFileIcon.setImageResource(FileUtils.getFileIcon(fileInfo.getType()));
            fileNameView.setText(fileInfo.getName());
            fileSize = FileUtils.getFileSizeMb(fileInfo.getSize());
            // Before any progress arrives, the text shows only the total size in megabytes.
            fileSizeView.setText("" + fileSize + "");
            downloadToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The flag is updated before either branch, so an unchecking through
                    // setChecked(false) from the callbacks also clears it here.
                    downloading = isChecked;
                    if (isChecked) {
                        if (!WhistleUtils.checkNetworkWithToast(DownloadFileActivity.this)) {
                            // Unchecking re-enters this listener with false. That run reaches the
                            // else branch, which sets deleteOnFinish, even though no download was
                            // started.
                            downloadToggle.setChecked(false);
                        } else {
                            // The file name is passed through appendPostfix together with msgId
                            // before being joined to the downloads directory.
                            localPath = WhistleUtils.getDownloadsPath() + File.separator + WhistleUtils.appendPostfix(fileInfo.getName(), msgId);
                            downloadTask = DownloadUtils.download(fileInfo.getPath(), localPath, new DownloadUtils.DownloadListener2() {

                                @Override
                                public void onFailed(String msg) {
                                    AppLogger.debug("DownloadFileActivity", "download failed the reason is " + msg);
                                    downloading = false;
                                    downloadToggle.setChecked(false);
                                    ToastUtils.makeText(DownloadFileActivity.this, R.string.download_file_error, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onProgress(int progress) {
                                    progressBar.setProgress(progress);
                                    // Scales the percentage to megabytes. For example, progress 40
                                    // with fileSize 2.5 gives 1.0, shown as "1.00" followed by the
                                    // total.
                                    float currentSize = progress / 100f * fileSize;
                                    DecimalFormat decimalFormat = new DecimalFormat("0.00");
                                    fileSizeView.setText(decimalFormat.format(currentSize) + "" + fileSize + "");
                                }

                                @Override
                                public void onSuccess(String localPath) {
                                    downloading = false;
                                    // This unchecking re-enters the listener, which calls cancel
                                    // on the finished task and sets deleteOnFinish to true. The
                                    // next line must come after it so the downloaded file is kept.
                                    downloadToggle.setChecked(false);
                                    deleteOnFinish = false;
                                    // A value of 0 opens the file with FileUtils.openFile; any
                                    // other value shows it with FileUtils.viewFile.
                                    if (jumpToDownloadFile == 0) {
                                        FileUtils.openFile(DownloadFileActivity.this, new File(localPath));
                                    } else {
                                        FileUtils.viewFile(DownloadFileActivity.this, new File(localPath));
                                    }
                                    // At this point downloading and deleteOnFinish are both false,
                                    // so finish() neither cancels the task nor deletes the file.
                                    DownloadFileActivity.this.finish();
                                }

                                @Override
                                public void onStart(String localPath, String type) {
                                    downloading = true;
                                }
                            }, false);
                        }
                    } else {
                        // downloadTask stays null until the first download call, so the check
                        // skips cancel when nothing has started.
                        if (downloadTask != null) {
                            downloadTask.cancel();
                        }
                        deleteOnFinish = true;
                    }
                }
            });
            // Starts the download as soon as the screen opens, through the same listener a user
            // tap would trigger.
            if (WhistleUtils.checkNetworkWithToast(DownloadFileActivity.this)) {
                downloadToggle.setChecked(true);
            }
        } else {
            // No usable file info was parsed, so the screen shows a toast and closes without
            // inflating the file views.
            ToastUtils.makeText("", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    @Override
    protected int getAnimType() {
        return 1;
    }


    @Override
    public void finish() {
        // A task that has already ended is not cancelled again, because downloading is false by
        // then.
        if (downloading && downloadTask != null) {
            downloadTask.cancel();
        }
        // Removes the file of a download that was cancelled or failed.
        if (deleteOnFinish) {
            DownloadUtils.DownloadTask.delete(localPath);
        }
        super.finish();
    }
}
