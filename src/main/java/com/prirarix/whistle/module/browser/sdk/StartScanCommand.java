/*
 * Starts the QR scanner for a page and forwards its results back through the proxy. A broadcast
 * receiver is registered as soon as the command is built, listening for three actions: the
 * scanner's start state, a scan resolved into a user, and a raw scan left for the page. execute
 * then opens QRDecodeActivity. The receiver stays registered across many scans until the scanner
 * reports cancel, the activity returns RESULT_OK, or needResult is rejected. Scan results are
 * pushed with proxy.onScanResult instead of being sent as this command's result.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.OrgInfoBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.utils.Constants;
import com.prirarix.whistle.common.utils.ListUtils;
import com.prirarix.whistle.module.browser.view.InnerBrowser;
import com.prirarix.whistle.module.qrcode.view.QRDecodeActivity;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartScanCommand extends BrowserCommand {
    private BroadcastReceiver broadcastReceiver;
    /**
     * These hold the last forwarded user id and raw result; a broadcast equal to the previous one
     * is dropped, so the same card or code scanned twice in a row reaches the page once.
     */
    private String lastUserId = "";
    private String lastDefaultResult = "";

    public StartScanCommand(BrowserProxy proxy, String command, String callbackId) {
        super(proxy, command, callbackId);
        // Because registration happens in the constructor, the receiver is listening before
        // execute runs, and each path that ends the command has to unregister it.
        broadcastReceiver = new StartScanCommand.ScanReceiver();
        BroadcastUtils.registerReceiver(broadcastReceiver,
                "com.prirarix.whistle.action_open_scan_has_result",
                "com.prirarix.whistle.action_scan_gun_scan_succeed_resolve_by_whistle",
                "com.prirarix.whistle.action_scan_gun_scan_succeed_resolve_by_web");
    }

    @Override
    public void execute(final JSONObject params) {
        int type = JsonHelper.getInt(params, "needResult", 0);
        // Only 0 and 1 are accepted, with 0 used when the key is missing. Anything else, e.g. 2,
        // unregisters the receiver at once because no scanner will be started.
        if (type != 0 && type != 1) {
            BroadcastUtils.unregisterReceiver(broadcastReceiver);
            sendFailedResult("当前版本不支持该功能！");
            return;
        }

        InnerBrowser browser = proxy.getBrowser();
        Intent intent = new Intent(browser, QRDecodeActivity.class);
        intent.putExtra("from_js_sdk", true);
        intent.putExtra("key_from_scan_gun", true);
        // The raw page parameters travel to the scanner as a JSON string.
        intent.putExtra("param", params.toString());
        browser.startActivityForResult(intent, 10988, new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                // A RESULT_OK return for request 10988 ends the session. Other results leave the
                // receiver registered, and the listener returns true in every case.
                if (requestCode == 10988
                        && resultCode == Activity.RESULT_OK) {
                    BroadcastUtils.unregisterReceiver(broadcastReceiver);
                }
                return true;
            }
        });
    }

    /**
     * Flattens a scanned user into the JSON shape sent to the page; the school code comes from the
     * application rather than from the user. path is always present but stays empty unless the
     * user has at least one org. In that case org and org_id come from the first entry, and path
     * lists each entry of getOrgPath.
     */
    private JSONObject createResultJson(UserBean userBean) {
        JSONObject object = new JSONObject();
        JsonHelper.putString(object, "name", userBean.getName());
        JsonHelper.putString(object, "sex", userBean.getSex());
        JsonHelper.putString(object, "nick_name", userBean.getNick_name());
        JsonHelper.putString(object, "uid", userBean.getUser_id());
        JsonHelper.putString(object, "student_number", userBean.getStudent_number());
        JsonHelper.putString(object, "identity", userBean.getIdentity());
        JsonHelper.putString(object, "photo", userBean.getHead());
        JsonHelper.putString(object, "mood_words", userBean.getMood_words());
        JsonHelper.putString(object, "schoolcode", WhistleApplication.getInstance2().getSchool());
        JsonHelper.putString(object, "short_url", userBean.getShort_url());
        JsonHelper.putString(object, "pycc", userBean.getPycc());
        JsonHelper.putString(object, "sznj", userBean.getSznj());

        JSONArray pathArray = new JSONArray();
        if (!ListUtils.isEmpty(userBean.getOrg())) {
            OrgInfoBean org = (OrgInfoBean) userBean.getOrg().get(0);
            JsonHelper.putString(object, "org", org != null ? org.getName() : "");
            JsonHelper.putString(object, "org_id", org != null ? org.getId() : "");
            for (OrgInfoBean info : userBean.getOrgPath()) {
                JSONObject obj = new JSONObject();
                JsonHelper.putString(obj, "type", info.getType());
                JsonHelper.putString(obj, "organization_id", info.getOrganization_id());
                JsonHelper.putString(obj, "name", info.getName());
                pathArray.put(obj);
            }
        }
        JsonHelper.putObject(object, "path", pathArray);

        return object;
    }

    /**
     * 扫描名片或直接进行扫一扫广播
     */
    private class ScanReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.prirarix.whistle.action_open_scan_has_result".equals(intent.getAction())) {
                // A missing extra reads as 2; a state that matches none of the three OpenScanState
                // types is ignored.
                int state = intent.getIntExtra("data", 2);
                if (BrowserProxy.OpenScanState.SUCCESS.getType() == state) {
                    sendSucceedResult(new JSONObject());
                } else if (BrowserProxy.OpenScanState.FAILED.getType() == state) {
                    sendFailedResult("启动失败！请允许微哨相机权限，再次尝试！");
                } else if (BrowserProxy.OpenScanState.CANCEL.getType() == state) {
                    // the scanner is closed: this command is over
                    BroadcastUtils.unregisterReceiver(this);
                    sendCancelResult();
                }
            } else if ("com.prirarix.whistle.action_scan_gun_scan_succeed_resolve_by_whistle".equals(intent.getAction())) {// 扫描名片成功
                UserBean userBean = (UserBean) intent.getSerializableExtra("data");
                // Deduplication compares only with the immediately previous user, so scanning A,
                // B, A forwards all three.
                if (lastUserId.equals(userBean.getUser_id())) {
                    return;
                }
                lastUserId = userBean.getUser_id();
                try {
                    JSONObject object = new JSONObject();
                    object.put("data", createResultJson(userBean));
                    proxy.onScanResult(object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("com.prirarix.whistle.action_scan_gun_scan_succeed_resolve_by_web".equals(intent.getAction())) {// 直接进行扫一扫
                String result = intent.getStringExtra("data");
                if (lastDefaultResult.equals(result)) {
                    return;
                }
                lastDefaultResult = result;
                try {
                    // The raw text is URL-encoded before it goes to the page, e.g. "a b&c" becomes
                    // "a+b%26c", and is tagged with Constants.rawKey as its type.
                    JSONObject object = new JSONObject();
                    // result为普通字符串
                    JsonHelper.putObject(object, "resultStr", URLEncoder.encode(result));
                    JsonHelper.putString(object, "type", Constants.rawKey);
                    proxy.onScanResult(object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
