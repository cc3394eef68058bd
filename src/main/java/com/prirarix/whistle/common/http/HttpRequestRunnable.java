/*
 * Performs one HTTP request on the calling thread, stores the outcome in the shared HttpResponse2
 * and posts the callback to HttpDispatcher's handler. run picks POST or GET. When direct is set it
 * sends the caller's map to the raw URL; otherwise it adds common parameters and a base URL first,
 * and it parses the reply into responseType. A missing reply or no network is replaced by a parsed
 * error object. Non-direct replies whose status marks a lost session go to ForceLogoutHelper
 * instead of the callback.
 */
package com.prirarix.whistle.common.http;

import android.text.TextUtils;

import com.prirarix.whistle.common.app.ForceLogoutHelper;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.baselib.util.NetworkUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.util.HashMap;

public class HttpRequestRunnable implements Runnable {

    private static final String TAG = HttpRequestRunnable.class.getSimpleName();

    private HttpResponse2 requestParams;
    /**
     * Reply after optional parsing; also read by the runnable posted to the handler.
     */
    private Object result;
    private String responseBody;
    private WhistleApplication application;

    public HttpRequestRunnable(HttpResponse2 requestParams) {
        this.requestParams = requestParams;
        this.application = WhistleApplication.getInstance2();
    }

    @Override
    public void run() {


        if (WhistleUtils.isNetworkAvailable(application)) {
            // Request code 100019 also carries the resolved address of the configured app host as
            // app_ip.
            if (requestParams.code == 100019) {

                requestParams.params.put("app_ip", NetworkUtils.resolveHostAddress(application.cloudConfig.getApp_url()));
            }
            switch (requestParams.method) {
                case POST:
                    // Direct POSTs skip common parameters and the base URL and deliver the raw
                    // reply text, ignoring responseType.
                    if (requestParams.direct) {
                        responseBody = HttpRequest.post(requestParams.params, requestParams.url, requestParams);
                        result = responseBody;
                    } else {
                        //默认添加通用参数
                        responseBody = HttpRequest.post(addCommonParams(requestParams.params),ServerUrls.appendBaseUrl(requestParams.url, requestParams.useBaseUrl), requestParams);
                        // Non-direct POSTs are always parsed, whatever parseResult says.
                        result = HttpRequest.parseJson(responseBody, requestParams.responseType);
                    }
                    break;
                case GET:
                    if (requestParams.direct) {
                        responseBody = HttpRequest.get(requestParams.params, requestParams.url, requestParams);
                    } else {
                        responseBody = HttpRequest.get(addCommonParams(requestParams.params), ServerUrls.appendBaseUrl(requestParams.url, requestParams.useBaseUrl), requestParams);
                    }
                    // Only GET consults parseResult; false passes the raw text through.
                    if (requestParams.parseResult) {
                        result = HttpRequest.parseJson(responseBody, requestParams.responseType);
                    } else {
                        result = responseBody;
                    }
                    break;
                default:
                    break;
            }
            // A result still null here, including for a method other than POST or GET, is replaced
            // by the parsed not-found error. httpStatus is changed only if it still reads 200, so
            // a status recorded by the send is kept; otherwise it becomes 0 with a short message.
            if (result == null) {
                result = HttpRequest.parseJson(ErrorJson.errorNotFoundJson, requestParams.responseType);
                if (200 == requestParams.httpStatus) {
                    requestParams.httpStatus = 0;
                    requestParams.errorMessage = "response is null";
                }
            }

        } else {
            // Offline, the same error object is used and a status still at 200 becomes 404.
            result = HttpRequest.parseJson(ErrorJson.errorNotFoundJson, requestParams.responseType);
            if (200 == requestParams.httpStatus) {
                requestParams.httpStatus = 404;
                requestParams.errorMessage = "Network unavailable";
            }
        }
        //把结果保存在requestParams中
        requestParams.data = result;
        // Direct requests, and non-direct codes 100015 and 400112 below, go straight to the
        // callback without the session check; a callback with canceled set receives nothing.
        if (requestParams.direct) {
            HttpDispatcher.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (requestParams.callback != null && !requestParams.callback.canceled) {
                        requestParams.callback.onResponse(requestParams);
                    }
                }

            });
        } else {
            switch (requestParams.code) {
                case 100015:
                case 400112:
                    HttpDispatcher.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (requestParams.callback != null && !requestParams.callback.canceled) {
                                requestParams.callback.onResponse(requestParams);
                            }
                        }
                    });
                    break;

                default:
                    HttpDispatcher.handler.post(new Runnable() {
                        @Override
                        public void run() {

                            //通用的处理被挤下线异常
                            // Replies parsed into other types (card data, QR url status) carry no status.
                            int errorCode = result instanceof DataObject ? ((DataObject) result).getStatus() : 0;
                            if (errorCode != 0){
                                AppLogger.debug(TAG,"HttpTaskPool.mHandler.post---errorCode: "+errorCode+"--errorMsg: "+((DataObject)result).getMsg());
                            }
                            // Statuses 10000, 10001, 11001, 11002 and 11005 are translated to kick
                            // codes 10003, 10001, 10004, 10002 and 10005 for ForceLogoutHelper,
                            // and the request's callback is then not called. Every other status,
                            // including 0 for replies that are not DataObject, reaches the
                            // callback.
                            if (errorCode == 10000 || errorCode == 10001 || errorCode == 11001 || errorCode == 11002 || errorCode == 11005) {//未登陆的异常需要处理。
                               int kickCode=123456;
                                switch (errorCode){
                                    case 10000:
                                        kickCode=10003;
                                        break;
                                    case 10001:
                                        kickCode=10001;
                                        break;
                                    case 11001:
                                        kickCode=10004;
                                        break;
                                    case 11002:
                                        kickCode=10002;
                                        break;
                                    case 11005:
                                        kickCode=10005;
                                        break;
                                    default:
                                        break;
                                }
                                ForceLogoutHelper.handleKickCode(kickCode);
                            }else if (requestParams.callback != null && !requestParams.callback.canceled) {
                                requestParams.callback.onResponse(requestParams);
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Mutates and returns the caller's map. device_type, app_version and package_name are always
     * overwritten. Every other key is filled only when absent, so callers can override uid
     * (default 0), city_id (default 10), platform, school, aid, verify and identity.
     */
    private static HashMap<String, String> addCommonParams(HashMap<String, String> params) {

        params.put("device_type", "android");
        //未登陆时一个通用的参数
        if (!params.containsKey("uid")) {
            params.put("uid", "0");
        }
        //登陆时用户的凭证
        if (!params.containsKey("aid") && !TextUtils.isEmpty(WhistleApplication.getInstance2().getSessionId())) {
            params.put("aid", WhistleApplication.getInstance2().getSessionId());
        }
        //默认为10
        if (!params.containsKey("city_id")) {
            params.put("city_id", "10");
        }
        //设备平台  android
        if (!params.containsKey("platform")) {
            params.put("platform", "android");
        }
        //所属学校
        try {
            // A failure reading the school is printed and the request goes on without it.
            if (!params.containsKey("school")) {
                params.put("school", WhistleApplication.getInstance2().getSchool());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (!params.containsKey("verify") && !TextUtils.isEmpty(WhistleApplication.getInstance2().getVerifyCode())) {
            params.put("verify", WhistleApplication.getInstance2().getVerifyCode());
        }
        //当前应用的版本号
        params.put("app_version", WhistleUtils.getVersionName(WhistleApplication.getInstance2()));
        //当前应用的包名
        params.put("package_name", WhistleUtils.getPackageName(WhistleApplication.getInstance2()));
        //用户的身份
        if (!params.containsKey("identity") && WhistleApplication.getInstance2().getCurrentUser() != UserBean.getDefaultUser()) {
            params.put("identity", WhistleApplication.getInstance2().getCurrentUser().getIdentity());
        }
        return params;
    }


}
