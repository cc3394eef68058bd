/*
 * Bridges a WebView page and native command classes. The page calls issueCommand through the
 * JavaScript interface; it parses the JSON parameters, finds a class named after the command by
 * reflection, builds it with this proxy, the command id and name, and calls its execute method.
 * Commands report back through the send methods. Each one builds a javascript: URL that calls a
 * Whistle callback with the id and the JSON result as escaped string literals, then posts loadUrl
 * to the main thread. The proxy owns the main-thread Handler and the IBeaconManager, which
 * onDestroy releases.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.module.browser.utils.IBeaconManager;
import com.prirarix.whistle.module.browser.view.InnerBrowser;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserProxy {
    /**
     * Prefix that wrapFileSchema puts in front of local file keys handed to the page.
     */
    public static final String URL_SCHEMA_WS = "wslocal://";
    public static final String URL_SCHEMA_WS_PARAMS_VIDEO = "&mediaType=video";
    public static final String URL_SCHEMA_WS_PARAMS_IMAGE = "&mediaType=image";

    // QRCode
    public static final int REQUEST_CODE_SCAN_QR_CODE = 10000;

    public static final String CMD_SET_ORIENTATION = "setOrientation";
    public static final String CMD_SCAN_QR_CODE = "scanQRCode";
    private static final String TAG = BrowserProxy.class.getSimpleName();
    public static final String KEY_FROM_JS_SDK = "from_js_sdk";
    public static final String KEY_FROM_SCAN_GUN = "key_from_scan_gun";
    public static final String KEY_PARAM = "param";
    private static final String KEY_ERR_CODE = "errCode";
    private static final String KEY_ERR_MSG = "errMsg";

    /**
     * The hosting browser screen, which commands reach through getBrowser, for example to start an
     * activity for a result; setFullScreen forwards to it.
     */
    private InnerBrowser context;
    private WebView webview;

    private String appId;

    private Handler mainHandler;
    /**
     * Built with a reference back to this proxy; onDestroy releases it.
     */
    private IBeaconManager iBeaconManager;

    /**
     * Outcome codes for a scan, exposed as 1, 2 and 3 through getType.
     */
    public enum OpenScanState {
        SUCCESS(1), // 成功
        FAILED(2), // 失败
        CANCEL(3); // 取消
        int type;

        OpenScanState(int type) {
            this.type = type;
        }

        public final int getType() {
            return type;
        }
    }

    public BrowserProxy(InnerBrowser context, WebView webview, String appId) {
        super();
        this.context = context;
        this.webview = webview;
        this.appId = appId;
        this.mainHandler = new Handler(Looper.getMainLooper());
        iBeaconManager = new IBeaconManager(context, this);
    }

    public void onDestroy() {
        iBeaconManager.release();
    }

    /**
     * Gate read by configApp and issueCommand; while false, every issued command is refused with a
     * toast and a failure callback.
     */
    private boolean isAuthed = true;

    /**
     * The JSON argument is not read; the page just gets the current isAuthed value.
     */
    @JavascriptInterface
    public boolean configApp(String jsonStr) {
        return isAuthed;
    }

    public static String wrapFileSchema(String jsonStr) {
        String retval = jsonStr;
        if (!jsonStr.startsWith("://")) {
            retval = URL_SCHEMA_WS + jsonStr;
        }
        return retval;
    }

    public InnerBrowser getBrowser() {
        return context;
    }

    public WebView getWebView() {
        return webview;
    }

    public IBeaconManager getiBeaconManager() {
        return iBeaconManager;
    }

    @JavascriptInterface
    public void debugOut(String str) {
        AppLogger.debug(TAG, "debugOut=====>" + str);
    }

    /**
     * Always posts, even when already on the main thread, so the runnable runs on a later pass of
     * the main loop, after the current call has returned.
     */
    public void runOnUiThread(Runnable r) {
        mainHandler.post(r);
    }

    /**
     * Quotes a value as a single-quoted JavaScript string so it can be spliced into a javascript:
     * URL without ending the call early; a JSONObject arrives as its JSON text through
     * String.valueOf. Letters and digits pass through, and every other char becomes a backslash-u
     * escape of four hex digits: OR-ing 0x10000 forces five hex digits and substring(1) drops the
     * leading 1, so a quote, 0x27, gives 10027 and then 0027.
     */
    private static String toJsStringLiteral(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Writes errMsg into the caller's result object in place, where a null message becomes the
     * text null. The page receives the result as a JSON string, not as an object.
     */
    public void sendSucceedResult(String cmdId, String errMsg, JSONObject result) {
        JsonHelper.putString(result, KEY_ERR_MSG, errMsg + "");
        final String fullCmd = "javascript:Whistle.__onCommandSuccessCallback(" + toJsStringLiteral(cmdId) + ", " + toJsStringLiteral(result) + ");";
        AppLogger.debug(TAG, "sendSucceedResult   cmdId:" + cmdId + "   result:" + result + "   fullCmd:" + fullCmd);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webview.loadUrl(fullCmd);
            }
        });
    }

    public void sendProgressResult(String cmdId, String errMsg, JSONObject result) {
        JsonHelper.putString(result, KEY_ERR_MSG, errMsg + "");
        final String fullCmd = "javascript:Whistle.__onCommandProgressCallback(" + toJsStringLiteral(cmdId) + ", " + toJsStringLiteral(result) + ");";
        AppLogger.debug(TAG, "sendSucceedResult   cmdId:" + cmdId + "   result:" + result + "   fullCmd:" + fullCmd);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webview.loadUrl(fullCmd);
            }
        });
    }

    /**
     * Appends :cancel to the given message, so the message chooseImage reaches the page as
     * chooseImage:cancel.
     */
    public void sendCancelResult(String cmdId, String errMsg, JSONObject result) {
        JsonHelper.putString(result, KEY_ERR_MSG, errMsg + ":cancel");
        final String fullCmd = "javascript:Whistle.__onCommandCancelCallback(" + toJsStringLiteral(cmdId) + ", " + toJsStringLiteral(result) + ");";
        AppLogger.debug(TAG, "sendCancelResult   cmdId:" + cmdId + "   result:" + result + "   fullCmd:" + fullCmd);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webview.loadUrl(fullCmd);
            }
        });
    }

    public void sendFailedResult(String cmdId, String cmdName, String error) {
        sendFailedResult(cmdId, cmdName, 0, error);
    }

    /**
     * Builds a fresh result. An errCode of 0 means no code, so the key is left out, and the
     * three-argument overload therefore always sends only errMsg.
     */
    public void sendFailedResult(String cmdId, String cmdName, int errCode, String errMsg) {
        JSONObject result = new JSONObject();
        if (errCode != 0) {
            JsonHelper.putInt(result, KEY_ERR_CODE, errCode);
        }
        JsonHelper.putString(result, KEY_ERR_MSG, errMsg);
        final String fullCmd = "javascript:Whistle.__onCommandFailCallback(" + toJsStringLiteral(cmdId) + ", " + toJsStringLiteral(result) + ");";
        AppLogger.debug(TAG, "sendFailedResult   cmdId:" + cmdId + "   result:" + result + "   fullCmd:" + fullCmd);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webview.loadUrl(fullCmd);
            }
        });
    }

    /**
     * Cancel without a caller payload: the message is cmdName followed by :cancel, for example
     * scanQRCode:cancel.
     */
    public void sendCancelResult(String cmdId, String cmdName) {
        JSONObject result = new JSONObject();
        String errMsg = "cancel";
        JsonHelper.putString(result, KEY_ERR_MSG, cmdName + ":" + errMsg);
        final String fullCmd = "javascript:Whistle.__onCommandCancelCallback(" + toJsStringLiteral(cmdId) + ", " + toJsStringLiteral(result) + ");";
        AppLogger.debug(TAG, "sendCancelResult   cmdId:" + cmdId + "   result:" + result + "   fullCmd:" + fullCmd);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webview.loadUrl(fullCmd);
            }
        });
    }

    /**
     * Not tied to a command id; the page gets the list as the text of an object with a beacons
     * key, and if the put throws, the empty object is still sent.
     */
    public void onSearchBeacons(JSONArray beaconList) {
        JSONObject result = new JSONObject();
        try {
            result.put("beacons", beaconList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String fullCmd = "javascript:Whistle.__onSearchBeacons(" + toJsStringLiteral(result) + ");";
        AppLogger.debug(TAG, "sendSucceedResult result:" + result + "   fullCmd:" + fullCmd);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webview.loadUrl(fullCmd);
            }
        });
    }

    /**
     * Sends the scan payload unchanged, with no command id or errMsg added.
     */
    public void onScanResult(JSONObject result) {
        final String fullCmd = "javascript:Whistle.__onScanCallback(" + toJsStringLiteral(result) + ");";
        AppLogger.debug(TAG, "sendSucceedResult result:" + result + "   fullCmd:" + fullCmd);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webview.loadUrl(fullCmd);
            }
        });
    }

    /**
     * Upper-cases the first letter and appends Command, so checkJsApi resolves to
     * CheckJsApiCommand in this package. The name must be non-empty, because substring(0, 1)
     * throws on an empty string.
     */
    Class findClass(String cmdName) throws ClassNotFoundException {
        String upperCMD = cmdName.substring(0, 1).toUpperCase() + cmdName.substring(1);
        return Class.forName("com.prirarix.whistle.module.browser.sdk." + upperCMD + "Command");
    }

    /**
     * Two gates come first. A command is refused when not authed, or when cmdParams does not parse
     * as a JSON object; either way the page sees a toast and a failure carrying an empty message.
     */
    @JavascriptInterface
    public void issueCommand(String cmdId, String cmdName, String cmdParams) {
        AppLogger.debug(TAG, "issueCommand    cmdId:" + cmdId + "   cmdName:" + cmdName + "    paras:" + cmdParams);

        if (!isAuthed) {
            getBrowser();
            ToastUtils.makeText("", 0).show();
            sendFailedResult(cmdId, cmdName, "");
            return;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(cmdParams);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (json == null) {
            getBrowser();
            ToastUtils.makeText("" + cmdParams, 0).show();
            sendFailedResult(cmdId, cmdName, "");
            return;
        }

        // The class needs a public (BrowserProxy, String, String) constructor and a public
        // execute(JSONObject). If either is missing, NoSuchMethodException is only logged. An
        // exception thrown inside execute arrives wrapped in InvocationTargetException and falls
        // to the last catch, so the page gets no callback for it.
        try {
            Class clazz = findClass(cmdName);
            Object command = clazz.getConstructor(BrowserProxy.class, String.class, String.class).newInstance(this, cmdId,
                    cmdName);
            Method method = clazz.getMethod("execute", JSONObject.class);
            if (method != null) {
                method.invoke(command, json);
            }
        } catch (ClassNotFoundException e) {
            // An unknown command name is the one lookup failure that is reported to the page.
            sendFailedResult(cmdId, cmdName, "不支持的命令：" + cmdName);
        } catch (SecurityException e) {
            e.printStackTrace();
            AppLogger.error(TAG, "Exception:" + e.getLocalizedMessage());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            AppLogger.error(TAG, "Exception:" + e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            AppLogger.error(TAG, "Exception:" + e.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.error(TAG, "Exception:" + e.getLocalizedMessage());
        }
    }

    public void setFullScreen(boolean full) {
        this.context.setFullScreen(full);
    }

}
