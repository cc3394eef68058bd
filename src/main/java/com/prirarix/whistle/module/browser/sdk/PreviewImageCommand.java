/*
 * Opens an image viewer for the URLs in urls, starting at the entry equal to current. The list is
 * copied into an ArrayList and the start index is found during the copy. If current is not in the
 * list, it is inserted at the front. Null params or missing JSON keys end in a failure result.
 */
package com.prirarix.whistle.module.browser.sdk;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.common.utils.IntentHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewImageCommand extends BrowserCommand {
    public PreviewImageCommand(BrowserProxy proxy, String methodName, String callbackName) {
        super(proxy, methodName, callbackName);
    }

    @Override
    public void execute(JSONObject params) {
        if (params == null) {
            sendFailedResult("");
            proxy.getBrowser();
            ToastUtils.show("");
            return;
        }
        try {
            String current = (String) params.get("current");
            JSONArray array = params.getJSONArray("urls");
            ArrayList<String> imageList = new ArrayList<>();
            int index = -1;
            for (int j = 0; j < array.length(); j++) {
                String path = (String) array.get(j);
                // If current appears more than once, the last match wins, because index is
                // overwritten each time. For example, current "b" in [a, b, b] gives index 2.
                if (current.equals(path)) {
                    index = j;
                }
                imageList.add(path);
            }

            // 当前图片不在列表中时插到最前面
            if (index == -1) {
                index = 0;
                imageList.add(index, current);
            }

            IntentHelper.openImagePreviewOnLongClick(proxy.getBrowser(), imageList, index);

        } catch (JSONException e) {
            e.printStackTrace();
            sendFailedResult("");
            proxy.getBrowser();
            ToastUtils.show("");
        }
    }
}
