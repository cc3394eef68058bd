/*
 * Opens a native screen named by the page's pageName parameter. Three names start a fixed activity
 * right away. The chat name first looks the target user up over HTTP and then opens a one-to-one
 * chat with them. For the fixed screens the result is sent once the activity is started; for chat
 * it is sent from onUserInfoFetched once the lookup response arrives.
 */
package com.prirarix.whistle.module.browser.sdk;

import android.content.Intent;

import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.entity.UserLoginResult;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.http.UserLoginCallback;
import com.prirarix.whistle.common.http.UserLoginTypeToken38;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.contact.view.ContactsActivity;
import com.prirarix.whistle.module.my_card.MyCardActivity;
import com.prirarix.whistle.module.myinfo.view.UserInfoEditActivity;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONObject;

public class StartNativePageCommand extends BrowserCommand {

    public StartNativePageCommand(BrowserProxy proxy, String command, String callbackId) {
        super(proxy, command, callbackId);
    }

    @Override
    public void execute(JSONObject params) {
        // Only the key's presence is checked here; a pageName that is present but not one of the
        // known names falls through to the unsupported-page failure below.
        if (!params.has("pageName")) {
            sendFailedResult("pageName不能为空");
            return;
        }

        String page = JsonHelper.getString(params, "pageName");
        if ("schoolCard".equals(page)) {
            startActivity(MyCardActivity.class);
        } else if ("contacts".equals(page)) {
            startActivity(ContactsActivity.class);
        } else if ("myInfo".equals(page)) {
            startActivity(UserInfoEditActivity.class);
        } else if ("chat".equals(page)) {
            startChat(params);
        } else {
            sendFailedResult("当前版本暂不支持跳转该页面");
        }
    }

    /**
     * Starts the given activity from the browser, marks the intent with the isFromWeb extra, and
     * reports success as soon as startActivity returns.
     */
    private void startActivity(Class<?> cls) {
        Intent intent = new Intent(proxy.getBrowser(), cls);
        intent.putExtra("isFromWeb", true);
        proxy.getBrowser().startActivity(intent);
        sendSucceedResult(new JSONObject());
    }

    private void startChat(JSONObject params) {
        if (!params.has("data")) {
            sendFailedResult("data不能为空");
            return;
        }

        JSONObject data = JsonHelper.getJSONObject(params, "data");
        final String uid = JsonHelper.getString(data, "uid");
        final String stuNum = JsonHelper.getString(data, "student_number");
        // Either id is enough; when both are given, uid wins and student_number is ignored.
        if (uid == null && stuNum == null) {
            sendFailedResult("uid和student_number不能都为空");
            return;
        }

        HttpCallback callback = new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 response) {
                onUserInfoFetched(response);
            }
        };

        // A uid goes through the ready-made user info call. A student number has no such helper,
        // so a GET request is built by hand, with the callback wrapped in UserLoginCallback and
        // the response typed by UserLoginTypeToken38.
        if (uid != null) {
            WhistleHttpApi.getInstance().getUserInfo(uid, callback);
        } else {
            WhistleHttpApi api = WhistleHttpApi.getInstance();
            UserLoginCallback wrappedCallback = new UserLoginCallback(callback);
            HashMap<String, String> map = new HashMap<>();
            map.put("student_number", stuNum);
            Type type = new UserLoginTypeToken38().getType();
            HttpDispatcher.dispatch(new HttpResponse2(100061, "m=orginfo&a=getUserInfoByStudentNum", map, wrappedCallback, type, HttpRequest.HttpMethod.GET));
        }
    }

    /**
     * Expects response.data to be a DataObject holding a UserLoginResult. A missing body or a body
     * that is not ok becomes a failure, using the server's own message when one is present.
     */
    private void onUserInfoFetched(HttpResponse2 response) {
        if (response.data == null || !((DataObject) response.data).isOk()) {
            if (response.data != null) {
                sendFailedResult(((DataObject) response.data).getMsg());
            } else {
                sendFailedResult("获取用户信息失败");
            }
            return;
        }


        UserBean userBean = ((UserLoginResult) ((DataObject) response.data).getData()).getMy_info();
        if (userBean != null) {
            // Opens the chat with the user's jid, name and sex, then reports success.
            WhistleUtils.startSingleChat(proxy.getBrowser(), userBean.getJid(), userBean.getName(), userBean.getSex());
            sendSucceedResult(new JSONObject());
        } else {
            sendFailedResult("获取用户信息失败，myInfo为空");
        }
    }
}
