/*
 * Launches QRDecodeActivity with the page's parameters and turns what it returns into a result for
 * the page. The listener passed to startActivityForResult reads the returned intent. A non-OK
 * result code means cancel, and a false succeed flag means failure with the returned reason.
 * Otherwise the type extra selects a user, sso or raw-text payload.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.common.utils.Constants;
import com.prirarix.whistle.module.browser.view.InnerBrowser;
import com.prirarix.whistle.module.qrcode.view.QRDecodeActivity;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ScanQRCodeCommand extends BrowserCommand {

    public ScanQRCodeCommand(BrowserProxy proxy, String methodName, String callbackName) {
        super(proxy, methodName, callbackName);
    }

    @Override
    public void execute(JSONObject params) {

        InnerBrowser browser = proxy.getBrowser();

        Intent intent = new Intent(browser, QRDecodeActivity.class);
        intent.putExtra("from_js_sdk", true);
        intent.putExtra("param", params.toString());
        browser.startActivityForResult(intent, 10000, new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // Any result code other than RESULT_OK, including RESULT_CANCELED, is reported as
                // a cancel. data is read only on RESULT_OK.
                if (resultCode == Activity.RESULT_OK) {
                    boolean succeed = data.getBooleanExtra(Constants.succeedKey, false);
                    if (succeed) {
                        JSONObject object = new JSONObject();
                        String type = data.getStringExtra(Constants.typeKey);
                        // The user type returns the identity fields and domain as strings. The sso
                        // type returns only whether authorization happened, as a boolean.
                        if (Constants.userKey.equals(type)) {
                            String domain = data.getStringExtra(Constants.domainKey);
                            String whistleId = data.getStringExtra(Constants.whistleIdKey);
                            String stuNum = data.getStringExtra(Constants.stuNumKey);
                            JsonHelper.putString(object, "type", Constants.userKey);
                            JsonHelper.putString(object, "whistleId", whistleId);
                            JsonHelper.putString(object, "", stuNum);
                            JsonHelper.putString(object, "domain", domain);
                        } else if (Constants.ssoKey.equals(type)) {
                            boolean authed = data.getBooleanExtra(Constants.authedKey, false);
                            JsonHelper.putString(object, "type", Constants.ssoKey);
                            JsonHelper.putObject(object, "authed", Boolean.valueOf(authed));
                        } else {
                            //扫描二维码原始文本
                            String rawText = data.getStringExtra(Constants.resultKey);
                            // The one-argument URLEncoder.encode uses the platform default
                            // charset, so "a b&c" reaches the page as "a+b%26c" and must be
                            // decoded there.
                            JsonHelper.putObject(object, "resultStr", URLEncoder.encode(rawText));
                            JsonHelper.putString(object, "type", Constants.rawKey);
                        }
                        sendSucceedResult(object);
                    } else {
                        String reason = data.getStringExtra(Constants.reasonKey);
                        sendFailedResult(reason);
                    }
                } else {
                    sendCancelResult();
                }
                return true;
            }
        });
    }
}
