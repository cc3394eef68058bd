/*
 * Chat row for file messages: it shows the file's name, size and type icon from message
 * attributes, and it downloads, opens and shares the file. Download progress and outcome are kept
 * in message attributes (a state code, an in-progress flag and the local path). Every download
 * callback writes these back through the chat manager. A preference-stored set of message ids
 * records which downloads are in flight. A bubble tap, the retry view and the share item can all
 * reach confirmDownload, which checks expiry, asks for confirmation on a mobile network and then
 * calls startDownload. The row must be built with a ChatActivity as its context.
 */
package com.prirarix.whistle.common.widget.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.prirarix.fileselector.util.FileSelectorConstants;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.manager.ChatMessageHelper;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.DownloadUtils;
import com.prirarix.whistle.common.utils.FileUtils;
import com.prirarix.baselib.util.NetworkUtils;
import com.prirarix.whistle.module.browser.view.OpenFileActivity;
import com.prirarix.whistle.module.chat.view.ChatActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class FileMessageRow extends ChatRowText {

    private TextView fileSizeView;
    private ImageView fileIconView;
    private TextView fileNameView;

    private ProgressBar downloadProgressBar;
    private View downloadFailedView;

    /**
     * Set between onStart and onSuccess or onFailed of this row's download. A bubble tap is
     * ignored while it is true.
     */
    private boolean downloading = false;
    ChatActivity chatActivity;
    private DownloadUtils.DownloadTask downloadTask;
    /**
     * Ids of messages whose downloads are in flight. The set is loaded from preferences and
     * written back whole on each start and finish.
     */
    private Set<String> downloadingIds;

    public FileMessageRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context, message, position, adapter);
        // Throws ClassCastException if the row is built in any other activity.
        chatActivity = (ChatActivity) context;
        downloadingIds = PreferenceUtils.getStringSet("im_file_download_ing_list_sp", new HashSet<String>());
    }

    @Override
    protected void onInflatView() {
        inflater.inflate(message.direct() == EMMessage.Direct.RECEIVE ?
                R.layout.ease_row_received_file_ws : R.layout.ease_row_sent_file_ws, this);
    }

    @Override
    protected void onFindViewById() {
        fileNameView = findViewById(R.id.tv_file_name);
        fileSizeView = findViewById(R.id.tv_file_size);
        fileIconView = findViewById(R.id.iv_file_icon);

        downloadProgressBar = findViewById(R.id.download_progress_bar);
        setDownloadProgressBar(downloadProgressBar);
        downloadFailedView = findViewById(R.id.view_download_failed);
        downloadFailedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The failed-download view acts as a retry button. Passing false means the file is
                // opened, not shared, once the download succeeds.
                confirmDownload(false);
            }
        });
    }

    @Override
    public void onSetUpView() {
        try {
            fileNameView.setText(message.getStringAttribute("file_name"));
            long size = message.getLongAttribute("file_size");
            fileSizeView.setText(String.valueOf(FileUtils.formatFileSize(size)));
            fileIconView.setImageResource(FileUtils.getFileIcon(message.getStringAttribute("file_type")));
            // The spinner shows only while the in-progress flag is set and the state is neither 2
            // (failed) nor 3 (expired).
            boolean isDownLoading = message.getBooleanAttribute("file_download_ing_state", false) &&
                    (message.getIntAttribute("file_download_state", 0)) != 2 &&
                    (message.getIntAttribute("file_download_state", 0)) != 3;
            downloadProgressBar.setVisibility(isDownLoading ? View.VISIBLE : View.GONE);

            this.downloadFailedView.setVisibility((message.getIntAttribute("file_download_state", 0)) == 2 ? View.VISIBLE : View.GONE);
            //file_download_state : 0 未下载， 1 已下载，2 下载失败
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.updateStatusView();
    }

    @Override
    protected void setMessageLongClickListener() {
        bubbleLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // File rows use their own reply/share/delete popup, positioned by
                // ChatMessageHelper, instead of the base menu.
                View contentView = View.inflate(context, R.layout.personal_file_msg_more_pop_view, null);
                View replyView = contentView.findViewById(R.id.popup_item_reply);
                View shareView = contentView.findViewById(R.id.popup_item_share);
                View deleteView = contentView.findViewById(R.id.popup_item_delete);
                final PopupWindow window = ChatMessageHelper.showPopupWindow(context, contentView, v);
                replyView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        window.dismiss();
                        chatActivity.replyMessage(message);
                    }
                });
                shareView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        window.dismiss();
                        String path = message.getStringAttribute("file_local_path", "");
                        File file = new File(path);
                        // Sharing needs a local copy. If there is none, an expired file only gets
                        // the expiry dialog (shown inside isExpired). Otherwise a download starts
                        // with openExternal true, so the file is shared when it finishes.
                        if (!file.exists()) {
                            if (isExpired()) {
                                //云盘过期已处理
                            } else {
                                showToast("需要下载完成后才能分享");
                                confirmDownload(true);
                            }
                        } else {
                            FileUtils.shareFile(chatActivity, file);
                        }
                    }
                });
                deleteView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        window.dismiss();
                        deleteMessage();
                    }
                });
                return true;
            }
        });
    }

    @Override
    protected void updateStatusView() {
        super.updateStatusView();
    }

    @Override
    protected void onBubbleClick() {
        // Taps are ignored while this row's own download is running.
        if (downloading) {
            return;
        }
        // Received messages check expiry first and go straight to download if the last attempt
        // failed. Sent messages reach the expiry check only if confirmDownload turns out to be
        // needed.
        if (message.direct() == EMMessage.Direct.RECEIVE) {
            //接收的消息
            int downloadState = message.getIntAttribute("file_download_state", 0);
            //file_download_state : 0 未下载， 1 已下载，2 下载失败，3 过期
            if (isExpired()) {
                return;
            }
            if (downloadState != 2) {
                //走打开文件逻辑，包含下载逻辑
                openOrDownload();
            } else {
                //下载失败，走下载逻辑
                confirmDownload(false);
            }
        } else {
            //本地发送的消息
            //走打开文件逻辑，包含下载逻辑
            openOrDownload();
        }
    }

    /**
     * Opens the local copy if it exists. Otherwise it starts a download, and the success path of
     * startDownload then opens the file.
     */
    private void openOrDownload() {
        String path = message.getStringAttribute("file_local_path", "");
        File file = new File(path);
        if (!file.exists()) {
            confirmDownload(false);
        } else {
            openFile(path);
        }
    }

    /**
     * Media types open through FileUtils.openFile. Other types start OpenFileActivity with the
     * path, but only when that activity is not already on top, so no second viewer is stacked.
     */
    private void openFile(String path) {
        if (FileSelectorConstants.MEDIA_FILE_TYPES.contains(message.getStringAttribute("file_type", ""))) {
            File media = new File(path);
            FileUtils.openFile(chatActivity, media);
        } else {
            if (!(WhistleApplication.getInstance2().topActivity instanceof OpenFileActivity)) {
                Intent intent = new Intent(chatActivity, OpenFileActivity.class);
                intent.putExtra("filePath", path);
                chatActivity.startActivity(intent);
            }
        }
    }

    /**
     * openExternal chooses share (true) or open (false) after a successful download. On a mobile
     * network, a non-cancelable dialog shows the file size and starts the download only on OK. On
     * other networks the download starts at once.
     */
    private void confirmDownload(final boolean openExternal) {
        if (isExpired()) {
            return;
        }
        if (NetworkUtils.isMobileNetwork(chatActivity)) {
            ChatActivity chatActivity = this.chatActivity;
            String sizeString = String.valueOf(FileUtils.formatFileSize(message.getLongAttribute("file_size", 0L)));
            final OnClickListener onClickOkListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDownload(openExternal);
                }
            };
            final AlertDialog netWorkConfirmAlertDialog = new AlertDialog.Builder(chatActivity).setCancelable(false).create();

            View netWorkConfirmView = LayoutInflater.from(chatActivity).inflate(R.layout.net_work_confirm_dialog_layout, null);
            netWorkConfirmView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // The dialog is shown before setContentView, so the custom view replaces the content
            // of the AlertDialog once it has been created.
            netWorkConfirmAlertDialog.show();
            ((TextView) netWorkConfirmView.findViewById(R.id.file_size)).setText("文件大小：" + sizeString);
            netWorkConfirmView.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    netWorkConfirmAlertDialog.dismiss();
                }
            });
            netWorkConfirmView.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    netWorkConfirmAlertDialog.dismiss();
                    onClickOkListener.onClick(v);
                }
            });
            netWorkConfirmAlertDialog.setContentView(netWorkConfirmView);
        } else {
            startDownload(openExternal);
        }
    }

    /**
     * A file counts as expired when its state is 3, or when more than the configured number of
     * days have passed since file_create_time. In either case the expiry dialog is shown as a side
     * effect before the method returns true.
     */
    final boolean isExpired() {
        //返回是否过时
        if (message.getIntAttribute("file_download_state", 0) == 3) {
            //状态已更新为过期
            WhistleUtils.showSingleButtonDialog(chatActivity, R.string.tips, R.string.chat_file_expired, R.string.ok, true, null);
            return true;
        } else {
            long createTime = message.getLongAttribute("file_create_time", 0L);
            long curTime = System.currentTimeMillis();
            // Example: an overtime of 7 days is 7 × 86,400,000 = 604,800,000 ms, so a file created
            // 8 days ago exceeds it. A missing create time defaults to 0, which makes diff the
            // whole current epoch time.
            long diff = curTime - createTime;
            long overTime = WhistleApplication.getInstance2().cloudConfig.getUploadurl_overtime();
            // overTime 以天为单位
            if (diff > overTime * 24L * 60L * 60L * 1000L) {
                // Time-based expiry hides the retry view but leaves the stored state unchanged.
                downloadFailedView.setVisibility(View.GONE);
                WhistleUtils.showSingleButtonDialog(chatActivity, R.string.tips, R.string.chat_file_expired, R.string.ok, true, null);
                return true;
            } else {
                return false;
            }
        }
    }

    private void startDownload(final boolean openExternal) {
        // The returned task is kept so the activity can hold it as a callback during the download.
        // The listener keeps this row's message in fileMessage.
        downloadTask = ChatMessageHelper.downloadFile(message, new DownloadUtils.DownloadListener2() {
            EMMessage fileMessage = message;
            @Override
            public void onStart(String localFilePath, String openUrl) {
                downloading = true;
                downloadProgressBar.setVisibility(View.VISIBLE);
                downloadFailedView.setVisibility(View.GONE);

                // Sets the in-progress flag, resets the state to 0 and persists both, so
                // onSetUpView shows the spinner when the row is rebuilt.
                fileMessage.setAttribute("file_download_ing_state", true);
                fileMessage.setAttribute("file_download_state", 0);
                EMClient.getInstance().chatManager().updateMessage(fileMessage);

                // Records the id in the persisted set as well as in the message attributes.
                downloadingIds.add(fileMessage.getMsgId());
                PreferenceUtils.putStringSet("im_file_download_ing_list_sp", downloadingIds);

                chatActivity.addCallback(downloadTask);
            }

            @Override
            public void onProgress(int progress) {
                // Progress is stored in the adapter by message id and also shown on this row's
                // bar.
                adapter.updateProgressMap(fileMessage.getMsgId(), progress);
                downloadProgressBar.setProgress(progress);
            }

            @Override
            public void onSuccess(String localFilePath) {
                // Success stores state 1 and the local path, so later taps open the file directly
                // through openOrDownload.
                fileMessage.setAttribute("file_download_state", 1);
                fileMessage.setAttribute("file_download_ing_state", false);
                fileMessage.setAttribute("file_local_path", localFilePath);
                EMClient.getInstance().chatManager().updateMessage(fileMessage);

                downloadingIds.remove(fileMessage.getMsgId());
                PreferenceUtils.putStringSet("im_file_download_ing_list_sp", downloadingIds);

                downloadProgressBar.setVisibility(View.GONE);
                if (openExternal) {
                    File file = new File(localFilePath);
                    FileUtils.shareFile(chatActivity, file);
                } else {
                    openFile(localFilePath);
                }
                // downloading is cleared only after the open or share call returns.
                downloading = false;
                chatActivity.removeCallback(downloadTask);
                adapter.removeSingleProgress(fileMessage.getMsgId());
            }

            @Override
            public void onFailed(String msg) {
                AppLogger.error(TAG, "file download failed: id: " + getId() + "   reason: " + msg);
                // A 404 is treated as expiry: state 3 is stored, so later isExpired calls return
                // early, and the retry view stays hidden. Any other message stores state 2 and
                // shows the retry view.
                if ("404".equals(msg)) {
                    WhistleUtils.showSingleButtonDialog(chatActivity, R.string.tips, R.string.chat_file_expired, R.string.ok, true, null);
                    fileMessage.setAttribute("file_download_state", 3);
                    downloadFailedView.setVisibility(View.GONE);
                } else {
                    fileMessage.setAttribute("file_download_state", 2);
                    downloadFailedView.setVisibility(View.VISIBLE);
                }

                fileMessage.setAttribute("file_download_ing_state", false);
                EMClient.getInstance().chatManager().updateMessage(fileMessage);

                downloadingIds.remove(fileMessage.getMsgId());
                PreferenceUtils.putStringSet("im_file_download_ing_list_sp", downloadingIds);

                downloading = false;
                downloadProgressBar.setVisibility(View.GONE);
                // When the message is 627 the task stays registered with the activity. Every other
                // failure unregisters it.
                if (!"627".equals(msg)) {
                    chatActivity.removeCallback(downloadTask);
                }
                // The adapter's progress entry is removed on both success and failure.
                adapter.removeSingleProgress(fileMessage.getMsgId());
            }
        });
    }
}
