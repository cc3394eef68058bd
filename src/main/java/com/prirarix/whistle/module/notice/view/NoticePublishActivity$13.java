package com.prirarix.whistle.module.notice.view;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.NoticeContentBean;
import com.prirarix.whistle.common.manager.FilterExclusionStrategy;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Background task that saves the notice being edited, plus receiver selections, to preferences and
 * then closes the activity.
 */
final class NoticePublishActivity$13 extends AsyncTask {
    final NoticePublishActivity activity;
    String sendTimeText = null;
    String titleText = null;
    String signatureText = null;
    String signatureTimeText = null;
    String timeText = null;
    String locationText = null;
    private Dialog progressDialog;
    
    NoticePublishActivity$13(NoticePublishActivity noticepublishactivity) {
        activity = noticepublishactivity;
    }
    
    @Override
    protected final Object doInBackground(Object aobj[]) {
        return saveNotice();
    }
    
    @Override
    protected final void onPostExecute(Object obj) {
        progressDialog.dismiss();
        activity.finish();
    }
    
    @Override
    protected final void onPreExecute() {
        // Field text is read here on the UI thread so doInBackground never touches views.
        progressDialog = WhistleUtils.showLoadingDialog(activity, "", Boolean.valueOf(false));
        // Despite its name, this field holds the notice body from the content editor.
        sendTimeText = activity.contentEdit.getText().toString();
        titleText = activity.titleEdit.getText().toString();
        signatureText = activity.signatureEdit.getText().toString();
        signatureTimeText = activity.signatureDateEdit.getText().toString();
        timeText = activity.activityTimeText.getText().toString();
        locationText = activity.locationEdit.getText().toString();
    }
    
    // Stores the unsent notice and the chosen receivers in the preferences editor.
    private Void saveNotice() {
        activity.noticeBean = new NoticeBean();
        activity.noticeContent = new NoticeContentBean();
        List<String> contentList = new ArrayList<String>();
        // The message list is only set when the body is non-empty, so an empty body leaves the
        // content's message unset.
        if (!TextUtils.isEmpty(sendTimeText)) {
            contentList.add(sendTimeText);
            activity.noticeContent.setMessage(contentList);
        }
        activity.noticeBean.setTitle(titleText);
        activity.noticeBean.setIs_receipt(activity.receiptMode);
        // A send time that fails to parse is logged and skipped, leaving the send time unset
        // rather than aborting the save.
        if (!TextUtils.isEmpty(activity.sendTimeText)) {
            try {
                activity.noticeBean.setSend_time(activity.dateTimeFormat.parse(activity.sendTimeText).getTime());
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
        }
        activity.noticeBean.setIs_authoritative(activity.authoritativeFlag);
        activity.noticeContent.setSignature(signatureText);
        activity.noticeContent.setSignatureTime(signatureTimeText);
        // Event time and location are saved only when the time panel is shown; a time that fails
        // to parse is left unset while the location is still stored.
        if (activity.hasTimePanel) {
            try {
                activity.noticeContent.setTime(activity.dateTimeFormat.parse(timeText).getTime());
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
            activity.noticeContent.setLocation(locationText);
        }
        // Copies are made so the saved lists are not the activity's own lists; empty or null
        // sources produce empty lists.
        List picPathList = new ArrayList();
        if (!ListUtils.isEmpty(activity.attachedImagePaths)) {
            picPathList.addAll(activity.attachedImagePaths);
        }
        List fileList = new ArrayList();
        if (!ListUtils.isEmpty(activity.attachedFiles)) {
            fileList.addAll(activity.attachedFiles);
        }
        activity.noticeContent.setImg_path(picPathList);
        activity.noticeContent.setFile(fileList);
        activity.noticeBean.setMsg_content(WhistleUtils.gson.toJson(activity.noticeContent));
        activity.noticeBean.setReceipt_opt_json(activity.receiptOptJson);
        if (!TextUtils.isEmpty(activity.smsContentJson)) {
            activity.noticeBean.setSms_content(activity.smsContentJson);
            // The SMS send-time flag is stored only when SMS content exists.
            activity.prefsEditor.putInt("key_sms_send_time_flag", activity.smsSendTimeFlag);
        }
        // The SMS checkbox state is written only when it differs from the server-reported default.
        if (activity.smsCheckBox.isChecked() != activity.initialSmsChecked) {
            activity.prefsEditor.putBoolean("key_sms_send_check_state", activity.smsCheckBox.isChecked());
        }
        activity.prefsEditor.putString("notice_bean", WhistleUtils.gson.toJson(activity.noticeBean));
        SharedPreferences.Editor userModeEditor = activity.prefsEditor;
        ReceiverSelectionManager manager = activity.receiverManager;
        // The org tree is always saved; selection details are saved only when some keys are
        // selected, and each category only when it is non-empty.
        userModeEditor.putString("ORG_TREE", WhistleUtils.gson.toJson(manager.orgTreeMap));
        if (activity.receiverManager.hasSelectedKeys()) {
            userModeEditor.putString("SELECT_PATH_JSON", WhistleUtils.gson.toJson(manager.selectedKeyPaths));
            if (activity.selectedCustomGroups.size() > 0) {
                userModeEditor.putString("SELECT_CUSTOM_ORG_JSON", WhistleUtils.gson.toJson(manager.groupInfoListMap));
            }
            if (activity.selectedAdhocAuths.size() > 0) {
                userModeEditor.putString("SELECT_ADHOC_JSON", WhistleUtils.gson.toJson(manager.authAdhocListMap));
            }
            if (activity.selectedAuthLabels.size() > 0) {
                userModeEditor.putString("SELECT_LABEL_JSON", WhistleUtils.gson.toJson(manager.authLabelListMap));
            }
            if (activity.selectedOrgs.size() > 0) {
                userModeEditor.putString("SELECT_ORG_JSON", WhistleUtils.gson.toJson(manager.orgInfoListMap));
            }
            if (activity.selectedUsers.size() > 0) {
                userModeEditor.putString("SELECT_USER_JSON", WhistleUtils.gson.toJson(manager.orgUserListMap));
            }
            if (activity.selectedFilters.size() > 0) {
                // Filters are serialized with an exclusion strategy built from the manager, rather
                // than with the shared Gson instance.
                String targetsString = new GsonBuilder().setExclusionStrategies(
                        new FilterExclusionStrategy(manager))
                        .create().toJson(manager.filterItemMap);
                userModeEditor.putString("SELECT_FILTER_JSON", targetsString);
            }
        }
        // commit writes synchronously, which is acceptable here because this runs off the main
        // thread.
        activity.prefsEditor.commit();
        return null;
    }
}
