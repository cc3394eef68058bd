/*
 * Specializes the decoder for QRDecodeActivity, whose fromJsSdk and fromScanGun flags decide how a
 * scan is handled: resolved as in the base class, handed back raw, or broadcast so scanning can go
 * on. In scan-gun mode, results go out as broadcasts and the preview restarts after a short delay
 * instead of the activity closing. Otherwise the overridden steps record a scan result or an
 * activity result and finish the activity.
 */
package com.prirarix.whistle.module.qrcode.decode;

import android.content.Intent;
import android.text.TextUtils;

import com.google.zxing.Result;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.common.entity.QRCodeInfoBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.utils.Constants;
import com.prirarix.whistle.module.qrcode.view.QRDecodeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScanQrCodeDecoder extends QrCodeDecoder {
    private QRDecodeActivity decodeActivity;

    public ScanQrCodeDecoder(QRDecodeActivity decodeActivity) {
        super(decodeActivity);
        this.decodeActivity = decodeActivity;
    }

    @Override
    public final void decode(Result result) {
        boolean handleNormally = true;
        // Under the JS SDK, a needResult of 1 in the intent's "param" JSON asks for the raw text
        // instead of normal handling; a JSON parse error keeps normal handling.
        if (this.decodeActivity.fromJsSdk) {
            try {
                handleNormally = 1 != JsonHelper.getInt(new JSONObject(this.decodeActivity.getIntent().getStringExtra("param")), "needResult", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (handleNormally) {
            // Scan-gun mode handles only case 20003; any other text shows an error toast and
            // rescans after 200 ms.
            if (this.decodeActivity.fromScanGun && 20003 != getDecodeType(result.getText())) {
                ToastUtils.show("二维码识别有误");
                this.decodeActivity.restartPreviewDelayed(200L);
            } else {
                super.decode(result);
            }
        } else if (this.decodeActivity.fromScanGun) {
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_scan_gun_scan_succeed_resolve_by_web", result.getText());
            this.decodeActivity.restartPreviewDelayed(100L);
        } else {
            this.decodeActivity.setScanResult(result.getText());
            this.decodeActivity.finish();
        }
    }

    @Override
    protected final void onInfoResult(DataObject<QRCodeInfoBean> dataObject, String text, String shortUrl) {
        QRCodeInfoBean.RetDataBean retData = dataObject.getData().getRetData();
        if (retData == null || retData.getMy_info() == null) {
            openDecodeResult(text);
            return;
        }
        UserBean myInfo = retData.getMy_info();
        if (myInfo != null) {
            // The short link is copied onto the user before the user is broadcast or opened.
            myInfo.setShort_url(shortUrl);
        }
        if (this.decodeActivity.fromScanGun) {
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_scan_gun_scan_succeed_resolve_by_whistle", myInfo);
            this.decodeActivity.restartPreviewDelayed(100L);
        } else {
            handleUser(myInfo);
        }
    }

    @Override
    protected final void showErrorMsg(DataObject<QRCodeInfoBean> dataObject) {
        super.showErrorMsg(dataObject);
        this.decodeActivity.restartPreviewDelayed(100L);
    }

    @Override
    protected final void openUserDetail(UserBean userBean) {
        super.openUserDetail(userBean);
        // Only case 20003 under the JS SDK sets RESULT_OK (-1) with the user's fields. The domain
        // is the jid with "<id>_" removed, so id 42 and jid "42_school.edu" give "school.edu".
        // Other cases record the raw text as the scan result, and in every case the activity then
        // finishes.
        if (this.decodeType == 20003) {
            QRDecodeActivity activity = this.decodeActivity;
            if (activity.fromJsSdk) {
                Intent intent = new Intent();
                intent.putExtra(Constants.succeedKey, true);
                intent.putExtra(Constants.typeKey, Constants.userKey);
                if (userBean != null) {
                    intent.putExtra(Constants.whistleIdKey, userBean.getJid());
                    intent.putExtra(Constants.stuNumKey, userBean.getStudent_number());
                    intent.putExtra(Constants.domainKey, TextUtils.isEmpty(userBean.getJid()) ? "" : userBean.getJid().replace(userBean.getId() + "_", ""));
                }
                activity.setResult(-1, intent);
            }
        } else {
            this.decodeActivity.setScanResult(this.resultText);
        }
        this.decodeActivity.finish();
    }

    @Override
    protected final void showAcrossSchoolTip() {
        QRDecodeActivity activity = this.decodeActivity;
        Intent intent = new Intent();
        // The failure result is set before the dialog appears, so it is already in place however
        // the dialog ends.
        intent.putExtra(Constants.succeedKey, false);
        intent.putExtra(Constants.reasonKey, "暂不支持跨校扫码");
        activity.setResult(-1, intent);
        super.showAcrossSchoolTip();
    }

    @Override
    protected final void onAcrossSchoolConfirm() {
        // Confirming the dialog resumes scanning after 100 ms.
        this.decodeActivity.restartPreviewDelayed(100L);
    }

    @Override
    protected final void openDecodeResult(String text) {
        // The text is also recorded as the scan result, so the activity's caller sees what was
        // shown.
        super.openDecodeResult(text);
        this.decodeActivity.setScanResult(text);
    }
}
