/*
 * Composes and sends a notice: title, body, signature, optional activity time and location, image
 * and file attachments, a receipt mode, advanced options and an optional SMS, with receivers held
 * in the application's ReceiverSelectionManager. On creation it reads and then empties a
 * per-session draft from SharedPreferences, restores any saved receiver selection (on a background
 * task when one was saved), and asks the server for the user's authority before Send is shown.
 * Sending re-checks authority, validates receivers, body and times, uploads queued images one at a
 * time after compressing each, then queued files, and finally posts the notice; uploadCallback
 * advances each step from the previous response. Leaving with changes offers to write the draft
 * back into the same preferences, and finish clears the receiver selection and the media picker
 * state.
 */
package com.prirarix.whistle.module.notice.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.baselib.view.IPresenter;
import com.prirarix.baselib.view.IView;
import com.prirarix.baselib.widget.AnanEditText;
import com.prirarix.baselib.widget.LoadingImageView;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.timeselector.TimeSelector;
import com.prirarix.fileselector.util.FileSelectorConstants;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AuthAdhocBean;
import com.prirarix.whistle.common.entity.AuthLabelBean;
import com.prirarix.whistle.common.entity.AuthorityBean;
import com.prirarix.whistle.common.entity.AuthorityListBean;
import com.prirarix.whistle.common.entity.CustomOrgListBean;
import com.prirarix.whistle.common.entity.FileResponseBean;
import com.prirarix.whistle.common.entity.GetMessageInfoResult;
import com.prirarix.whistle.common.entity.LocalImageInfo;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.NoticeContentBean;
import com.prirarix.whistle.common.entity.NoticeFileInfo;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.entity.SelectFilterBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.FileUploadTask;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.ServerUrls;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.manager.MediaPickerManager;
import com.prirarix.whistle.common.manager.MessageAlertManager;
import com.prirarix.whistle.common.manager.FilterExclusionStrategy;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;
import com.prirarix.whistle.common.db.GuidePrefs;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.whistle.common.utils.Constants;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.ImageCompressor;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.AdvancedOptionsController;
import com.prirarix.whistle.common.widget.CustomScrollView;
import com.prirarix.whistle.common.widget.NoticeFileView;
import com.prirarix.whistle.common.widget.NoticeImageView;
import com.prirarix.whistle.common.widget.RecentContactsView;
import com.prirarix.whistle.common.widget.ResizeRelativeLayout;
import com.prirarix.whistle.module.contact.view.SelectUserActivity;

import java.io.File;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the plain buttons; buttons that need click throttling get
 * ContinuousClickListener fields instead.
 */
public class NoticePublishActivity extends IphoneTitleBarActivity<IView, IPresenter<IView>> implements View.OnClickListener {

    /**
     * The application's receiver selection, fetched in onCreate; draft restore, the receiver
     * label, draft saving and sending all read it, and finish clears it, so anything serialized
     * from it has to happen before finish.
     */
    ReceiverSelectionManager receiverManager;
    /**
     * Aliases of the manager's maps, assigned by initSelectionMaps; fillDraftViews reads the org,
     * custom group and user ones, so initSelectionMaps has to run first.
     */
    Map<String, List<OrgInfoBean>> selectedOrgs;
    Map<String, List<AuthAdhocBean>> selectedAdhocAuths;
    Map<String, List<AuthLabelBean>> selectedAuthLabels;
    Map<String, List<OrgUserBean>> selectedUsers;
    Map<String, List<CustomOrgListBean.GroupInfo>> selectedCustomGroups;
    Map<String, List<SelectFilterBean.FilterItemBean>> selectedFilters;
    /**
     * Session id that names the draft file "noticestorge_" + id, so a draft saved under one
     * session is not read under another.
     */
    private String storageKey;
    /**
     * Raw draft JSON, "{}" when no draft was saved; fillDraftViews restores title and options only
     * when it differs from "{}".
     */
    private String noticeBeanJson;
    /**
     * Saved JSON for each kind of receiver selection, empty when that kind was not saved;
     * restoreSelectionTask loads the non-empty ones, and onCreate runs that task only when one of
     * the selection strings other than the tree and path is non-empty.
     */
    private String orgTreeJson;
    private String selectedOrgJson;
    private String selectedPathJson;
    private String selectedAdhocJson;
    private String selectedLabelJson;
    private String selectedCustomOrgJson;
    private String selectedUserJson;
    private String selectedFilterJson;
    /**
     * Its visibility doubles as the SMS permission flag: isSmsEnabled and sendNotice treat VISIBLE
     * (0) together with a checked box as a request to send an SMS.
     */
    View editSmsButton;
    /**
     * Scheduled send time as "yyyy-MM-dd HH:mm"; empty or null means send now. startSending parses
     * it into scheduledTimeSeconds, saveDraft stores it as milliseconds and fillDraftViews formats
     * it back.
     */
    public String sendTimeText;
    private View markReceiptButton;
    View hideInputButton;
    private LinearLayout imagesContainer;
    private LinearLayout filesContainer;
    /**
     * Both set in sendNotice and handed to the success screen; canSaveReceiver is false only when
     * a single custom group is the whole selection.
     */
    private boolean canSaveReceiver;
    private String receiverJson;
    private SharedPreferences noticePrefs;
    /**
     * Send's enabled state, saved before the receiver picker opens and disables Send;
     * onActivityResult puts it back for every request code, and the form watcher keeps it current.
     */
    boolean sendButtonWasEnabled;
    CheckBox smsCheckBox;
    private TextView smsTimeText;
    AnanEditText titleEdit;
    AnanEditText signatureEdit;
    AnanEditText signatureDateEdit;
    /**
     * Order matters: index 0 is locationEdit, the one focused field the keyboard handler does not
     * scroll for.
     */
    AnanEditText[] inputViews;
    View sendButton;
    /**
     * Spinner built in createRightView; it is hidden and Send shown once the first authority reply
     * arrives.
     */
    View loadingView;
    View contentPanel;
    CustomScrollView scrollView;
    /**
     * Defaults written into the signature fields in onCreate; hasUnsavedChanges compares against
     * them, so any edit to either field counts as a change.
     */
    private String initialSignatureDate;
    private String initialSignature;
    private AuthorityBean searchAuthority;
    private View selectImagesButton;
    private View selectFilesButton;
    private View setTimeButton;
    private View advancedOptionsButton;
    /**
     * Editor on the draft file, created in onCreate before restoreDraftPrefs because restoring
     * empties the draft through it; saveDraft and clearDraftPrefs share it.
     */
    SharedPreferences.Editor prefsEditor;
    Context context;
    /**
     * Draft parsed by restoreDraftPrefs; noticeContent is the bean's msg_content JSON parsed a
     * second time.
     */
    NoticeBean noticeBean;
    NoticeContentBean noticeContent;
    /**
     * Application-held picker state, seeded with selectedImages before each image pick and reset
     * in onDestroy and finish.
     */
    private MediaPickerManager mediaPicker;
    private View receiverPanel;
    View activityTimeCleanButton;
    View locationCleanButton;
    /**
     * Receiver label; its text is one of the three inputs the form watcher checks before enabling
     * Send.
     */
    TextView receiverCountText;
    TextView activityTimeText;
    AnanEditText contentEdit;
    AnanEditText locationEdit;
    private RecentContactsView recentContacts;
    /**
     * Shown or hidden through its top margin: 0 when open, −111dp when closed.
     */
    private View timeLocationPanel;
    private Dialog sendingDialog;
    private Intent launchIntent;
    /**
     * Paths of attached files that still exist, rebuilt on each file-picker launch and passed as
     * the pre-selected set.
     */
    private ArrayList<String> selectedFilePaths = new ArrayList<>();
    /**
     * Scratch list rebuilt from each picker result before it replaces the shown attachments.
     */
    private List<NoticeFileInfo> pickedFiles = new ArrayList<>();
    /**
     * Attachments currently shown; showFileAttachments and showImageAttachments rebuild them, and
     * startSending copies them into the pending queues.
     */
    List<NoticeFileInfo> attachedFiles = new ArrayList<>();
    List<String> attachedImagePaths = new ArrayList<>();
    /**
     * Upload queues: index 0 of each pending list is the item in flight and is removed after its
     * upload succeeds; the uploaded lists collect the results, and sendNotice reads only those.
     */
    private List<String> pendingImagePaths = new ArrayList<>();
    private List<String> uploadedImageUrls = new ArrayList<>();
    private List<NoticeFileInfo> pendingFiles = new ArrayList<>();
    private List<NoticeFileInfo> uploadedFiles = new ArrayList<>();
    /**
     * Minute precision in the device's default time zone; used for the send time, the activity
     * time and their draft round trip.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Custom group passed through the groupId and groupName extras; onCreate marks it selected and
     * adds it to the manager's group map.
     */
    private CustomOrgListBean.GroupInfo customGroup = new CustomOrgListBean.GroupInfo();
    /**
     * Receipt options JSON from the receipt screen, empty when none; sendNotice sends "{}" in that
     * case.
     */
    String receiptOptJson = "";
    private String scheduledTimeText = "";
    /**
     * Set in startSending from sendTimeText; sendNotice sends scheduledTimeSeconds (epoch seconds)
     * and "1" or "0" for sendImmediately.
     */
    private boolean sendImmediately = true;
    boolean hasTimePanel = false;
    private long scheduledTimeSeconds = 0L;
    /**
     * SMS settings JSON with time_type, send_time in seconds and content, as read by startSending,
     * updateSmsTimeText and getSmsContentJson; empty until the SMS editor returns or a draft
     * supplies it.
     */
    String smsContentJson = "";
    /**
     * Index into Constants.remindTimeOptions; 5 selects an explicit send_time instead of a preset,
     * and 1 with empty content counts as the default in isSmsDefault.
     */
    int smsSendTimeFlag = 1;
    /**
     * sendSmsChecked is the box state to apply, initialSmsChecked the state hasUnsavedChanges
     * compares against, and hasSmsCheckState marks that the draft stored a state, which then wins
     * over the server's.
     */
    boolean sendSmsChecked = false;
    boolean initialSmsChecked = false;
    boolean hasSmsCheckState = false;
    /**
     * The Send button's listener, stored on its first click so the failure paths of the send chain
     * can call reset on it.
     */
    private ContinuousClickListener sendClickListener = null;
    /**
     * Local path of the first image that uploaded, passed to the success screen.
     */
    private String firstImagePath = null;
    private long openTime = 0L;
    public int authoritativeFlag = 0;
    boolean isAuthor = false;
    int receiptMode = 0;

    // Restores the saved receiver selection of a draft off the main thread
    @SuppressLint("StaticFieldLeak")
    private AsyncTask<Void, Void, Void> restoreSelectionTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected final Void doInBackground(Void... params) {
            // Nothing is restored when launched with FROM_CUSTOM_ORG; otherwise each non-empty
            // saved string is loaded into the manager, the tree and key paths first.
            if (!NoticePublishActivity.this.launchIntent.getBooleanExtra("FROM_CUSTOM_ORG", false)) {
                if (!TextUtils.isEmpty(NoticePublishActivity.this.orgTreeJson)) {
                    NoticePublishActivity.this.receiverManager.loadOrgTree(NoticePublishActivity.this.orgTreeJson);
                }
                if (!TextUtils.isEmpty(NoticePublishActivity.this.selectedPathJson)) {
                    NoticePublishActivity.this.receiverManager.loadKeyPaths(NoticePublishActivity.this.selectedPathJson);
                }
                if (!TextUtils.isEmpty(NoticePublishActivity.this.selectedOrgJson)) {
                    NoticePublishActivity.this.receiverManager.loadOrgInfoList(NoticePublishActivity.this.selectedOrgJson);
                }
                if (!TextUtils.isEmpty(NoticePublishActivity.this.selectedAdhocJson)) {
                    NoticePublishActivity.this.receiverManager.loadAdhocList(NoticePublishActivity.this.selectedAdhocJson);
                }
                if (!TextUtils.isEmpty(NoticePublishActivity.this.selectedLabelJson)) {
                    NoticePublishActivity.this.receiverManager.loadLabelList(NoticePublishActivity.this.selectedLabelJson);
                }
                if (!TextUtils.isEmpty(NoticePublishActivity.this.selectedCustomOrgJson)) {
                    NoticePublishActivity.this.receiverManager.loadGroupInfoList(NoticePublishActivity.this.selectedCustomOrgJson);
                }
                if (!TextUtils.isEmpty(NoticePublishActivity.this.selectedUserJson)) {
                    NoticePublishActivity.this.receiverManager.loadOrgUserList(NoticePublishActivity.this.selectedUserJson);
                }
                if (!TextUtils.isEmpty(NoticePublishActivity.this.selectedFilterJson)) {
                    NoticePublishActivity.this.receiverManager.loadFilterItem(NoticePublishActivity.this.selectedFilterJson);
                }
                // The parent check state is rebuilt only when orgs, users, custom groups, adhoc or
                // label entries were saved; paths and filters alone do not trigger it.
                if (!TextUtils.isEmpty(NoticePublishActivity.this.selectedCustomOrgJson)
                        || !TextUtils.isEmpty(NoticePublishActivity.this.selectedOrgJson)
                        || !TextUtils.isEmpty(NoticePublishActivity.this.selectedUserJson)
                        || !TextUtils.isEmpty(NoticePublishActivity.this.selectedAdhocJson)
                        || !TextUtils.isEmpty(NoticePublishActivity.this.selectedLabelJson)) {
                    NoticePublishActivity.this.receiverManager.rebuildParentCheck();
                }
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            // Runs on the main thread; initSelectionMaps must come before fillDraftViews, which
            // reads the aliased maps.
            NoticePublishActivity.this.dismissLoadingView();
            NoticePublishActivity.this.initSelectionMaps();
            NoticePublishActivity.this.fillDraftViews();
            NoticePublishActivity.this.initRecentContacts();
        }

        @Override
        protected final void onPreExecute() {
            // Paired with dismissLoadingView in onPostExecute, bracketing the background load.
            NoticePublishActivity.this.setLoadingViewState(1);
        }
    };
    /**
     * Opens the attachment picker with the current files pre-selected; its result comes back under
     * request code 127.
     */
    private ContinuousClickListener selectFilesClickListener = new ContinuousClickListener(500) {
        @Override
        public final void onContinuousClick(View view) {
            List<NoticeFileInfo> list = NoticePublishActivity.this.attachedFiles;
            List<NoticeFileInfo> missingFiles = new ArrayList<>();
            NoticePublishActivity.this.selectedFilePaths.clear();
            // Attachments whose files have gone from disk are left out of the pre-selected set.
            for (NoticeFileInfo noticeFileInfo : list) {
                if (!new File(noticeFileInfo.getPath()).exists()) {
                    missingFiles.add(noticeFileInfo);
                    continue;
                }
                NoticePublishActivity.this.selectedFilePaths.add(noticeFileInfo.getPath());
            }
            Intent intent = new Intent(NoticePublishActivity.this, AttachmentSelectActivity.class);
            intent.putExtra(FileSelectorConstants.EXTRA_SOURCE_CLASS, NoticePublishActivity.class.getName());
            intent.putStringArrayListExtra(FileSelectorConstants.EXTRA_SELECTED_PATHS, NoticePublishActivity.this.selectedFilePaths);
            intent.putExtra(FileSelectorConstants.EXTRA_SIZE_LIMIT, 50);
            NoticePublishActivity.this.startActivityForResult(intent, 127);
            StatisticsUtils.onCountEvent(NoticePublishActivity.this, "030", StatisticsUtils.buildDomainParams());
        }
    };
    /**
     * Hides the keyboard, then shows the advanced options with the current send time, whether the
     * notice is authoritative and whether the user may mark it so.
     */
    private ContinuousClickListener advancedOptionsClickListener = new ContinuousClickListener(500) {
        @Override
        public final void onContinuousClick(View view) {
            WhistleUtils.hideSoftInput(NoticePublishActivity.this.context);
            new AdvancedOptionsController().show(NoticePublishActivity.this, NoticePublishActivity.this.sendTimeText,
                    NoticePublishActivity.this.authoritativeFlag == 1, NoticePublishActivity.this.isAuthor);
        }
    };
    /**
     * Opens the SMS editor with the trimmed title, the time flag, the saved content and, for flag
     * 5, the saved send_time (3600 when missing); the result returns under request 128. A
     * malformed smsContentJson only skips the extras it would feed.
     */
    private ContinuousClickListener editSmsClickListener = new ContinuousClickListener(500) {
        @Override
        public final void onContinuousClick(View view) {
            Intent intent = new Intent(NoticePublishActivity.this, SMSEditActivity.class);
            intent.putExtra("key_sms_notice_title", NoticePublishActivity.this.titleEdit.getText().toString().trim());
            intent.putExtra("key_sms_send_time_flag", NoticePublishActivity.this.smsSendTimeFlag);
            try {
                if (!TextUtils.isEmpty(NoticePublishActivity.this.smsContentJson)) {
                    String string = JsonHelper.getString(new JSONObject(NoticePublishActivity.this.smsContentJson), "content");
                    if (!TextUtils.isEmpty(string)) {
                        intent.putExtra("key_sms_content", string);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (NoticePublishActivity.this.smsSendTimeFlag == 5) {
                try {
                    intent.putExtra("key_sms_send_time",
                            JsonHelper.getLong(new JSONObject(NoticePublishActivity.this.smsContentJson), "send_time", 3600L));
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
            NoticePublishActivity.this.startActivityForResult(intent, 128);
        }
    };
    private List<LocalImageInfo> selectedImages = new ArrayList<>();
    /**
     * Remembers Send's state and disables it before opening the receiver picker under request 124;
     * onActivityResult enables it again from the saved value.
     */
    private ContinuousClickListener addReceiverClickListener = new ContinuousClickListener(1000) {
        @Override
        public final void onContinuousClick(View view) {
            NoticePublishActivity.this.sendButtonWasEnabled = NoticePublishActivity.this.sendButton.isEnabled();
            NoticePublishActivity.this.sendButton.setEnabled(false);
            Intent intent = new Intent(NoticePublishActivity.this.context, SelectUserActivity.class);
            intent.putExtra("JUMP_TO_SELECT_USER", 4);
            NoticePublishActivity.this.startActivityForResult(intent, 124);
        }
    };
    // Handles image upload (200000), attachment upload (200001) and the final send request (300000)
    private HttpCallback uploadCallback = new HttpCallback() {
        @Override
        public final void onResponse(HttpResponse2 response) {
            // Non-null data marks a successful step; null data leads to each case's failure branch
            // further down.
            switch (response.code) {
                case 200000: {
                    if (response.data != null) {
                        FileResponseBean bean;
                        try {
                            // An unparsable upload reply stops the chain: dialog closed, toast
                            // shown and the Send listener reset; startSending rebuilds the queues
                            // on the next attempt.
                            bean = WhistleUtils.gson.fromJson((String) response.data, FileResponseBean.class);
                        } catch (JsonSyntaxException e) {
                            NoticePublishActivity.this.dismissDialog(NoticePublishActivity.this.sendingDialog);
                            ToastUtils.makeText(NoticePublishActivity.this.context.getString(R.string.network_Unavailable), 0).show();
                            NoticePublishActivity.this.sendClickListener.reset();
                            break;
                        }
                        // uploadedImageUrls is empty only before the first image's result, so the
                        // queue head here is the first attached image.
                        if (NoticePublishActivity.this.uploadedImageUrls.size() == 0) {
                            NoticePublishActivity.this.firstImagePath = NoticePublishActivity.this.pendingImagePaths.get(0);
                        }
                        String fileUrl = bean.getUri();
                        NoticePublishActivity.this.uploadedImageUrls.add(fileUrl);
                        // Dropping the head makes index 0 the next image for uploadNextImage.
                        NoticePublishActivity.this.pendingImagePaths.remove(0);
                        if (!NoticePublishActivity.this.pendingImagePaths.isEmpty()) {
                            NoticePublishActivity.this.uploadNextImage();
                            break;
                        }
                        // Order of the chain: remaining images, then files, then the notice
                        // itself.
                        if (!NoticePublishActivity.this.pendingFiles.isEmpty()) {
                            NoticePublishActivity.this.uploadNextFile();
                            break;
                        }
                        try {
                            NoticePublishActivity.this.sendNotice();
                        } catch (Exception e) {
                            NoticePublishActivity.this.dismissDialog(NoticePublishActivity.this.sendingDialog);
                            e.printStackTrace();
                        }
                        break;
                    }
                    // Null data: images whose local file no longer exists are removed from the
                    // attachments and a dialog explains it; otherwise a generic upload-failed
                    // toast is shown.
                    MessageAlertManager.playErrorSound();
                    NoticePublishActivity.this.dismissDialog(NoticePublishActivity.this.sendingDialog);
                    boolean imageMissing = false;
                    for (int i = 0; i < NoticePublishActivity.this.pendingImagePaths.size(); i++) {
                        String path = NoticePublishActivity.this.pendingImagePaths.get(i);
                        File file = new File(path);
                        if (!file.exists()) {
                            // The view is built only to carry the path; removeImageAttachment
                            // matches by path.
                            NoticePublishActivity.this.removeImageAttachment(new NoticeImageView(NoticePublishActivity.this.context,
                                    fillFileInfo(file, new NoticeFileInfo())));
                            imageMissing = true;
                        }
                    }
                    if (imageMissing) {
                        WhistleUtils.showSingleButtonDialog(NoticePublishActivity.this.context, R.string.hint,
                                R.string.notice_send_image_no_found, R.string.ok, false, null);
                        break;
                    }
                    ToastUtils.makeText(NoticePublishActivity.this.context.getString(R.string.zone_image_upload_failed), 0).show();
                    break;
                }
                // Same flow for file attachments; files start only once the image queue is empty.
                case 200001: {
                    if (response.data != null) {
                        FileResponseBean bean;
                        try {
                            bean = WhistleUtils.gson.fromJson((String) response.data, FileResponseBean.class);
                        } catch (JsonSyntaxException e) {
                            ToastUtils.makeText(NoticePublishActivity.this.context.getString(R.string.network_Unavailable), 0).show();
                            NoticePublishActivity.this.sendClickListener.reset();
                            NoticePublishActivity.this.dismissDialog(NoticePublishActivity.this.sendingDialog);
                            break;
                        }
                        String fileUrl = bean.getUri();
                        // The queue head is cloned and the clone gets the download base URL plus
                        // the returned uri as its path; sendNotice sends that clone.
                        NoticeFileInfo uploaded = (NoticeFileInfo) NoticePublishActivity.this.pendingFiles.get(0).clone();
                        uploaded.setPath(ServerUrls.getDownloadUrl() + fileUrl);
                        NoticePublishActivity.this.uploadedFiles.add(uploaded);
                        NoticePublishActivity.this.pendingFiles.remove(0);
                        if (NoticePublishActivity.this.pendingImagePaths.isEmpty() && NoticePublishActivity.this.pendingFiles.isEmpty()) {
                            try {
                                NoticePublishActivity.this.sendNotice();
                            } catch (Exception e) {
                                NoticePublishActivity.this.dismissDialog(NoticePublishActivity.this.sendingDialog);
                                e.printStackTrace();
                            }
                            break;
                        }
                        NoticePublishActivity.this.uploadNextFile();
                        break;
                    }
                    // Failure: files missing from disk are removed from the attachments with a
                    // dialog, otherwise an attachment-failed toast is shown.
                    MessageAlertManager.playErrorSound();
                    NoticePublishActivity.this.dismissDialog(NoticePublishActivity.this.sendingDialog);
                    boolean fileMissing = false;
                    for (int i = 0; i < NoticePublishActivity.this.pendingFiles.size(); i++) {
                        NoticeFileInfo info = (NoticeFileInfo) NoticePublishActivity.this.pendingFiles.get(i).clone();
                        if (!new File(info.getPath()).exists()) {
                            NoticePublishActivity.this.removeFileAttachment(new NoticeFileView(NoticePublishActivity.this.context, info));
                            fileMissing = true;
                        }
                    }
                    if (fileMissing) {
                        WhistleUtils.showSingleButtonDialog(NoticePublishActivity.this.context, R.string.hint,
                                R.string.notice_send_file_no_found, R.string.ok, false, null);
                        break;
                    }
                    ToastUtils.makeText(NoticePublishActivity.this.context, R.string.notice_attachment_upload_failed, 0).show();
                    break;
                }
                // Reply to sendNoticeMessage, whose data is a DataObject wrapping a
                // GetMessageInfoResult.
                case 300000: {
                    if (response.data != null) {
                        DataObject result = (DataObject) response.data;
                        if (result.isOk()) {
                            MessageAlertManager.playSuccessSound();
                            NoticeBean bean;
                            // The first returned message opens the success screen; with an empty
                            // list the screen still closes but opens nothing after it.
                            if (((GetMessageInfoResult) result.getData()).getMsg_info().size() > 0) {
                                bean = (NoticeBean) ((GetMessageInfoResult) result.getData()).getMsg_info().get(0);
                            } else {
                                bean = null;
                            }
                            // The draft is cleared only here, after the server accepted the
                            // notice.
                            NoticePublishActivity.this.clearDraftPrefs();
                            NoticePublishActivity.this.sendClickListener.reset();
                            AppLogger.debug("NoticePublishActivity", "发送成功");
                            if (bean != null) {
                                Intent intent = new Intent(NoticePublishActivity.this.context, NoticeSendSucceededActivity.class);
                                intent.putExtra("picPath", NoticePublishActivity.this.firstImagePath);
                                intent.putExtra("notice", bean);
                                intent.putExtra("INTENT_CAN_SAVE_RECEIVER", NoticePublishActivity.this.canSaveReceiver);
                                intent.putExtra("INTENT_JSON_RECEIVER", NoticePublishActivity.this.receiverJson);
                                NoticePublishActivity.this.startActivity(intent);
                            }
                            // finish clears the receiver selection, which is why receiverJson and
                            // canSaveReceiver were captured in sendNotice.
                            NoticePublishActivity.this.dismissDialog(NoticePublishActivity.this.sendingDialog);
                            NoticePublishActivity.this.finish();
                            // Whole seconds since onCreate, e.g. a success 95.4 s after opening
                            // reports 95.
                            int seconds = (int) ((System.currentTimeMillis() - NoticePublishActivity.this.openTime) / 1000L);
                            StatisticsUtils.onDurationEvent(NoticePublishActivity.this.context, "009", StatisticsUtils.buildDomainParams(), seconds);
                            break;
                        }
                        MessageAlertManager.playErrorSound();
                        // Status 60091 shows its own dialog, drops isAuthor and the authoritative
                        // flag on the field and on noticeBean, and re-selects the advanced button
                        // from the send time alone; other statuses show a toast.
                        if (result.getStatus() == 60091) {
                            WhistleUtils.showSingleButtonDialog(NoticePublishActivity.this.context, R.string.tips,
                                    R.string.msg_send_failed_with_receipt_changed, R.string.ok_ok, false, null);
                            NoticePublishActivity.this.isAuthor = false;
                            NoticePublishActivity.this.authoritativeFlag = 0;
                            NoticePublishActivity.this.noticeBean.setIs_authoritative(NoticePublishActivity.this.authoritativeFlag);
                            markSelected(NoticePublishActivity.this.advancedOptionsButton,
                                    !TextUtils.isEmpty(NoticePublishActivity.this.sendTimeText));
                            NoticePublishActivity.this.sendClickListener.reset();
                            AppLogger.debug("NoticePublishActivity", "发送失败");
                            NoticePublishActivity.this.dismissDialog(NoticePublishActivity.this.sendingDialog);
                        } else {
                            ToastUtils.makeText(NoticePublishActivity.this.context.getString(R.string.msg_send_failed), 0).show();
                        }
                        NoticePublishActivity.this.sendClickListener.reset();
                        AppLogger.debug("NoticePublishActivity", "发送失败");
                        NoticePublishActivity.this.dismissDialog(NoticePublishActivity.this.sendingDialog);
                        break;
                    }
                    // No data at all: error sound, dialog closed and a failure toast.
                    MessageAlertManager.playErrorSound();
                    NoticePublishActivity.this.dismissDialog(NoticePublishActivity.this.sendingDialog);
                    ToastUtils.show(NoticePublishActivity.this.context.getString(R.string.msg_send_failed));
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Scroll distance computed by the keyboard handler; the view scrolls only when it is positive.
     */
    int pendingState = 0;
    /**
     * Checking or unchecking a recent contact refreshes the receiver label, which in turn
     * re-evaluates Send through the form watcher.
     */
    private RecentContactsView.OnContactsChangedListener contactsChangedListener = new RecentContactsView.OnContactsChangedListener() {
        @Override
        public final void onContactsChanged() {
            NoticePublishActivity.this.updateReceiverCount();
        }
    };

    /**
     * Client-side checks before any upload: a receiver and a non-blank body are required, a
     * scheduled time must not be past, and an SMS with time_type 1 must leave a ten-minute gap;
     * each rejection closes the dialog and resets the Send listener. Only then are the attachments
     * queued and the chain started.
     */
    private void startSending() {
        if (!receiverManager.hasSelectedKeys()) {
            dismissDialog(sendingDialog);
            sendClickListener.reset();
        } else if (TextUtils.isEmpty(contentEdit.getText().toString().trim())) {
            dismissDialog(sendingDialog);
            sendClickListener.reset();
        } else {
            try {
                // A send time that does not parse leaves the previous scheduledTimeText and flags
                // in place.
                if (!TextUtils.isEmpty(sendTimeText)) {
                    scheduledTimeText = sendTimeText;
                    sendImmediately = false;
                    scheduledTimeSeconds = dateTimeFormat.parse(scheduledTimeText).getTime() / 1000L;
                } else {
                    scheduledTimeText = "";
                    sendImmediately = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: a scheduled time 60 s before now gives scheduledTimeSeconds below the
            // current epoch second, so it is rejected.
            if (!scheduledTimeText.equals("") && scheduledTimeSeconds < new Date().getTime() / 1000L) {
                ToastUtils.makeText(context.getString(R.string.order_time_before_now), 0).show();
                sendClickListener.reset();
                dismissDialog(sendingDialog);
            } else {
                // Runs only when SMS JSON exists and SMS is enabled; with time_type 1 its
                // send_time is compared in epoch seconds, and other types skip these checks.
                if (!TextUtils.isEmpty(smsContentJson) && isSmsEnabled()) {
                    try {
                        JSONObject jsonObject = new JSONObject(smsContentJson);
                        int timeType = JsonHelper.getInt(jsonObject, "time_type", 0);
                        long smsSendTime = JsonHelper.getLong(jsonObject, "send_time", 0L);
                        if (timeType == 1) {
                            // the SMS must go out at least ten minutes after the notice
                            if (smsSendTime - System.currentTimeMillis() / 1000L < 600L) {
                                showToast(R.string.sms_time_before_notice_send_time_10m);
                                sendClickListener.reset();
                                dismissDialog(sendingDialog);
                                return;
                            }
                            // Example: notice scheduled at T and SMS at T + 300 gives 300 < 600
                            // and is rejected; T + 900 passes. The check before it does the same
                            // against the current time.
                            if (!scheduledTimeText.equals("") && smsSendTime - scheduledTimeSeconds < 600L) {
                                showToast(R.string.sms_time_before_notice_timing_time_10m);
                                sendClickListener.reset();
                                dismissDialog(sendingDialog);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Queues are rebuilt from the attachments on every attempt, so a retry after a
                // failed upload starts again from the first item.
                pendingFiles.clear();
                uploadedFiles.clear();
                pendingImagePaths.clear();
                uploadedImageUrls.clear();
                for (int i = 0; i < attachedFiles.size(); i++) {
                    NoticeFileInfo noticeFileInfo = attachedFiles.get(i);
                    pendingFiles.add(noticeFileInfo);
                }
                for (int i = 0; i < attachedImagePaths.size(); i++) {
                    pendingImagePaths.add(attachedImagePaths.get(i));
                }
                // With no attachments the notice is sent at once; otherwise images go first, and
                // files start directly only when there are no images.
                if (pendingFiles.isEmpty() && pendingImagePaths.isEmpty()) {
                    try {
                        sendNotice();
                    } catch (Exception e) {
                        dismissDialog(sendingDialog);
                        e.printStackTrace();
                        ToastUtils.makeText(context, R.string.msg_send_failed, 0).show();
                    }
                } else if (!pendingImagePaths.isEmpty()) {
                    uploadNextImage();
                } else {
                    uploadNextFile();
                }
            }
        }
    }

    /**
     * Measures the popup with unspecified specs to learn its natural size, then centres it above
     * the anchor with a 10dp gap. Example: an anchor at x 100 and 40 px wide with a 200 px popup
     * gives x = 100 − 100 + 20 = 20. Callers may attach a dismiss listener to the returned window.
     */
    private PopupWindow showGuidePopup(View anchor, int textRes) {
        View contentView = View.inflate(this, R.layout.popup_notice_publish_tools_guide, null);
        ((TextView) contentView.findViewById(R.id.pop_tx)).setText(textRes);
        contentView.measure(0, 0);
        PopupWindow popupWindow = new PopupWindow(contentView, -2, -2);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setAnimationStyle(0);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        anchor.measure(0, 0);
        popupWindow.showAtLocation(anchor, 0, location[0] - contentView.getMeasuredWidth() / 2 + anchor.getMeasuredWidth() / 2,
                location[1] - contentView.getMeasuredHeight() - UiUtils.dpToPx(this, 10.0F));
        popupWindow.update();
        return popupWindow;
    }

    private static void markSelected(View view, boolean selected) {
        view.setSelected(selected);
    }

    /**
     * Replaces the image attachments with the picker's selection; each NoticeFileInfo takes path,
     * name, size and extension from its file.
     */
    private void onImagesPicked(ArrayList<LocalImageInfo> list) {
        pickedFiles.clear();
        for (LocalImageInfo info : list) {
            String imagePath = info.getImagePath();
            File file = new File(imagePath);
            NoticeFileInfo noticeFileInfo = new NoticeFileInfo();
            pickedFiles.add(fillFileInfo(file, noticeFileInfo));
        }
        showImageAttachments(pickedFiles);
    }

    // Writes the current notice, its options and receivers into the draft preferences and leaves the page
    @SuppressLint("StaticFieldLeak")
    private void saveDraft() {
        NoticeContentBean draftContent = new NoticeContentBean();
        List<String> messages = new ArrayList<>();
        messages.add(contentEdit.getText().toString());
        draftContent.setMessage(messages);
        // Copies, so later edits of the attachment lists do not change the draft bean before it is
        // serialized.
        draftContent.setImg_path(new ArrayList<>(attachedImagePaths));
        draftContent.setFile(new ArrayList<>(attachedFiles));
        draftContent.setSignature(signatureEdit.getText().toString());
        draftContent.setSignatureTime(signatureDateEdit.getText().toString());
        // Time and location are kept only while their panel is open; a time that does not parse
        // is left out.
        if (hasTimePanel) {
            draftContent.setLocation(locationEdit.getText().toString());
            try {
                draftContent.setTime(dateTimeFormat.parse(activityTimeText.getText().toString()).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Every field stored here is read back by fillDraftViews; send_time is kept in
        // milliseconds from dateTimeFormat.
        final NoticeBean draft = new NoticeBean();
        draft.setTitle(titleEdit.getText().toString());
        draft.setMsg_content(WhistleUtils.gson.toJson(draftContent));
        draft.setSms_content(smsContentJson);
        draft.setIs_receipt(receiptMode);
        draft.setReceipt_opt_json(receiptOptJson);
        draft.setIs_authoritative(authoritativeFlag);
        if (!TextUtils.isEmpty(sendTimeText)) {
            try {
                draft.setSend_time(dateTimeFormat.parse(sendTimeText).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Read on the main thread before the background task, which must not touch views.
        final boolean smsChecked = smsCheckBox.isChecked();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The same keys restoreDraftPrefs reads: notice_bean, the SMS time flag and the
                // SMS check state.
                NoticePublishActivity.this.prefsEditor.putString("notice_bean", WhistleUtils.gson.toJson(draft));
                NoticePublishActivity.this.prefsEditor.putInt("key_sms_send_time_flag", NoticePublishActivity.this.smsSendTimeFlag);
                NoticePublishActivity.this.prefsEditor.putBoolean("key_sms_send_check_state", smsChecked);
                // The org tree is always kept; each non-empty kind of receiver is kept under the
                // key restoreDraftPrefs reads.
                SharedPreferences.Editor editor = NoticePublishActivity.this.prefsEditor;
                ReceiverSelectionManager manager = NoticePublishActivity.this.receiverManager;
                editor.putString("ORG_TREE", WhistleUtils.gson.toJson(manager.getOrgTreeMap()));
                if (manager.hasSelectedKeys()) {
                    editor.putString("SELECT_PATH_JSON", WhistleUtils.gson.toJson(manager.selectedKeyPaths));
                    if (manager.groupInfoListMap.size() > 0) {
                        editor.putString("SELECT_CUSTOM_ORG_JSON", WhistleUtils.gson.toJson(manager.groupInfoListMap));
                    }
                    if (manager.authAdhocListMap.size() > 0) {
                        editor.putString("SELECT_ADHOC_JSON", WhistleUtils.gson.toJson(manager.authAdhocListMap));
                    }
                    if (manager.authLabelListMap.size() > 0) {
                        editor.putString("SELECT_LABEL_JSON", WhistleUtils.gson.toJson(manager.authLabelListMap));
                    }
                    if (manager.orgInfoListMap.size() > 0) {
                        editor.putString("SELECT_ORG_JSON", WhistleUtils.gson.toJson(manager.orgInfoListMap));
                    }
                    if (manager.orgUserListMap.size() > 0) {
                        editor.putString("SELECT_USER_JSON", WhistleUtils.gson.toJson(manager.orgUserListMap));
                    }
                    if (manager.getFilterItemMap().size() > 0) {
                        // A filter item links to its group, which lists the items again; that
                        // list is left out.
                        editor.putString("SELECT_FILTER_JSON", new GsonBuilder().setExclusionStrategies(new FilterExclusionStrategy())
                                .create().toJson(manager.getFilterItemMap()));
                    }
                }
                // commit writes synchronously on this background thread and onPostExecute runs
                // after it, so finish, which clears the manager, comes only after the selection
                // has been serialized.
                NoticePublishActivity.this.prefsEditor.commit();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                NoticePublishActivity.this.finish();
            }
        }.execute();
    }

    /**
     * Removing focus leaves no field focused once the keyboard has gone.
     */
    private void clearCurrentFocus() {
        if (getCurrentFocus() != null) {
            getCurrentFocus().clearFocus();
        }
    }

    /**
     * Order matters: prefsEditor must exist before restoreDraftPrefs, the draft must be read
     * before the views are filled, and the views must exist before fillDraftViews or
     * restoreSelectionTask runs.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Start time for the duration statistic reported on a successful send.
        openTime = System.currentTimeMillis();
        context = this;
        searchAuthority = new AuthorityBean();
        searchAuthority.setAuthority_id("search");
        setContentView(R.layout.activity_publish_notice);
        setIphoneTitle(R.string.publish_notice);
        receiverManager = application.getPersonalManager();
        // The editor is created before any restoreDraftPrefs call because restoring empties the
        // file through it.
        storageKey = WhistleApplication.getInstance2().getSessionId();
        prefsEditor = getSharedPreferences("noticestorge_" + storageKey, 0).edit();
        mediaPicker = application.appStateManagerRef;
        isAuthor = application.hasOfficialAuth;
        sendSmsChecked = application.sendSmsOpen;
        initialSmsChecked = application.sendSmsOpen;
        // The root reports height changes, which the keyboard produces when it opens and closes.
        ResizeRelativeLayout resizeRelativeLayout = (ResizeRelativeLayout) findViewById(R.id.activity_root);
        final int[] location = new int[2];
        resizeRelativeLayout.onResizeChangedListener = new ResizeRelativeLayout.OnResizeChangedListener() {
            @Override
            public final void onResizeChanged(int heightChange) {
                // Changes under 50dp are not the keyboard. Each handler waits 50ms for the layout
                // to settle.
                if (Math.abs(heightChange) < UiUtils.dpToPx(NoticePublishActivity.this.context, 50.0F)) {
                    return;
                }
                // a shrinking layout means the soft keyboard came up
                if (heightChange < 0) {
                    NoticePublishActivity.this.application.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            // Unless the first input has focus, the content panel is scrolled up
                            // under the title bar.
                            View focus = NoticePublishActivity.this.getCurrentFocus();
                            if (focus != null && focus != NoticePublishActivity.this.inputViews[0]) {
                                NoticePublishActivity.this.contentPanel.getLocationOnScreen(location);
                                // Example: panel top at 600 px, status bar 72 px and 56dp = 168 px
                                // at 3x density give 600 − 72 − 168 = 360 px to scroll.
                                NoticePublishActivity.this.pendingState = location[1]
                                        - DisplayUtils.getStatusBarHeight(NoticePublishActivity.this.context)
                                        - UiUtils.dpToPx(NoticePublishActivity.this.context, 56.0F);
                                if (NoticePublishActivity.this.pendingState > 0) {
                                    NoticePublishActivity.this.scrollView.smoothScrollBy(0, NoticePublishActivity.this.pendingState);
                                }
                            }
                            // VISIBLE (0) offers the hide-keyboard tool while the keyboard is up;
                            // the other branch sets it GONE (8).
                            NoticePublishActivity.this.hideInputButton.setVisibility(0);
                        }
                    }, 50L);
                } else {
                    NoticePublishActivity.this.application.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            NoticePublishActivity.this.clearCurrentFocus();
                            NoticePublishActivity.this.hideInputButton.setVisibility(8);
                        }
                    }, 50L);
                }
            }
        };
        launchIntent = getIntent();
        String groupId = launchIntent.getStringExtra("groupId");
        String groupName = launchIntent.getStringExtra("groupName");
        // Opened for a custom group: the draft is read and the group is added, selected, to the
        // manager's group map.
        if (groupId != null && groupName != null) {
            restoreDraftPrefs();
            customGroup.setGroup_id(groupId);
            customGroup.setGroup_name(groupName);
            customGroup.setSelected(true);
            receiverManager.getGroupInfoMap().put(groupId, customGroup);
        }
        // Drafts are read unless the screen was launched with FROM_CUSTOM_ORG.
        if (!launchIntent.getBooleanExtra("FROM_CUSTOM_ORG", false)) {
            restoreDraftPrefs();
        }
        selectImagesButton = $(R.id.tool_btn_select_images);
        selectFilesButton = $(R.id.tool_btn_select_files);
        setTimeButton = $(R.id.tool_btn_set_time);
        advancedOptionsButton = $(R.id.tool_btn_set_advance);
        markReceiptButton = $(R.id.tool_btn_set_mark_receipt);
        hideInputButton = $(R.id.tool_btn_hide_input_soft);
        imagesContainer = (LinearLayout) $(R.id.notice_images);
        filesContainer = (LinearLayout) $(R.id.notice_files);
        scrollView = (CustomScrollView) findViewById(R.id.notice_publish_scrollview);
        contentPanel = findViewById(R.id.notice_content_panel);
        receiverCountText = (TextView) findViewById(R.id.receiver_count);
        View addReceiverButton = findViewById(R.id.add_btn);
        titleEdit = (AnanEditText) findViewById(R.id.notice_title);
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    NoticePublishActivity.this.contentEdit.requestFocus();
                    return true;
                }
                return false;
            }
        });
        // setFilters replaces the whole filter array, so the title ends up with the 60-character
        // limit and the name filter; the limitInput call before it is superseded.
        limitInput(titleEdit, 60);
        titleEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60), CommonUtils.getNameFilter()});
        contentEdit = (AnanEditText) findViewById(R.id.notice_content_detail);
        limitInput(contentEdit, 8000);
        activityTimeText = (TextView) findViewById(R.id.notice_activity_time);
        activityTimeCleanButton = findViewById(R.id.notice_activity_time_clean);
        locationCleanButton = findViewById(R.id.notice_activity_location_clean);
        recentContacts = (RecentContactsView) findViewById(R.id.rc_notice_publish);
        receiverPanel = findViewById(R.id.rc_notice_publish_panel);
        receiverPanel.setLayerType(1, null);
        locationEdit = (AnanEditText) findViewById(R.id.notice_activity_location);
        limitInput(locationEdit, 40);
        locationEdit.setOnClickListener(this);
        signatureEdit = (AnanEditText) findViewById(R.id.notice_content_signature);
        limitInput(signatureEdit, 80);
        AnanEditText ananEditText = signatureEdit;
        // Default signature: the user's first org name, a space, then the user name, e.g. "Dept" +
        // " " + "Name"; without an org, just the name.
        String name = application.getCurrentUser().getName();
        if (!ListUtils.isEmpty(WhistleApplication.getInstance2().getCurrentUser().getOrg())) {
            OrgInfoBean orgInfoBean = (OrgInfoBean) WhistleApplication.getInstance2().getCurrentUser().getOrg().get(0);
            name = orgInfoBean != null ? orgInfoBean.getName() + " " + name : name;
        }
        ananEditText.setText(name);
        initialSignature = signatureEdit.getText().toString();
        signatureDateEdit = (AnanEditText) findViewById(R.id.notice_content_signature_date);
        // Today's date in yyyy-MM-dd; both defaults are kept in initialSignature and
        // initialSignatureDate for hasUnsavedChanges.
        signatureDateEdit.setText(dateFormat.format(new Date()));
        initialSignatureDate = signatureDateEdit.getText().toString();
        limitInput(signatureDateEdit, 24);
        timeLocationPanel = findViewById(R.id.notice_time_location_panel);
        recentContacts.onContactsChangedListener = contactsChangedListener;
        findViewById(R.id.receiver_count_panel).setOnClickListener(this);
        addReceiverButton.setOnClickListener(addReceiverClickListener);
        activityTimeText.setOnClickListener(this);
        activityTimeCleanButton.setOnClickListener(this);
        locationCleanButton.setOnClickListener(this);
        selectImagesButton.setOnClickListener(this);
        selectFilesButton.setOnClickListener(selectFilesClickListener);
        setTimeButton.setOnClickListener(this);
        advancedOptionsButton.setOnClickListener(advancedOptionsClickListener);
        hideInputButton.setOnClickListener(this);
        markReceiptButton.setOnClickListener(this);
        editSmsButton = $(R.id.btn_edit_sms);
        editSmsButton.setOnClickListener(editSmsClickListener);
        // VISIBLE when the application allows SMS, GONE otherwise; each authority reply sets it
        // again.
        editSmsButton.setVisibility(application.canSendSms ? 0 : 8);
        smsTimeText = (TextView) $(R.id.tv_sms_time);
        // The label is the option text at index smsSendTimeFlag plus a fixed suffix; with the
        // default flag 1 that is remindTimeOptions[1].
        smsTimeText.setText(Constants.remindTimeOptions[smsSendTimeFlag] + "发送");
        smsCheckBox = (CheckBox) $(R.id.cb_edit_sms);
        smsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                NoticePublishActivity.this.smsTimeText.setVisibility(isChecked ? 0 : 8);
            }
        });
        // Index 0 matters to the keyboard handler.
        inputViews = new AnanEditText[]{locationEdit, titleEdit, contentEdit, signatureEdit, signatureDateEdit};
        TextWatcher formTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Send needs a non-blank title, body and receiver label; the label is empty when
                // nothing is selected, so clearing all receivers disables Send.
                NoticePublishActivity.this.sendButton.setEnabled(
                        !TextUtils.isEmpty(NoticePublishActivity.this.titleEdit.getText().toString().trim())
                                && !TextUtils.isEmpty(NoticePublishActivity.this.contentEdit.getText().toString().trim())
                                && !TextUtils.isEmpty(NoticePublishActivity.this.receiverCountText.getText().toString().trim()));
                NoticePublishActivity.this.sendButtonWasEnabled = NoticePublishActivity.this.sendButton.isEnabled();
            }
        };
        receiverCountText.addTextChangedListener(formTextWatcher);
        contentEdit.addTextChangedListener(formTextWatcher);
        titleEdit.addTextChangedListener(formTextWatcher);
        TextWatcher timeLocationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each clear button is shown only while its field holds text.
                NoticePublishActivity.this.activityTimeCleanButton.setVisibility(
                        TextUtils.isEmpty(NoticePublishActivity.this.activityTimeText.getText()) ? 8 : 0);
                NoticePublishActivity.this.locationCleanButton.setVisibility(
                        TextUtils.isEmpty(NoticePublishActivity.this.locationEdit.getText()) ? 8 : 0);
            }
        };
        activityTimeText.addTextChangedListener(timeLocationWatcher);
        locationEdit.addTextChangedListener(timeLocationWatcher);
        // Without a saved selection the views fill at once; otherwise restoreSelectionTask loads
        // the selection in the background and fills them in onPostExecute.
        if (TextUtils.isEmpty(selectedOrgJson) && TextUtils.isEmpty(selectedCustomOrgJson) && TextUtils.isEmpty(selectedUserJson)
                && TextUtils.isEmpty(selectedAdhocJson) && TextUtils.isEmpty(selectedLabelJson) && TextUtils.isEmpty(selectedFilterJson)) {
            initSelectionMaps();
            initRecentContacts();
            fillDraftViews();
        } else {
            restoreSelectionTask.execute();
        }
        // Authority on opening: the loading view hides and Send appears only after this call
        // returns, whether it succeeds or fails.
        WhistleHttpApi.getInstance().getUsrAuthority(0, new DefaultResponseListener() {
            @Override
            public final void onSuccess(HttpResponse2 response) {
                AuthorityListBean authority = (AuthorityListBean) ((DataObject) response.data).getData();
                NoticePublishActivity.this.isAuthor = authority.getIsAuthor() == 1;
                NoticePublishActivity.this.initialSmsChecked = authority.isSendSMSOpen();
                // A check state saved with the draft wins over the server's default.
                if (!NoticePublishActivity.this.hasSmsCheckState) {
                    NoticePublishActivity.this.sendSmsChecked = authority.isSendSMSOpen();
                    NoticePublishActivity.this.application.setSmsOpen(NoticePublishActivity.this.sendSmsChecked);
                }
                // Applies either the draft's check state or the server default; the SMS edit
                // button's visibility then follows canSendSMS.
                NoticePublishActivity.this.smsCheckBox.setChecked(NoticePublishActivity.this.sendSmsChecked);
                NoticePublishActivity.this.application.updateAuthority(authority.getFlag() == 1,
                        NoticePublishActivity.this.isAuthor, authority.canSendSMS());
                WhistleUtils.setLoginInfo(authority.getSms_template_flag(), authority.getSms_template_text());
                NoticePublishActivity.this.application.ticket = authority.getSms_url_flag();
                NoticePublishActivity.this.editSmsButton.setVisibility(authority.canSendSMS() ? 0 : 8);
                NoticePublishActivity.this.loadingView.setVisibility(8);
                NoticePublishActivity.this.sendButton.setVisibility(0);
            }

            @Override
            public final void onFailure(HttpResponse2 response) {
                super.onFailure(response);
                // The authority stays as it was, but Send is offered all the same.
                NoticePublishActivity.this.loadingView.setVisibility(8);
                NoticePublishActivity.this.sendButton.setVisibility(0);
            }
        });
    }

    @Override
    protected int getAnimType() {
        return 1;
    }

    /**
     * Points the local maps at the manager's maps and refreshes each selected custom group's name
     * from the group manager's raw name, leaving groups it does not know unchanged.
     */
    private void initSelectionMaps() {
        selectedOrgs = receiverManager.orgInfoListMap;
        selectedUsers = receiverManager.orgUserListMap;
        selectedCustomGroups = receiverManager.groupInfoListMap;
        selectedAdhocAuths = receiverManager.authAdhocListMap;
        selectedAuthLabels = receiverManager.authLabelListMap;
        selectedFilters = receiverManager.getFilterItemMap();
        if (selectedCustomGroups.size() > 0) {
            for (Map.Entry<String, List<CustomOrgListBean.GroupInfo>> entry : selectedCustomGroups.entrySet()) {
                CustomOrgListBean.GroupInfo groupInfo = application.groupManagerRef.getGroupInfo(entry.getKey());
                if (groupInfo != null) {
                    for (CustomOrgListBean.GroupInfo selected : entry.getValue()) {
                        selected.setGroup_name(groupInfo.getRawGroup_name());
                    }
                }
            }
        }
    }

    /**
     * Cancel asks before leaving when anything changed and otherwise simply finishes; the back key
     * does the same in onKeyDown.
     */
    @Override
    protected View createLeftView() {
        View generateTextLeftView = generateTextLeftView(R.string.cancel);
        generateTextLeftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (NoticePublishActivity.this.hasUnsavedChanges()) {
                    WhistleUtils.hideSoftInput(NoticePublishActivity.this.context);
                    NoticePublishActivity.this.showExitConfirm(NoticePublishActivity.this);
                } else {
                    NoticePublishActivity.this.finish();
                }
            }
        });
        return generateTextLeftView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted so the anchor is laid out before its position is read. The mark-receipt guide
        // shows once; when it is dismissed the advanced-options guide shows once; each flag is
        // stored right after showing, so neither repeats.
        markReceiptButton.post(new Runnable() {
            @Override
            public final void run() {
                if (!GuidePrefs.getBoolean("is_show_notice_tool_guide_mark", false)) {
                    NoticePublishActivity.this.showGuidePopup(NoticePublishActivity.this.markReceiptButton,
                            R.string.notice_publish_tool_guide_mark_receipt_text)
                            .setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public final void onDismiss() {
                            NoticePublishActivity.this.advancedOptionsButton.post(new Runnable() {
                                @Override
                                public final void run() {
                                    if (!GuidePrefs.getBoolean("is_show_notice_tool_guide_advance", false)) {
                                        NoticePublishActivity.this.showGuidePopup(NoticePublishActivity.this.advancedOptionsButton,
                                                R.string.notice_publish_tool_guide_advance_text);
                                        GuidePrefs.putBoolean("is_show_notice_tool_guide_advance", true);
                                    }
                                }
                            });
                        }
                    });
                    GuidePrefs.putBoolean("is_show_notice_tool_guide_mark", true);
                }
            }
        });
    }

    /**
     * Reads the whole draft into fields and then empties the file, so a draft is restored once and
     * survives only if saveDraft writes it again.
     */
    private void restoreDraftPrefs() {
        noticePrefs = getSharedPreferences("noticestorge_" + storageKey, 0);
        noticeBeanJson = noticePrefs.getString("notice_bean", "{}");
        noticeBean = WhistleUtils.gson.fromJson(noticeBeanJson, NoticeBean.class);
        noticeContent = WhistleUtils.gson.fromJson(noticeBean.getMsg_content(), NoticeContentBean.class);
        smsSendTimeFlag = noticePrefs.getInt("key_sms_send_time_flag", 1);
        // containsKey tells an absent state from a stored false; only a stored one sets
        // hasSmsCheckState.
        if (noticePrefs.getAll().containsKey("key_sms_send_check_state")) {
            sendSmsChecked = noticePrefs.getBoolean("key_sms_send_check_state", true);
            hasSmsCheckState = true;
        }
        orgTreeJson = noticePrefs.getString("ORG_TREE", "");
        selectedOrgJson = noticePrefs.getString("SELECT_ORG_JSON", "");
        selectedPathJson = noticePrefs.getString("SELECT_PATH_JSON", "");
        selectedAdhocJson = noticePrefs.getString("SELECT_ADHOC_JSON", "");
        selectedLabelJson = noticePrefs.getString("SELECT_LABEL_JSON", "");
        selectedCustomOrgJson = noticePrefs.getString("SELECT_CUSTOM_ORG_JSON", "");
        selectedUserJson = noticePrefs.getString("SELECT_USER_JSON", "");
        selectedFilterJson = noticePrefs.getString("SELECT_FILTER_JSON", "");
        clearDraftPrefs();
    }

    /**
     * Replaces any previous filters with a single length limit.
     */
    private static void limitInput(AnanEditText ananEditText, int maxLength) {
        ananEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Shows the recent-contacts panel with its check boxes synced to the selection, or hides both
     * views when there are no recent contacts.
     */
    private void initRecentContacts() {
        if (application.userDataManagerRef.hasRecentContacts()) {
            recentContacts.syncCheckBoxes();
            receiverPanel.setVisibility(0);
        } else {
            recentContacts.setVisibility(8);
            receiverPanel.setVisibility(8);
        }
    }

    /**
     * Fills the form from the restored draft and the current selection; must run after
     * initSelectionMaps.
     */
    private void fillDraftViews() {
        updateReceiverCount();
        // Initial Send state from the body and the org, group and user counts; the form watcher
        // recomputes it on the next edit.
        sendButton.setEnabled(!TextUtils.isEmpty(contentEdit.getText().toString().trim())
                && selectedOrgs.size() + selectedCustomGroups.size() + selectedUsers.size() > 0);
        if (noticeContent != null) {
            if (noticeContent.getMessage() != null && !noticeContent.getMessage().isEmpty()) {
                contentEdit.setText(noticeContent.getMessage().get(0));
            }
            if (noticeContent.getLocation() != null && !noticeContent.getLocation().isEmpty()) {
                locationEdit.setText(noticeContent.getLocation());
                setTimePanelVisible(timeLocationPanel, true);
            }
            boolean hasLocation = noticeContent.getLocation() != null && !noticeContent.getLocation().isEmpty();
            if (hasLocation) {
                locationEdit.setText(noticeContent.getLocation());
            }
            boolean hasTime = noticeContent.getTime() != 0L;
            if (hasTime) {
                activityTimeText.setText(dateTimeFormat.format(Long.valueOf(noticeContent.getTime())));
            }
            // The panel is open and hasTimePanel set when the draft has a location or a non-zero
            // time; otherwise it is hidden.
            if (!hasLocation && !hasTime) {
                setTimePanelVisible(timeLocationPanel, false);
                setTimeButton.setSelected(false);
                hasTimePanel = false;
            } else {
                setTimePanelVisible(timeLocationPanel, true);
                setTimeButton.setSelected(true);
                hasTimePanel = true;
            }
            if (noticeContent.getTime() != 0L) {
                activityTimeText.setText(dateTimeFormat.format(Long.valueOf(noticeContent.getTime())).toString());
                activityTimeCleanButton.setVisibility(0);
            }
            signatureEdit.setText(noticeContent.getSignature());
            signatureDateEdit.setText(noticeContent.getSignatureTime());
            // Only images still on disk are shown, but every stored path goes into selectedImages;
            // removeMissingImages prunes the rest before the next pick.
            if (noticeContent.getImg_path() != null && !noticeContent.getImg_path().isEmpty()) {
                List<NoticeFileInfo> imageFiles = new ArrayList<>();
                for (String path : noticeContent.getImg_path()) {
                    File file = new File(path);
                    if (file.exists()) {
                        imageFiles.add(fillFileInfo(file, new NoticeFileInfo()));
                    }
                }
                showImageAttachments(imageFiles);
                for (String path : noticeContent.getImg_path()) {
                    LocalImageInfo localImageInfo = new LocalImageInfo();
                    localImageInfo.setImagePath(path);
                    localImageInfo.setSelected(true);
                    selectedImages.add(localImageInfo);
                }
            }
            if (noticeContent.getFile() != null && !noticeContent.getFile().isEmpty()) {
                showFileAttachments(noticeContent.getFile());
            }
        }
        // Saved SMS JSON restores the time label and applies the saved or default check state.
        smsContentJson = noticeBean.getSms_content();
        if (!TextUtils.isEmpty(smsContentJson)) {
            updateSmsTimeText();
            smsCheckBox.setChecked(sendSmsChecked);
        }
        // A saved draft restores the title, receipt mode, authoritative flag, send time and
        // receipt options.
        if (noticeBeanJson != null && !noticeBeanJson.equals("{}") && noticeBean != null) {
            titleEdit.setText(noticeBean.getTitle());
            if (noticeBean.isMark()) {
                receiptMode = 1;
            } else if (noticeBean.isReceipt()) {
                receiptMode = 2;
            } else {
                receiptMode = 0;
            }
            markReceiptButton.setSelected(receiptMode == 1);
            // Without official authority a saved authoritative flag is dropped.
            if (!application.hasOfficialAuth) {
                authoritativeFlag = 0;
            } else if (noticeBean != null) {
                authoritativeFlag = noticeBean.getIs_authoritative();
            }
            if (noticeBean.getSend_time() != 0L) {
                sendTimeText = dateTimeFormat.format(Long.valueOf(noticeBean.getSend_time()));
            }
            // The advanced button is selected when a send time or the authoritative flag is set.
            advancedOptionsButton.setSelected(!TextUtils.isEmpty(sendTimeText) || authoritativeFlag == 1);
            String receipt_opt_json = noticeBean.getReceipt_opt_json();
            if (!TextUtils.isEmpty(receipt_opt_json)) {
                receiptOptJson = receipt_opt_json;
            }
            updateMarkReceiptButton();
        }
    }

    /**
     * Closes a showing sending dialog and resets the picker state.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPicker.resetState();
        dismissDialog(sendingDialog);
    }

    /**
     * Builds the title bar's right side: Send and a loading spinner share a RelativeLayout, and
     * Send stays GONE until the authority reply hides the spinner.
     */
    @Override
    protected View createRightView() {
        sendButton = generateTextRightView(R.string.send);
        sendButton.setVisibility(8);
        LoadingImageView loadingImageView = new LoadingImageView(this);
        loadingImageView.setImageDrawable(getResources().getDrawable(R.drawable.right_loading));
        int dp2px = UiUtils.dpToPx(this, 18.0F);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dp2px, dp2px);
        // RelativeLayout rules 15 and 11 are CENTER_VERTICAL and ALIGN_PARENT_RIGHT, so both views
        // sit centred at the right end.
        layoutParams.addRule(15);
        layoutParams.addRule(11);
        layoutParams.setMarginEnd(UiUtils.dpToPx(this, 16.0F));
        loadingImageView.setLayoutParams(layoutParams);
        loadingView = loadingImageView;
        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-2, -2);
        layoutParams2.addRule(15);
        layoutParams2.addRule(11);
        relativeLayout.setLayoutParams(layoutParams2);
        relativeLayout.addView(sendButton);
        relativeLayout.addView(loadingView);
        sendButton.setOnClickListener(new ContinuousClickListener() {
            @Override
            public final void onContinuousClick(View view) {
                // The listener stores itself so the upload and send callbacks can reset it.
                NoticePublishActivity.this.sendClickListener = this;
                if (!WhistleUtils.isNetworkAvailable(NoticePublishActivity.this.context)) {
                    MessageAlertManager.playErrorSound();
                    ToastUtils.makeText(NoticePublishActivity.this.context.getString(R.string.network_Unavailable), 0).show();
                    NoticePublishActivity.this.sendClickListener.reset();
                } else {
                    // Authority is fetched again with the sending dialog up; each path below
                    // closes the dialog or hands over to startSending.
                    NoticePublishActivity.this.sendingDialog = WhistleUtils.showLoadingDialog(NoticePublishActivity.this.context,
                            NoticePublishActivity.this.context.getString(R.string.msg_is_sending), false);
                    // permissions are checked again right before sending
                    WhistleHttpApi.getInstance().getUsrAuthority(0, new DefaultResponseListener() {
                        @Override
                        public final void onSuccess(HttpResponse2 response) {
                            DataObject dataObject = (DataObject) response.data;
                            AuthorityListBean authority = (AuthorityListBean) dataObject.getData();
                            // Flag 1 allows sending notices; isAuthor and SMS permission are
                            // stored in the application as well.
                            boolean canSendNotice = authority.getFlag() == 1;
                            NoticePublishActivity.this.isAuthor = authority.getIsAuthor() == 1;
                            NoticePublishActivity.this.application.updateAuthority(canSendNotice, NoticePublishActivity.this.isAuthor,
                                    authority.canSendSMS());
                            WhistleUtils.setLoginInfo(authority.getSms_template_flag(), authority.getSms_template_text());
                            NoticePublishActivity.this.application.ticket = authority.getSms_url_flag();
                            // SMS was chosen but is no longer permitted: the edit button is
                            // hidden, which also makes isSmsEnabled false, so the next press sends
                            // without SMS.
                            if (NoticePublishActivity.this.isSmsEnabled() && !authority.canSendSMS()) {
                                NoticePublishActivity.this.showToast(R.string.sms_send_auth_cancel);
                                NoticePublishActivity.this.editSmsButton.setVisibility(8);
                                NoticePublishActivity.this.sendClickListener.reset();
                                NoticePublishActivity.this.dismissDialog(NoticePublishActivity.this.sendingDialog);
                            } else if (canSendNotice) {
                                NoticePublishActivity.this.startSending();
                            } else {
                                NoticePublishActivity.this.sendClickListener.reset();
                                NoticePublishActivity.this.dismissDialog(NoticePublishActivity.this.sendingDialog);
                                // No permission to send: a dialog whose button closes the screen.
                                WhistleUtils.showSingleButtonDialog(NoticePublishActivity.this.context, R.string.hint,
                                        R.string.hint_user_not_have_send_notice_authority, R.string.ok, true,
                                        new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view) {
                                        NoticePublishActivity.this.finish();
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onFailure(HttpResponse2 response) {
                            super.onFailure(response);
                            // The authority request failed: listener reset, dialog closed, nothing
                            // sent.
                            NoticePublishActivity.this.sendClickListener.reset();
                            NoticePublishActivity.this.dismissDialog(NoticePublishActivity.this.sendingDialog);
                        }
                    });
                }
            }
        });
        return relativeLayout;
    }

    /**
     * True only when the SMS edit button is visible and the box is checked.
     */
    private boolean isSmsEnabled() {
        return editSmsButton.getVisibility() == 0 && smsCheckBox.isChecked();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.notice_activity_time) {
            // The selector returns epoch seconds, multiplied by 1000 for formatting, and the clear
            // button becomes visible.
            new TimeSelector(this, "日程时间", new TimeSelector.TimeSelectorCallback() {
                @Override
                public final void onSelectTimemillis(long seconds) {
                    NoticePublishActivity.this.activityTimeCleanButton.setVisibility(0);
                    NoticePublishActivity.this.activityTimeText.setText(
                            NoticePublishActivity.this.dateTimeFormat.format(new Date(seconds * 1000L)));
                }
            }).show();
        } else if (id == R.id.receiver_count_panel) {
            // The selected-receivers list also uses request 124, so its result refreshes the label
            // and recent contacts the same way.
            startActivityForResult(new Intent(context, SelectedUserActivity.class), 124);
        } else if (id == R.id.notice_activity_time_clean) {
            activityTimeText.setText("");
        } else if (id == R.id.notice_activity_location_clean) {
            locationEdit.setText("");
        } else if (id == R.id.tool_btn_select_images) {
            // Drops vanished images, then seeds the picker with the current selection in
            // image-only mode.
            removeMissingImages();
            mediaPicker.selectedImages.clear();
            mediaPicker.selectedImages.addAll(selectedImages);
            mediaPicker.mediaMode = "mode_only_image";
            mediaPicker.startImageSelect(this, 5, new MediaPickerManager.ImageSelectCallback() {
                @Override
                public final void onImagesSelected(boolean cancelled, ArrayList<LocalImageInfo> list) {
                    // Cancelling marks every previous image selected again; a confirmed pick
                    // replaces both the attachments and selectedImages.
                    if (cancelled) {
                        for (LocalImageInfo info : NoticePublishActivity.this.selectedImages) {
                            info.setSelected(true);
                        }
                    } else {
                        List<String> previousPaths = new ArrayList<>();
                        for (LocalImageInfo info : NoticePublishActivity.this.selectedImages) {
                            previousPaths.add(info.getImagePath());
                        }
                        NoticePublishActivity.this.onImagesPicked(list);
                        NoticePublishActivity.this.selectedImages.clear();
                        NoticePublishActivity.this.selectedImages.addAll(list);
                    }
                }
            });
            StatisticsUtils.onCountEvent(this, "029", StatisticsUtils.buildDomainParams());
        } else if (id == R.id.tool_btn_set_time) {
            StatisticsUtils.onCountEvent(this, "031", StatisticsUtils.buildDomainParams());
            WhistleUtils.hideSoftInput(context);
            // A negative top margin means hidden, so the panel opens; an empty panel closes at
            // once, a filled one only after confirmation. Closing keeps the text, but hasTimePanel
            // false makes sending and the draft ignore it.
            if (((LinearLayout.LayoutParams) timeLocationPanel.getLayoutParams()).topMargin < 0) {
                animateTimePanel(timeLocationPanel);
                setTimeButton.setSelected(true);
                hasTimePanel = true;
            } else if (TextUtils.isEmpty(locationEdit.getText().toString()) && TextUtils.isEmpty(activityTimeText.getText())) {
                animateTimePanel(timeLocationPanel);
                setTimeButton.setSelected(false);
                hasTimePanel = false;
            } else {
                WhistleUtils.showCenterDialog(context, R.string.tips, R.string.notice_publish_tips_close_time_panel, R.string.ok,
                        R.string.cancel, false, new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        NoticePublishActivity.this.animateTimePanel(NoticePublishActivity.this.timeLocationPanel);
                        markSelected(NoticePublishActivity.this.setTimeButton, false);
                        NoticePublishActivity.this.hasTimePanel = false;
                    }
                }, null);
            }
            // First use only: the timing guide appears 200 ms later over the time button.
            if (!GuidePrefs.getBoolean("is_show_notice_tool_guide_time", false)) {
                setTimeButton.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        NoticePublishActivity.this.showGuidePopup(NoticePublishActivity.this.setTimeButton,
                                R.string.notice_publish_tool_guide_timing_time_text);
                    }
                }, 200L);
                GuidePrefs.putBoolean("is_show_notice_tool_guide_time", true);
            }
        } else if (id == R.id.tool_btn_hide_input_soft) {
            WhistleUtils.hideSoftInput(context);
        } else if (id == R.id.tool_btn_set_mark_receipt) {
            // The receipt screen is resolved by class name; its result returns under request 1221
            // with the mode and the options JSON.
            Intent intent = new Intent();
            try {
                intent.setClass(this, Class.forName("com.fenvolix.school.activity.NoticeReceiptActivity"));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            intent.putExtra("key_notice_receipt_opt_json", receiptOptJson);
            intent.putExtra("key_notice_to_mark_receipt_flag", receiptMode);
            startActivityForResult(intent, 1221);
            StatisticsUtils.onCountEvent(this, "032", StatisticsUtils.buildDomainParams());
        }
    }

    /**
     * Removes selected images whose files no longer exist, so the picker is not seeded with them.
     */
    private void removeMissingImages() {
        List<LocalImageInfo> missingImages = new ArrayList<>();
        for (LocalImageInfo localImageInfo : selectedImages) {
            if (!new File(localImageInfo.getImagePath()).exists()) {
                missingImages.add(localImageInfo);
            }
        }
        if (!missingImages.isEmpty()) {
            selectedImages.removeAll(missingImages);
        }
    }

    /**
     * Builds the message content from the uploaded items and the form, checks the schedule once
     * more and posts the notice; the reply arrives in uploadCallback. Throws when the activity
     * time does not parse, and callers catch it and close the dialog.
     */
    private void sendNotice() throws Exception {
        NoticeContentBean noticeContentBean = new NoticeContentBean();
        List<String> imageUrls = new ArrayList<>();
        List<String> links = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        List<NoticeFileInfo> files = new ArrayList<>();
        // Files are copied field by field from the uploaded clones, whose paths already carry the
        // download URL.
        for (int i = 0; i < uploadedFiles.size(); i++) {
            NoticeFileInfo noticeFileInfo = new NoticeFileInfo();
            noticeFileInfo.setType(uploadedFiles.get(i).getType());
            noticeFileInfo.setPath(uploadedFiles.get(i).getPath());
            noticeFileInfo.setName(uploadedFiles.get(i).getName());
            noticeFileInfo.setSize(uploadedFiles.get(i).getSize());
            files.add(noticeFileInfo);
        }
        messages.add(contentEdit.getText().toString());
        // A single empty link entry accompanies the single message.
        links.add("");
        // Image uris get the download base here, whereas files got it when their upload returned.
        for (int i = 0; i < uploadedImageUrls.size(); i++) {
            imageUrls.add(ServerUrls.getDownloadUrl() + uploadedImageUrls.get(i));
        }
        noticeContentBean.setImg_path(imageUrls);
        noticeContentBean.setEt_link(links);
        noticeContentBean.setFile(files);
        noticeContentBean.setMessage(messages);
        noticeContentBean.setSignature(signatureEdit.getText().toString());
        noticeContentBean.setSignatureTime(signatureDateEdit.getText().toString());
        // With the panel closed the time is 0 and the location empty, whatever the fields hold.
        if (hasTimePanel) {
            noticeContentBean.setLocation(locationEdit.getText().toString());
            noticeContentBean.setTime(TextUtils.isEmpty(activityTimeText.getText()) ? 0L
                    : dateTimeFormat.parse(activityTimeText.getText().toString()).getTime());
        } else {
            noticeContentBean.setTime(0L);
            noticeContentBean.setLocation("");
        }
        String user_id = WhistleApplication.getInstance2().getCurrentUser().getUser_id();
        String title;
        // A blank title becomes the notice string resource.
        if (TextUtils.isEmpty(titleEdit.getText().toString().trim())) {
            title = WhistleApplication.getInstance2().getString(R.string.notice);
        } else {
            title = titleEdit.getText().toString();
        }
        // The summary is a prefix string plus the title, or plus the trimmed body when the title
        // is the default. Example: a 100-character result is cut to 90 characters plus "...", 93
        // in all.
        String summarySource = title.equals(context.getString(R.string.notice)) ? contentEdit.getText().toString().trim() : title;
        String summary = context.getString(R.string.notice_specific) + summarySource;
        if (summary.length() > 90) {
            summary = summary.substring(0, 90) + "...";
        }
        ReceiverSelectionManager receiverSelectionManager = receiverManager;
        int customGroupCount = receiverSelectionManager.groupInfoListMap.size();
        int adhocCount = receiverSelectionManager.authAdhocListMap.size();
        int labelCount = receiverSelectionManager.authLabelListMap.size();
        int orgCount = receiverSelectionManager.orgInfoListMap.size();
        int total = receiverSelectionManager.orgUserListMap.size() + (adhocCount + customGroupCount + labelCount + orgCount);
        // Example: one custom group and nothing else gives customGroupCount 1 and total 1, so
        // canSaveReceiver is false; any other mix makes it true.
        canSaveReceiver = customGroupCount != 1 || total != 1;
        receiverJson = receiverManager.buildSelectionJson();
        String json = WhistleUtils.gson.toJson(noticeContentBean);
        String serializedJson = receiverManager.toSerializedJson();
        String encodedFilters = ReceiverSelectionManager.getEncodedFilters();
        if (scheduledTimeText != "" && scheduledTimeSeconds < new Date().getTime() / 1000L) {
            ToastUtils.makeText(context.getString(R.string.order_time_before_now), 0).show();
            dismissDialog(sendingDialog);
            sendClickListener.reset();
        } else {
            String authoritative = String.valueOf(authoritativeFlag);
            // An empty receipt options JSON is sent as "{}".
            if (TextUtils.isEmpty(receiptOptJson)) {
                receiptOptJson = "{}";
            }
            // Content, title, receipt options and SMS JSON are URL-encoded; the SMS JSON is sent
            // only when SMS is enabled, otherwise an empty string goes in its place.
            WhistleHttpApi.getInstance(getApplication())
                    .sendNoticeMessage(user_id, summary, URLEncoder.encode(json), URLEncoder.encode(title),
                    Long.toString(scheduledTimeSeconds), sendImmediately ? "1" : "0", receiverJson, serializedJson, authoritative,
                    String.valueOf(receiptMode), URLEncoder.encode(receiptOptJson), encodedFilters,
                    editSmsButton.getVisibility() == 0 && smsCheckBox.isChecked() ? URLEncoder.encode(getSmsContentJson()) : "",
                    uploadCallback);
        }
    }

    /**
     * Compresses the head of pendingImagePaths on the work handler into the images directory under
     * the same file name, then uploads the compressed copy with code 200000. A compression failure
     * shows a toast and closes the dialog.
     */
    private void uploadNextImage() {
        application.getWorkHandler().post(new Runnable() {
            @Override
            public final void run() {
                String path = NoticePublishActivity.this.pendingImagePaths.get(0);
                File file = new File(path);
                String targetPath = WhistleUtils.getImagesPath() + File.separator + file.getName();
                ImageCompressor.compressImage(NoticePublishActivity.this.application, path, targetPath, new ImageCompressor.CompressCallback() {
                    @Override
                    public final void onSuccess(String compressedPath) {
                        HttpResponse2 request = new HttpResponse2(200000, ServerUrls.getUploadUrl(), compressedPath,
                                NoticePublishActivity.this.uploadCallback);
                        new FileUploadTask(request, NoticePublishActivity.this).execute();
                    }

                    @Override
                    public final void onError(Throwable e) {
                        AppLogger.error("NoticePublishActivity", e.getMessage(), e);
                        ToastUtils.makeText("compress image failed" + e.getMessage(), 0).show();
                        NoticePublishActivity.this.dismissDialog(NoticePublishActivity.this.sendingDialog);
                    }
                });
            }
        });
    }

    /**
     * Uploads the head of pendingFiles unchanged with code 200001; uploadCallback removes it and
     * calls this again for the next file.
     */
    private void uploadNextFile() {
        HttpResponse2 request = new HttpResponse2(200001, ServerUrls.getUploadUrl(), pendingFiles.get(0).getPath(), uploadCallback);
        new FileUploadTask(request, this).execute();
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Restores Send for every request, undoing the disable done before the receiver picker
        // opened.
        sendButton.setEnabled(sendButtonWasEnabled);
        switch (requestCode) {
            case 124:
                updateReceiverCount();
                recentContacts.syncCheckBoxes();
                break;
            case 127:
                // -1 is RESULT_OK; the returned paths replace the whole file attachment list.
                if (resultCode == -1) {
                    ArrayList<String> stringArrayListExtra = intent.getStringArrayListExtra(FileSelectorConstants.EXTRA_RESULT_PATHS);
                    pickedFiles.clear();
                    for (String path : stringArrayListExtra) {
                        File file = new File(path);
                        NoticeFileInfo noticeFileInfo = new NoticeFileInfo();
                        pickedFiles.add(fillFileInfo(file, noticeFileInfo));
                    }
                    showFileAttachments(pickedFiles);
                }
                break;
            // Stores the edited SMS JSON and time flag and refreshes the label.
            case 128:
                if (resultCode == -1) {
                    smsContentJson = intent.getStringExtra("key_sms_content_json");
                    smsSendTimeFlag = intent.getIntExtra("key_sms_send_time", 1);
                    updateSmsTimeText();
                }
                break;
            case 1221:
                if (resultCode == -1) {
                    receiptMode = intent.getIntExtra("key_notice_mark_receipt_flag", 0);
                    // A non-zero mode keeps the returned options JSON, with null mapped to "";
                    // mode 0 clears the options.
                    if (receiptMode != 0) {
                        receiptOptJson = intent.getStringExtra("key_notice_receipt_opt_json");
                        if (TextUtils.isEmpty(receiptOptJson)) {
                            receiptOptJson = "";
                        }
                    } else {
                        receiptOptJson = "";
                    }
                    updateMarkReceiptButton();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Flag 5 or a time_type other than 0 shows send_time (seconds) as a date; otherwise the preset
     * label at smsSendTimeFlag. A missing send_time reads as 3600.
     */
    @SuppressLint("SetTextI18n")
    private void updateSmsTimeText() {
        try {
            JSONObject jsonObject = new JSONObject(smsContentJson);
            int timeType = JsonHelper.getInt(jsonObject, "time_type", 0);
            long sendTime = JsonHelper.getLong(jsonObject, "send_time", 3600L);
            if (timeType == 0 && smsSendTimeFlag != 5) {
                smsTimeText.setText(Constants.remindTimeOptions[smsSendTimeFlag] + "发送");
            } else {
                smsTimeText.setText(Constants.dateFormat.format(Long.valueOf(sendTime * 1000L)) + "发送");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Default SMS settings: time_type 0, send_time of remindHours[1] multiplied by 3600 and stored
     * as a double, e.g. a value of 2 gives 7200.0, and content from buildSmsContent.
     */
    @SuppressLint("StringFormatMatches")
    private String buildDefaultSmsJson() {
        JSONObject jsonObject = new JSONObject();
        JsonHelper.putInt(jsonObject, "time_type", 0);
        JsonHelper.putDouble(jsonObject, "send_time", Constants.remindHours[1] * 60.0 * 60.0);
        JsonHelper.putString(jsonObject, "content", buildSmsContent());
        return jsonObject.toString();
    }

    /**
     * Builds the SMS text from the trimmed title and the app name. An app name over 8 characters
     * becomes its first 7 plus an ellipsis, so 10 characters become 8.
     */
    private String buildSmsContent() {
        String title = titleEdit.getText().toString().trim();
        String appName = getResources().getString(R.string.app_name);
        if (appName.length() > 8) {
            appName = appName.substring(0, 7) + "…";
        }
        String content;
        // A fixed template gets the app name filled in, then the title is fitted into the room
        // left.
        if (application.isSmsTemplateFixed()) {
            String template = application.smsTemplate;
            if (template.contains("${placeholder_app_name}")) {
                template = template.replace("${placeholder_app_name}", appName);
            }
            // an SMS holds at most 45 characters including the template text
            int maxTitleLength = 45 - template.replace("${placeholder_notice_title}", "").length();
            // Example: template text of 30 characters without the title placeholder leaves 15; a
            // 20-character title becomes its first 14 plus an ellipsis, 15 in all.
            if (title.length() > maxTitleLength) {
                maxTitleLength--;
                title = title.substring(0, maxTitleLength) + "…";
            }
            // A template without the title placeholder yields empty content.
            content = template.contains("${placeholder_notice_title}") ? template.replace("${placeholder_notice_title}", title) : "";
        } else {
            // Without a fixed template a title over 18 characters becomes its first 17 plus an
            // ellipsis.
            String shortTitle = title.length() > 18 ? title.substring(0, 17) + "…" : title;
            content = getResources().getString(R.string.sms_default_content, appName, shortTitle);
        }
        return content;
    }

    /**
     * Returns the stored SMS JSON when it has content, fills in generated content when it has
     * none, and builds the default when nothing is stored; a malformed stored JSON yields "".
     */
    @SuppressLint("StringFormatMatches")
    private String getSmsContentJson() {
        String result = "";
        if (TextUtils.isEmpty(smsContentJson)) {
            result = buildDefaultSmsJson();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(smsContentJson);
                if (!TextUtils.isEmpty(JsonHelper.getString(jsonObject, "content"))) {
                    result = smsContentJson;
                } else {
                    JsonHelper.putString(jsonObject, "content", buildSmsContent());
                    result = jsonObject.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Shows a name from the first non-empty kind, in the order orgs, adhoc, labels, custom groups,
     * users, with a suffix when more than one entry is selected across these kinds.
     */
    private void updateReceiverCount() {
        String receiverName;
        if (receiverManager.orgInfoListMap.size() > 0) {
            receiverName = "";
            // Takes the first element's name from the first list that gives a non-empty one; the
            // break is reached only once a name is set.
            for (List<OrgInfoBean> list : receiverManager.orgInfoListMap.values()) {
                if (receiverName.isEmpty()) {
                    receiverName = list.get(0).getName();
                    continue;
                }
                break;
            }
        } else if (receiverManager.authAdhocListMap.size() > 0) {
            receiverName = "";
            for (List<AuthAdhocBean> list : receiverManager.authAdhocListMap.values()) {
                if (receiverName.isEmpty()) {
                    receiverName = list.get(0).getName();
                    continue;
                }
                break;
            }
        } else if (receiverManager.authLabelListMap.size() > 0) {
            receiverName = "";
            for (List<AuthLabelBean> list : receiverManager.authLabelListMap.values()) {
                if (receiverName.isEmpty()) {
                    receiverName = list.get(0).getName();
                    continue;
                }
                break;
            }
        } else if (receiverManager.groupInfoListMap.size() > 0) {
            receiverName = "";
            for (List<CustomOrgListBean.GroupInfo> list : receiverManager.groupInfoListMap.values()) {
                if (receiverName.isEmpty()) {
                    receiverName = list.get(0).getGroup_name();
                    continue;
                }
                break;
            }
        } else if (receiverManager.orgUserListMap.size() > 0) {
            receiverName = "";
            for (List<OrgUserBean> list : receiverManager.orgUserListMap.values()) {
                if (receiverName.isEmpty()) {
                    receiverName = list.get(0).getName();
                    continue;
                }
                break;
            }
        } else {
            receiverName = "";
        }
        // Counted by map size, so e.g. two org entries, or one org and one user, get the suffix.
        if (receiverManager.orgInfoListMap.size() + receiverManager.authAdhocListMap.size() + receiverManager.authLabelListMap.size()
                + receiverManager.groupInfoListMap.size() + receiverManager.orgUserListMap.size() > 1) {
            receiverName = receiverName + "等";
        }
        // The receiver_count_default_last view shows when filters are set; an empty name hides the
        // whole receiver row. Setting the text also drives the form watcher.
        if (!receiverName.isEmpty()) {
            int filterVisibility = receiverManager.getFilterItemMap().size() > 0 ? 0 : 8;
            findViewById(R.id.receiver_count_default_last).setVisibility(filterVisibility);
            ((ViewGroup) receiverCountText.getParent()).setVisibility(0);
            receiverCountText.setText(receiverName);
        } else {
            ((ViewGroup) receiverCountText.getParent()).setVisibility(8);
            receiverCountText.setText(receiverName);
        }
    }

    /**
     * Fills path, name, size and extension; the extension is everything after the last dot, so
     * "plan.pdf" gives "pdf" and a name without a dot gives the whole name.
     */
    private static NoticeFileInfo fillFileInfo(File file, NoticeFileInfo noticeFileInfo) {
        noticeFileInfo.setPath(file.getPath());
        noticeFileInfo.setName(file.getName());
        noticeFileInfo.setSize(file.length());
        noticeFileInfo.setType(file.getName().substring(file.getName().lastIndexOf(".") + 1));
        return noticeFileInfo;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // 4 is KEYCODE_BACK; a zero repeat count ignores auto-repeat while the key is held.
        if (keyCode == 4 && keyEvent.getRepeatCount() == 0) {
            WhistleUtils.hideSoftInput(context);
            if (hasUnsavedChanges()) {
                showExitConfirm(this);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * A changed signature or signature date counts by itself; otherwise any receiver, send time,
     * title, body, non-default SMS, filled open time panel, authoritative flag, receipt mode,
     * attachment or changed SMS box counts.
     */
    private boolean hasUnsavedChanges() {
        boolean changed = false;
        if (signatureEdit.getText().toString().equals(initialSignature)
                && signatureDateEdit.getText().toString().equals(initialSignatureDate)) {
            if (receiverManager.hasSelectedKeys() || !TextUtils.isEmpty(sendTimeText) || !TextUtils.isEmpty(contentEdit.getText())
                    || !TextUtils.isEmpty(titleEdit.getText())
                    || !isSmsDefault()
                    || (hasTimePanel && (!TextUtils.isEmpty(activityTimeText.getText()) || !TextUtils.isEmpty(locationEdit.getText())))
                    || authoritativeFlag != 0 || receiptMode != 0 || attachedImagePaths.size() > 0 || attachedFiles.size() > 0
                    || smsCheckBox.isChecked() != initialSmsChecked) {
                changed = true;
            }
        } else {
            changed = true;
        }
        return changed;
    }

    /**
     * Default means flag 1 and no content; an empty or unparsable smsContentJson also counts as
     * default, because the exception leaves isDefault true.
     */
    private boolean isSmsDefault() {
        boolean isDefault = true;
        try {
            String content = JsonHelper.getString(new JSONObject(smsContentJson), "content");
            if (smsSendTimeFlag == 1 && TextUtils.isEmpty(content)) {
                return isDefault;
            }
            isDefault = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDefault;
    }

    /**
     * clear() makes the commit empty the whole draft file, not only the listed keys. Called when
     * restoring, when the exit prompt opens and after a successful send.
     */
    private void clearDraftPrefs() {
        if (prefsEditor != null) {
            prefsEditor.remove("notice_bean");
            prefsEditor.remove("ORG_TREE");
            prefsEditor.remove("SELECT_CUSTOM_ORG_JSON");
            prefsEditor.remove("SELECT_ORG_JSON");
            prefsEditor.remove("SELECT_USER_JSON");
            prefsEditor.remove("key_sms_send_time_flag");
            prefsEditor.remove("key_sms_send_check_state");
            prefsEditor.clear();
            prefsEditor.commit();
        }
    }

    /**
     * Clears the shared receiver selection and picker state whenever the screen finishes through
     * this method.
     */
    @Override
    public void finish() {
        application.getPersonalManager().clearAll();
        mediaPicker.resetState();
        super.finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Empties the draft before offering the choices, so giving up leaves no draft and saving
     * writes a fresh one. Gravity 80 is BOTTOM.
     */
    private void showExitConfirm(final Activity activity) {
        clearDraftPrefs();
        View view = View.inflate(activity, R.layout.popup_notice_cancel_list, null);
        final PopupWindow popupWindow = new PopupWindow(view, -1, -1);
        popupWindow.setBackgroundDrawable(new ColorDrawable(-1946157056));
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), 80, 0, 0);
        popupWindow.update();
        // Save writes the draft in the background and finishes when done; give up finishes at
        // once; cancel and the backdrop only close the popup, with the draft already cleared.
        view.findViewById(R.id.save_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view1) {
                popupWindow.dismiss();
                NoticePublishActivity.this.saveDraft();
            }
        });
        view.findViewById(R.id.give_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view1) {
                popupWindow.dismiss();
                activity.finish();
            }
        });
        view.findViewById(R.id.popup_save_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view1) {
                popupWindow.dismiss();
            }
        });
        view.findViewById(R.id.popup_window_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view1) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Dismisses only a showing dialog, and not while the activity is finishing.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing() && !isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * Rebuilds the image row and attachedImagePaths from the list; views after the first get a 4dp
     * left margin, and the row gets 14dp top and 8dp bottom margins only when non-empty.
     */
    private void showImageAttachments(List<NoticeFileInfo> list) {
        imagesContainer.removeAllViews();
        attachedImagePaths.clear();
        for (int i = 0; i < list.size(); i++) {
            NoticeImageView noticeImageView = new NoticeImageView(this, list.get(i));
            if (i != 0) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                layoutParams.setMargins(UiUtils.dpToPx(this, 4.0F), 0, 0, 0);
                noticeImageView.setLayoutParams(layoutParams);
            }
            imagesContainer.addView(noticeImageView);
            attachedImagePaths.add(list.get(i).getPath());
        }
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) imagesContainer.getLayoutParams();
        layoutParams2.setMargins(0, list.size() > 0 ? UiUtils.dpToPx(context, 14.0F) : 0, 0,
                !ListUtils.isEmpty(list) ? UiUtils.dpToPx(context, 8.0F) : 0);
        imagesContainer.setLayoutParams(layoutParams2);
        selectImagesButton.setSelected(attachedImagePaths.size() > 0);
    }

    /**
     * Rebuilds the file row from the list and resets attachedFiles to it.
     */
    private void showFileAttachments(List<NoticeFileInfo> list) {
        filesContainer.removeAllViews();
        attachedFiles.clear();
        // spreads five 60dp file icons evenly across the screen width
        int spacing = list.size() > 1
                ? (DisplayUtils.getScreenSize(this).x - UiUtils.dpToPx(this, 60.0F) * 5 - UiUtils.dpToPx(this, 16.0F) * 2) / 4
                : 0;
        // Example: a 1080 px screen at 3x density gives 1080 − 900 − 96 = 84, so 21 px between
        // icons; a single file needs none.
        for (int i = 0; i < list.size(); i++) {
            NoticeFileView noticeFileView = new NoticeFileView(this, list.get(i));
            if (i != 0) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                layoutParams.setMargins(spacing, 0, 0, 0);
                noticeFileView.setLayoutParams(layoutParams);
            }
            filesContainer.addView(noticeFileView);
        }
        attachedFiles.addAll(list);
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) filesContainer.getLayoutParams();
        // 6dp top margin under a non-empty image row, 12dp otherwise, and 8dp below; an empty list
        // gets no margins.
        layoutParams2.setMargins(0, !ListUtils.isEmpty(list) ? UiUtils.dpToPx(context, imagesContainer.getChildCount() > 0 ? 6.0F : 12.0F) : 0, 0,
                list.size() > 0 ? UiUtils.dpToPx(context, 8.0F) : 0);
        filesContainer.setLayoutParams(layoutParams2);
        selectFilesButton.setSelected(attachedFiles.size() > 0);
    }

    /**
     * Removes the attachment with the view's path (the last match if several) and redraws from a
     * copy, since showFileAttachments clears attachedFiles before reading its argument.
     */
    public final void removeFileAttachment(NoticeFileView noticeFileView) {
        if (noticeFileView != null) {
            NoticeFileInfo matched = null;
            for (NoticeFileInfo noticeFileInfo : attachedFiles) {
                if (noticeFileView.fileInfo.getPath().equals(noticeFileInfo.getPath())) {
                    matched = noticeFileInfo;
                }
            }
            if (matched != null) {
                attachedFiles.remove(matched);
            }
            List<NoticeFileInfo> remaining = new ArrayList<>();
            remaining.addAll(attachedFiles);
            showFileAttachments(remaining);
        }
    }

    /**
     * Removes the image with the view's path from attachedImagePaths and selectedImages, then
     * redraws the row.
     */
    public final void removeImageAttachment(NoticeImageView noticeImageView) {
        if (noticeImageView != null) {
            String str = null;
            // After the loop str holds the matching path, or null if none matched; a non-matching
            // entry only carries the earlier value forward.
            for (String str2 : attachedImagePaths) {
                if (!str2.equals(noticeImageView.fileInfo.getPath())) {
                    str2 = str;
                }
                str = str2;
            }
            // Searches from the end and removes one matching entry.
            if (!ListUtils.isEmpty(selectedImages)) {
                for (int i = selectedImages.size() - 1; i >= 0; i--) {
                    if (selectedImages.get(i).getImagePath().equals(noticeImageView.fileInfo.getPath())) {
                        selectedImages.remove(i);
                        break;
                    }
                }
            }
            if (!TextUtils.isEmpty(str)) {
                attachedImagePaths.remove(str);
            }
            // Built as a new list because showImageAttachments clears attachedImagePaths before
            // reading its argument.
            List<NoticeFileInfo> remaining = new ArrayList<>();
            for (String str3 : attachedImagePaths) {
                remaining.add(fillFileInfo(new File(str3), new NoticeFileInfo()));
            }
            showImageAttachments(remaining);
        }
    }

    /**
     * Selected when either a send time or the authoritative flag is set.
     */
    public final void setAdvancedOptionsSelected(boolean hasSendTime, boolean authoritative) {
        advancedOptionsButton.setSelected(hasSendTime || authoritative);
    }

    // slides the panel in when it is hidden (negative top margin) and out otherwise
    private void animateTimePanel(final View view) {
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(250L);
        animator.setInterpolator(new DecelerateInterpolator());
        // 111dp matches the hidden margin used by setTimePanelVisible.
        final int panelHeight = UiUtils.dpToPx(context, 111.0F);
        final int startMargin = layoutParams.topMargin;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                float floatValue = (Float) valueAnimator.getAnimatedValue();
                // Opening moves the margin from startMargin to 0, closing from 0 to −111dp.
                // Example: opening from −333 px, halfway gives −166.
                int showMargin = (int) (startMargin * (1.0F - floatValue));
                int hideMargin = (int) (-floatValue * panelHeight);
                int margin = startMargin >= 0 ? hideMargin : showMargin;
                layoutParams.setMargins(0, margin, 0, 0);
                view.setLayoutParams(layoutParams);
            }
        });
        animator.start();
    }

    /**
     * Sets the open or hidden margin at once, without animation.
     */
    private void setTimePanelVisible(View view, boolean visible) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.setMargins(0, visible ? 0 : -UiUtils.dpToPx(context, 111.0F), 0, 0);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Any non-zero receipt mode selects the button.
     */
    private void updateMarkReceiptButton() {
        if (receiptMode == 0) {
            markReceiptButton.setSelected(false);
        } else {
            markReceiptButton.setSelected(true);
        }
    }
}
