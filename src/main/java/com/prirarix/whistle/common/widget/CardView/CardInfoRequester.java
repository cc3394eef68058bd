package com.prirarix.whistle.common.widget.CardView;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.CardInfoBean;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * 卡片请求类<br/>
 * 每次请求会携带 from、v、domain、verify 参数<br/>
 * 其余参数具体请求时具体指定
 */

public final class CardInfoRequester {
    private static CardInfoRequester instance;
    private WhistleApplication app;

    private CardInfoRequester() {
        app = WhistleApplication.getInstance2();
    }

    /**
     * The instance is created on the first call and reused after that.
     */
    public static CardInfoRequester getInstance() {
        if (instance == null) {
            instance = new CardInfoRequester();
        }
        return instance;
    }

    public final void requestCardInfo(String url, HashMap<String, String> param, HttpCallback callback) {
        String url_tmp = url;

        if (!url_tmp.startsWith("http://") && !url_tmp.startsWith("https://")) {
            url_tmp = "http://" + url_tmp;
        }

        // The anonymous TypeToken subclass captures CardInfoBean as a Type and passes it to
        // HttpResponse2 as the reply type.
        Type type = new TypeToken<CardInfoBean>() {
        }.getType();

        HttpResponse2 httpClient = new HttpResponse2(600001, url_tmp, buildParams
                (param), callback, type, HttpRequest.HttpMethod.GET);

        httpClient.useHttps = url_tmp.startsWith("https:");
        httpClient.skipCertVerify = false;

        HttpDispatcher.dispatch(httpClient);
    }

    /**
     * putAll runs after the defaults, so a caller key such as v replaces the default value; a null
     * param map yields only the four defaults.
     */
    private HashMap<String, String> buildParams(Map<String, String> param) {
        HashMap<String, String> params = new HashMap<>();
        params.put("from", "android");
        params.put("v", "2");

        params.put("domain", app.getSchool());
        params.put("verify", app.getVerifyCode());
        if (param != null) {
            params.putAll(param);
        }

        return params;
    }

    /**
     * Joins the query with & when url already contains ? and with ? otherwise. Null values are
     * written as the text null, everything is URL-encoded as UTF-8, and pair order follows HashMap
     * iteration, so it is not fixed.
     */
    public final String appendParams(String url, Map<String, String> param) {
        boolean containParam = true;
        String result = url;
        if (!result.contains("?")) {
            containParam = false;
        }

        Map<String, String> params = buildParams(param);
        ArrayList<NameValuePair> paramsArrList = new ArrayList<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            if (value != null) {
                paramsArrList.add(new BasicNameValuePair(entry.getKey(), value));
            } else {
                paramsArrList.add(new BasicNameValuePair(entry.getKey(), "null"));
            }
        }
        String paramString = URLEncodedUtils.format(paramsArrList, "utf-8");
        if (containParam) {
            result += "&" + paramString;
        } else {
            result += "?" + paramString;
        }
        return result;
    }
}
