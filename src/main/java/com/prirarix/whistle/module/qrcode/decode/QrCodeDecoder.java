/*
 * Sorts a decoded barcode's text into one of three cases and routes it. Text carrying a
 * whistle_info value starts QRCodeLoginActivity for a result. Text ending in a short path segment
 * is resolved by a GET request into a user or a result page. Anything else is checked by a POST
 * request and opened either as a web page or on DecodeResultActivity. getDecodeType does the
 * sorting against the cloud-configured QR URL, and the text and case are kept in fields for
 * subclasses. The protected steps are the points a subclass overrides, and network replies arrive
 * through listeners after decode has returned.
 */
package com.prirarix.whistle.module.qrcode.decode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.google.zxing.Result;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.QRCodeInfoBean;
import com.prirarix.whistle.common.entity.QRUrl;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.CommonListener;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.contact.view.UserDetailInfoActivity;
import com.prirarix.whistle.module.qrcode.view.DecodeResultActivity;
import com.prirarix.whistle.module.qrcode.view.QRCodeLoginActivity;

import java.util.HashMap;

public class QrCodeDecoder {
    Activity activity;
    protected int decodeType;
    protected String resultText;
    private WhistleApplication app;

    public QrCodeDecoder(Activity activity) {
        this.activity = activity;
        this.app = WhistleApplication.getInstance2();
    }

    public void decode(Result result) {
        this.resultText = result.getText();
        this.decodeType = getDecodeType(this.resultText);
        switch (this.decodeType) {
            // Both putExtra calls use the key "result", so the intent carries only the
            // whistle_info value.
            case 20002:
                Activity host = this.activity;
                String loginUrl = this.resultText;
                String whistleInfo = getWhistleInfo(loginUrl);
                Intent intent = new Intent(host, QRCodeLoginActivity.class);
                intent.putExtra("result", loginUrl);
                intent.putExtra("result", whistleInfo);
                host.startActivityForResult(intent, 10101);
                return;
            case 20003:
                final String scannedUrl = this.resultText;
                // The dialog is dismissed in both listener callbacks, so it stays up exactly as
                // long as the request is pending.
                final Dialog loadingDialog = WhistleUtils.showLoadingDialog(this.activity, "已扫描,正在处理...", (Boolean) false);
                final String shortUrl = getShortUrl(scannedUrl);
                CommonListener<DataObject<QRCodeInfoBean>> infoListener = new CommonListener<DataObject<QRCodeInfoBean>>() {
                    @Override
                    public final void onFailure(Exception exception) {
                        loadingDialog.dismiss();
                        QrCodeDecoder.this.showDecodeFailed();
                    }

                    @Override
                    public final void onSuccess(DataObject<QRCodeInfoBean> dataObject) {
                        loadingDialog.dismiss();
                        // A reply without data has its message shown; a transport failure shows
                        // the generic decode-failed toast instead.
                        if (dataObject.getData() != null) {
                            QrCodeDecoder.this.onInfoResult(dataObject, scannedUrl, shortUrl);
                        } else {
                            QrCodeDecoder.this.showErrorMsg(dataObject);
                        }
                    }
                };
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("short_url", shortUrl);
                HttpDispatcher.dispatch(new HttpResponse2(100043, "m=QRCode&a=getIsTimeLimitedStrOk", hashMap, infoListener, new TypeToken<DataObject<QRCodeInfoBean>>() {
                }.getType(), HttpRequest.HttpMethod.GET));
                return;
            default:
                final String qrUrl = this.resultText;
                WhistleHttpApi api = WhistleHttpApi.getInstance();
                CommonListener<DataObject<QRUrl>> qrUrlListener = new CommonListener<DataObject<QRUrl>>() {
                    @Override
                    public final void onFailure(Exception exception) {
                        QrCodeDecoder.this.showDecodeFailed();
                    }

                    @Override
                    public final void onSuccess(DataObject<QRUrl> reply) {
                        // A missing payload is replaced by an empty QRUrl so the checks below
                        // still run. Only code 2 with a non-empty web_url opens that page; every
                        // other reply shows the scanned text.
                        QRUrl urlStatus = reply.getData() != null ? reply.getData() : new QRUrl();
                        if (urlStatus.code != 2 || TextUtils.isEmpty(urlStatus.web_url)) {
                            QrCodeDecoder.this.openDecodeResult(qrUrl);
                        } else {
                            WhistleUtils.openUrl(QrCodeDecoder.this.activity, urlStatus.web_url);
                        }
                    }
                };
                HashMap<String, String> params = new HashMap<>();
                params.put("url", qrUrl);
                params.put("school", api.app.getSchool());
                HttpDispatcher.dispatch(new HttpResponse2(400016, "m=QRCode&a=getQRUrlStatus", params, qrUrlListener, new TypeToken<DataObject<QRUrl>>() {
                }.getType(), HttpRequest.HttpMethod.POST));
                return;
        }
    }

    protected final int getDecodeType(String text) {
        int end;
        String configuredUrl = this.app.cloudConfig.getQRUrl();
        if (TextUtils.isEmpty(configuredUrl)) {
            return 20001;
        }
        if (!text.matches(".*://.*/.*")) {
            return 20001;
        }
        // find the third '/', which ends the scheme and host part
        char[] chars = text.toCharArray();
        int index = 0;
        int slashCount = 0;
        while (true) {
            if (index >= chars.length) {
                end = 0;
                break;
            } else if (chars[index] != '/') {
                index++;
            } else if (++slashCount == 3) {
                end = index;
                break;
            } else {
                index++;
            }
        }
        if (!configuredUrl.contains(text.substring(0, end))) {
            return 20001;
        }
        if (!TextUtils.isEmpty(getWhistleInfo(text))) {
            return 20002;
        }
        return !TextUtils.isEmpty(getShortUrl(text)) ? 20003 : 20001;
    }

    private static String getWhistleInfo(String text) {
        String[] parts = text.split("[?]");
        if (parts.length <= 1) {
            return null;
        }
        for (String part : parts) {
            if (part.contains("whistle_info")) {
                String[] params = part.split("[&]");
                if (params.length <= 0) {
                    return null;
                }
                for (String param : params) {
                    if (param.contains("whistle_info")) {
                        String[] keyValue = param.split("[=]");
                        if (keyValue.length > 1) {
                            return keyValue[1];
                        }
                    }
                }
            }
        }
        return null;
    }

    private static String getShortUrl(String text) {
        int lastIndexOf = text.lastIndexOf("/");
        if (lastIndexOf == -1 || text.length() <= lastIndexOf + 1) {
            return null;
        }
        return text.substring(lastIndexOf + 1);
    }

    /**
     * Reached only when the reply has data. A RetData with my_info is handled as a user; otherwise
     * the scanned text is shown as a result.
     */
    protected void onInfoResult(DataObject<QRCodeInfoBean> dataObject, String text, String shortUrl) {
        QRCodeInfoBean.RetDataBean retData = dataObject.getData().getRetData();
        if (retData != null && retData.getMy_info() != null) {
            handleUser(retData.getMy_info());
        } else {
            openDecodeResult(text);
        }
    }

    protected void showErrorMsg(DataObject<QRCodeInfoBean> dataObject) {
        // The server's message is shown only when the network check passes.
        if (WhistleUtils.checkNetworkWithToast((Context) this.activity)) {
            ToastUtils.show(dataObject.getMsg());
        }
    }

    protected final void handleUser(UserBean userBean) {
        // The user is opened only when the jid ends with the configured domain; any other domain
        // gets the cross-school dialog.
        if (userBean.getJid().endsWith(this.app.cloudConfig.getDomain())) {
            openUserDetail(userBean);
        } else {
            showAcrossSchoolTip();
        }
    }

    protected void openUserDetail(UserBean userBean) {
        Intent intent = new Intent(this.activity, UserDetailInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", userBean);
        intent.putExtras(bundle);
        intent.putExtra("forSchoolCard", true);
        this.activity.startActivity(intent);
    }

    protected void showAcrossSchoolTip() {
        WhistleUtils.showSingleButtonDialog(this.activity, R.string.tips, R.string.hint_qrcode_across_school, R.string.ok, false, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                QrCodeDecoder.this.onAcrossSchoolConfirm();
            }
        });
    }

    /**
     * Empty hook called when the cross-school dialog's button is pressed; subclasses override it
     * to resume work.
     */
    protected void onAcrossSchoolConfirm() {
    }

    protected void openDecodeResult(String text) {
        Intent intent = new Intent(this.activity, DecodeResultActivity.class);
        intent.putExtra("result", text);
        this.activity.startActivity(intent);
    }

    public final void showDecodeFailed() {
        ToastUtils.show(this.activity, R.string.qrcode_decode_failed);
    }
}
