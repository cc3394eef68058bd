/*
 * Answers, for each name in jsApiList, whether a command class of that name exists, using the
 * proxy's name-to-class lookup.
 */
package com.prirarix.whistle.module.browser.sdk;

import com.prirarix.baselib.util.JsonHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : 检查JS接口是否支持
 * 
 */
public class CheckJsApiCommand extends BrowserCommand {

    public CheckJsApiCommand(BrowserProxy proxy, String cmdId, String cmdName) {
        super(proxy, cmdId, cmdName);
    }

    @Override
    public void execute(JSONObject paras) {
        JSONObject result = new JSONObject();
        ArrayList<String> list = JsonHelper.getObjectList(paras, "jsApiList", String.class);
        for (String jsApi : list) {
            Class clazz = null;
            try {
                clazz = proxy.findClass(jsApi);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            // A name maps to true only when findClass returns a class; duplicate names collapse
            // into one key.
            JsonHelper.putObject(result, jsApi, Boolean.valueOf(clazz != null));
        }
        // 复制一份结果作为 checkResult
        JSONObject ret = null;
        try {
            // The copy is made before checkResult is added. For [scanQRCode, foo], both the top
            // level and checkResult hold just those two keys, and checkResult never contains
            // itself.
            ret = new JSONObject(result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonHelper.putObject(result, "checkResult", ret);
        sendSucceedResult(result);
    }
}
