package com.prirarix.whistle.module.browser.sdk;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.fileselector.util.FileSelectorConstants;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.module.browser.view.InnerBrowser;
import com.prirarix.whistle.module.notice.view.AttachmentSelectActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class ChooseFileCommand extends BrowserCommand {
    public ChooseFileCommand(BrowserProxy proxy, String cmdId, String cmdName) {
        super(proxy, cmdId, cmdName);
    }

    private final String TAG = "ChooseFileCommand";

    @Override
    public void execute(JSONObject paras) {
        // sizeLimit defaults to 50 when the page omits it and is passed to the selector unchanged.
        int sizeLimit = JsonHelper.getInt(paras, "sizeLimit", 50);
        intentToChooseFile(sizeLimit);
    }
    
    private void intentToChooseFile(int sizeLimitInMB) {
        Intent aty = new Intent(proxy.getBrowser(), AttachmentSelectActivity.class);
        aty.putExtra(FileSelectorConstants.EXTRA_SOURCE_CLASS, InnerBrowser.class.getName());
        aty.putExtra(FileSelectorConstants.EXTRA_SINGLE_CHOICE, true);
        aty.putExtra(FileSelectorConstants.EXTRA_SIZE_LIMIT, sizeLimitInMB);
        aty.putExtra(FileSelectorConstants.EXTRA_TYPE_LIMIT, createTypeLimitList());
        proxy.getBrowser().startActivityForResult(aty, 10222, new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // Only the request code used above is handled, yet the listener returns true for
                // every code.
                if (requestCode == 10222) {
                    // 文件选择的返回
                    if (resultCode == Activity.RESULT_OK) {
                        ArrayList<String> filePathList = data.getStringArrayListExtra(FileSelectorConstants.EXTRA_RESULT_PATHS);
                        // An OK result with no paths is reported as a failure, not as a cancel.
                        if (ListUtils.isEmpty(filePathList)) {
                            sendFailedResult("未选择任何文件");
                            return true;
                        }
                        JSONObject file = new JSONObject();
                        // Only the first path is read, which matches the single-choice flag set
                        // above.
                        String filePath = filePathList.get(0);
                        final File f = new File(filePath);
                        if (!f.exists()) {
                            sendFailedResult("文件不存在或被删除，请重新选择！");
                        } else {
                            JsonHelper.putString(file, "localId", BrowserProxy.wrapFileSchema(application.appStateManagerRef.cachePathKey(filePath)));
                            JsonHelper.putString(file, "fileName", f.getName());
                            sendSucceedResult(file);
                            AppLogger.debug(TAG, "file selected -->" + filePath);
                        }
                    } else {
                        // Any result code other than RESULT_OK is reported as a cancel.
                        sendCancelResult();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Builds the list passed as the selector's type limit: nine entries, the first doc and the
     * last pdf.
     */
    private ArrayList<String> createTypeLimitList() {
        ArrayList<String> typeLimit = new ArrayList<>();
        typeLimit.add("doc");
        typeLimit.add("");
        typeLimit.add("");
        typeLimit.add("");
        typeLimit.add("");
        typeLimit.add("");
        typeLimit.add("");
        typeLimit.add("");
        typeLimit.add("pdf");
        return typeLimit;
    }

}
