/*
 * Extends the file selector so that, when opened from the chat screen, confirming a selection
 * uploads each chosen file right here instead of returning the list. Each file gets a row view in
 * the host's container; itemViews and selectedFilePaths are parallel lists that must shrink
 * together, and each successful row is removed half a second after upload. The uploading flag
 * steers the back handling to a confirm dialog that cancels every running task, and a lost network
 * marks all rows failed and clears that flag. When the selector is opened from anywhere else,
 * every override defers to the base class.
 */
package com.prirarix.whistle.module.notice.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.fileselector.util.FileSelectorConstants;
import com.prirarix.fileselector.fragment.FileSelectorFragment;
import com.prirarix.fileselector.bean.FileItem;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.FileResponseBean;
import com.prirarix.whistle.common.http.FileUploadTask;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.manager.ChatMessageHelper;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.IMUploadFileItemView;
import com.prirarix.whistle.module.chat.view.ChatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 增添此文件选择fragment 允许选择图片，文档，压缩包 多个文件然后统一点击上传到服务器
 */
public class AttachmentSelectFragment extends FileSelectorFragment {

    LinearLayout itemContainer;
    private boolean fromChat = false;
    AttachmentSelectActivity hostActivity;

    /**
     * Index i here and in selectedFilePaths refer to the same file; both lose an entry together
     * when an upload succeeds.
     */
    List<IMUploadFileItemView> itemViews = new ArrayList<>();
    /**
     * Snapshot of the rows for the current selection, used only to start the uploads; it is not
     * shrunk on success.
     */
    private List<IMUploadFileItemView> selectedItemViews = new ArrayList<>();

    /**
     * Kept so the confirm dialog can cancel every started upload; emptied when the network is
     * lost.
     */
    private List<FileUploadTask> uploadTasks = new ArrayList<>();

    List<String> selectedFilePaths = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be AttachmentSelectActivity, since its containers are used directly; any
        // other host throws on this cast.
        hostActivity = (AttachmentSelectActivity) activity;
    }

    boolean uploading = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String startActivityName = hostActivity.getIntent().getStringExtra(FileSelectorConstants.EXTRA_SOURCE_CLASS);
        // Chat mode holds only when the launching intent names ChatActivity as the source class.
        this.fromChat = ChatActivity.class.getName().equals(startActivityName);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onDestroy.
        hostActivity.registerReceiver(networkReceiver, intentFilter);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity broadcasts arrive on any change; only a loss of network marks rows
            // failed, letting the user retry each one.
            if (!WhistleUtils.isNetworkAvailable(hostActivity)) {
                for (IMUploadFileItemView view : itemViews) {
                    view.uploadFailedView.setVisibility(View.VISIBLE);
                }
                uploading = false;
                uploadTasks.clear();
            }
        }

    };

    @Override
    public void confirmSelection() {
        // From chat, a broadcast tells that screen to change its buttons, then uploading starts
        // here; otherwise the base class returns the selection.
        if (fromChat) {
            Intent intent = new Intent();
            intent.setAction("com.prirarix.whistle.action_change_ui_hide_back_show_close_btn");
            hostActivity.sendBroadcast(intent);
            initData();
        } else {
            super.confirmSelection();
        }
    }

    @Override
    protected void handleBack() {
        // An upload in progress takes priority over a pending finish, and with neither the host
        // closes at once.
        if (fromChat) {
            if (uploading) {
                showConfirmDialog(R.string.file_is_uploading_confirm_give_up);
            } else if (finishPending) {
                showConfirmDialog(R.string.im_file_select_cancel_confirm);
            } else {
                hostActivity.finish();
            }
        } else {
            super.handleBack();
        }
    }

    @Override
    public boolean handleBackPress() {
        boolean consumed = false;
        // Only a chat-mode upload is intercepted; every other back press goes to the base class.
        if (fromChat && uploading) {
            showConfirmDialog(R.string.file_is_uploading_confirm_give_up);
            consumed = true;
        } else {
            consumed = super.handleBackPress();
        }

        return consumed;
    }

    @Override
    protected void finishIfIdle() {
        if (fromChat) {
            if (finishPending) {
                showConfirmDialog(R.string.im_file_select_cancel_confirm);
            } else {
                hostActivity.finish();
            }
        } else {
            super.finishIfIdle();
        }
    }

    private void showConfirmDialog(int resHintId) {
        WhistleUtils.showCenterDialog(hostActivity, R.string.tips, resHintId, R.string.ok, R.string.cancel, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(true) interrupts each task and abort stops its request if one was made,
                // before the host closes.
                for(FileUploadTask task : uploadTasks) {
                    task.cancel(true);
                    if (task.request != null) {
                        task.request.abort();
                    }
                }
                uploading = false;
               hostActivity.finish();
            }
        }, null);
    }

    /**
     * 将选中的文件加入上传列表并开始上传
     */
    private void initData() {
        ArrayList<String> currentItemMap = new ArrayList<String>();
        // The adapter's list can hold entries whose selected flag is false, so only flagged paths
        // are kept.
        List<FileItem> selects = fileAdapter.selectedFiles;

        for (int i = 0; selects != null && i < selects.size(); ++i) {
            if (selects.get(i).selected) { // 选中
                currentItemMap.add(selects.get(i).path);
            }
        }

        // With nothing selected the current rows and uploads are left as they are.
        if (ListUtils.isEmpty(currentItemMap)) {
            return;
        }


        // the paths stand beside itemViews, which start again with this selection
        this.selectedFilePaths.clear();
        this.selectedFilePaths.addAll(currentItemMap);
        int size = currentItemMap.size();
        itemContainer = hostActivity.uploadItemContainer;
        // Rows from an earlier selection are dropped so positions in the lists line up with the
        // new paths.
        itemContainer.removeAllViews();
        itemViews.clear();
        selectedItemViews.clear();

        for (int i = 0; i < size; i++) {
            final File file = new File(currentItemMap.get(i));
            final IMUploadFileItemView itemView = new IMUploadFileItemView(hostActivity, file);
            itemViews.add(itemView);
            selectedItemViews.add(itemView);
            itemContainer.addView(itemView);
            View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping a failed marker hides it and uploads the same row again; its index
                    // is still valid because a row leaves itemViews only on success.
                    itemView.uploadFailedView.setVisibility(View.GONE);
                    uploadFile(itemView);
                }
            };
            itemView.uploadFailedView.setOnClickListener(onClickListener);
        }
        hostActivity.scrollContainer.setVisibility(View.VISIBLE);

        scanPaths(selectedItemViews);
    }

    private void uploadFile(final IMUploadFileItemView itemView) {
        uploading = true;
        // The row's position in itemViews is its index into selectedFilePaths.
        int index = itemViews.indexOf(itemView);
        final String filePath = this.selectedFilePaths.get(index);
        File file = new File(filePath);
        if (!file.exists()) {
            ToastUtils.show("");
            itemView.uploadFailedView.setVisibility(View.VISIBLE);
            return;
        }

        FileUploadTask task = ChatMessageHelper.runHttpTask(hostActivity, filePath,new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 response) {
                // A response without data counts as a failure and shows the retry marker.
                Object obj = response.data;
                if (obj != null) {
                    FileResponseBean bean = WhistleUtils.gson.fromJson((String) obj, FileResponseBean.class);
                    String url = bean.getFile_url();
                    final Bundle bundle = new Bundle();
                    bundle.putString("file_local_path", filePath);
                    bundle.putString("file_path", url);
                    // Sends both the local path and the server URL so listeners can match the
                    // upload to the file.
                    BroadcastUtils.sendBroadcast("com.prirarix.whistle.im_file_upload_finish", bundle);

                    itemView.uploadSucceedView.setVisibility(View.VISIBLE);
                    // The 500 ms delay leaves the success mark visible before the row is removed.
                    handler2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The index is looked up again here because earlier removals shift
                            // positions: with rows A, B, C, once A is removed B moves from 1 to 0.
                            int index = itemViews.indexOf(itemView);
                            selectedFilePaths.remove(index);
                            itemViews.remove(itemView);
                            itemContainer.removeView(itemView);
                            // Removing the last row clears the flag and closes the host.
                            if (ListUtils.isEmpty(itemViews)) {
                                uploading = false;
                                hostActivity.finish();
                            }
                        }
                    }, 500);
                } else {
                    itemView.uploadFailedView.setVisibility(View.VISIBLE);
                }
            }
        }, new CommonUtils.StatusCallback() {

            @Override
            public void onStatus(int status) {
                itemView.progressBar.setProgress(status);
                // The status is shown as a percent on both the bar and the label.
                itemView.progressText.setText(status + "%");
            }
        });
        uploadTasks.add(task);
    }

    private void scanPaths(List<IMUploadFileItemView> selectedItemViews) {
        // Every row of the new selection starts uploading at once.
        uploading = true;
        int selectedCount = selectedItemViews.size();
        for (int i = 0; i < selectedCount; i++) {
            uploadFile(selectedItemViews.get(i));
        }
    }

    /**
     * Bound to the main looper so the delayed removals touch views on the UI thread.
     */
    private Handler handler2 = new Handler(Looper.getMainLooper());

    @Override
    public void onDestroy() {
        super.onDestroy();
        hostActivity.unregisterReceiver(networkReceiver);
    }
}
