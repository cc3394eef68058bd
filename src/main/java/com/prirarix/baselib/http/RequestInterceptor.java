/*
 * Appends common query parameters to every outgoing request: device type, platform, app version
 * and package name, along with the student number, school, identity, verify code and custom-domain
 * flag, read from BaseApplication. intercept rebuilds the request with the same method and body
 * and only a new URL, then passes it down the chain.
 */
package com.prirarix.baselib.http;

import android.text.TextUtils;

import com.prirarix.baselib.BaseApplication;
import com.prirarix.baselib.util.AppInfoUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RequestInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        HttpUrl.Builder urlBuilder = original.url().newBuilder();
        // The map is a HashMap, so the order of the appended parameters is not fixed.
        Map<String, String> parameters = getBaseParameters(original);
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        HttpUrl url = urlBuilder.build();
        // Query parameters are added even when the request also has a body, as with a POST.
        Request.Builder builder = original.newBuilder().method(original.method(), original.body()).url(url);
        Request request = builder.build();
        return chain.proceed(request);
    }

    /**
     * Most keys are added only when the URL lacks them: a URL that already carries platform=ios
     * keeps that value and gets no android platform. device_type, app_version and package_name are
     * put without that check.
     */
    public Map<String, String> getBaseParameters(Request request) {
        Set<String> existKeys = getExistKeys(request.url());
        Map<String, String> baseParametersMap = new HashMap<>();
        baseParametersMap.put("device_type", "android");
        if (!existKeys.contains("") && !TextUtils.isEmpty(BaseApplication.getInstance().getSessionId())) {
            baseParametersMap.put("", BaseApplication.getInstance().getSessionId());
        }
        if (!existKeys.contains("student_number")) {
            baseParametersMap.put("student_number", BaseApplication.getInstance().getStudentNumber());
        }
        if (!existKeys.contains("platform")) {
            baseParametersMap.put("platform", "android");
        }
        if (!existKeys.contains("customized")) {
            // Reads the manifest meta-data on every request; "1" when CONFIG_DOMAIN is set, else
            // "0".
            baseParametersMap.put("customized", BaseApplication.getInstance().hasConfigDomain() ? "1" : "0");
        }
        // The try means an exception from getSchool still lets the other parameters be added and
        // the request proceed.
        try {
            if (!existKeys.contains("school")) {
                baseParametersMap.put("school", BaseApplication.getInstance().getSchool());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!existKeys.contains("verify") && !TextUtils.isEmpty(BaseApplication.getInstance().getVerifyCode())) {
            baseParametersMap.put("verify", BaseApplication.getInstance().getVerifyCode());
        }
        baseParametersMap.put("app_version", AppInfoUtils.getVersionName(BaseApplication.getInstance()));
        baseParametersMap.put("package_name", AppInfoUtils.getPackageName(BaseApplication.getInstance()));
        // Skipped when identity is already in the URL or the application reports itself exempt.
        if (!existKeys.contains("identity") && !BaseApplication.getInstance().isIdentityExempt()) {
            baseParametersMap.put("identity", BaseApplication.getInstance().getIdentity());
        }
        return baseParametersMap;
    }

    private Set<String> getExistKeys(HttpUrl url) {
        return url.queryParameterNames();
    }
}
