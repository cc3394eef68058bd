package com.prirarix.whistle.common.listener;

import android.app.Dialog;
import android.view.View;

import com.hyphenate.chat.EMClient;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.http.StringTypeToken92;
import com.prirarix.whistle.common.utils.ChatHelper;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

public abstract class EaseLoginClickListener extends ContinuousClickListener {
    static Dialog hintDialog;

    public abstract void onLoggedIn();

    @Override
    public void onContinuousClick(final View view) {
        boolean loggedIn = EMClient.getInstance().isLoggedInBefore();
        boolean connected = ChatHelper.getInstance().connected;
        if (loggedIn && connected) {
            onLoggedIn();
        } else {
            if (WhistleUtils.isNetworkAvailable(view.getContext())
                    || view.getContext() == null) {
                String sessionID = WhistleApplication.getInstance2().getSessionId();
                WhistleHttpApi api = WhistleHttpApi.getInstance();
                HttpCallback callback = new HttpCallback() {

                    @Override
                    public void onResponse(HttpResponse2 r) {
                        if (r.data == null || !((DataObject) r.data).isOk()) {
                            return;
                        }
                        String easeEncryptedPassword = (String) ((DataObject) r.data).getData();
                        String easeUserName = WhistleApplication.getInstance2().getCurrentUser().getJid();
                        EMClient.getInstance().login(easeUserName, easeEncryptedPassword, new EaseLoginCallback(EaseLoginClickListener.this,
                        		view));
                    }
                };
                HashMap<String, String> params = new HashMap<>();
                params.put("aid", sessionID);
                Type type = new StringTypeToken92().getType();
                HttpDispatcher.dispatch(new HttpResponse2(400011, "m=orginfo&a=getEaseUseEn", params, callback, type,
                        HttpRequest.HttpMethod.GET));
            } else {
                ToastUtils.show(view.getContext()
                        .getString(R.string.network_Unavailable));
            }
        }
    }

}
