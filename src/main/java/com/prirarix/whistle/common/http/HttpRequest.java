/*
 * Runs one blocking HTTP exchange and turns its outcome into a string the rest of the layer can
 * parse. request builds a GET, POST, PUT or DELETE from a parameter map, copies headers from the
 * HttpResponse2 onto it, and records the status code and reason phrase back on the HttpResponse2.
 * It returns the body only for status 200, ErrorJson's 408 body for timeouts, and null for any
 * other failure. parseJson then maps an empty body to ErrorJson's 404 body and a Gson failure to
 * its 405 body, so empty or unparseable input still yields an object built from an error body.
 */
package com.prirarix.whistle.common.http;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpRequest {
    private static final String TAG = HttpRequest.class.getSimpleName();
    /**
     * Dates in parsed replies must use this pattern. A different layout makes Gson throw, and
     * parseJson then falls back to the 405 body.
     */
    private static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Appends url-encoded params as a query string, using & when the URL already has a query. For
     * example, "h/x?a=1" with b=2 gives "h/x?a=1&b=2", and "h/x" gives "h/x?b=2". A null list
     * leaves the URL unchanged.
     */
    private static String appendParams(String url, ArrayList<BasicNameValuePair> params) {
        if (params != null) {
            String paramsStr = URLEncodedUtils.format(params, "utf-8");
            if (url.contains("?")) {
                url = url.concat("&").concat(paramsStr);
            } else {
                url = url.concat("?").concat(paramsStr);
            }
        }
        return url;
    }

    public static String post(Map<String, String> map, String url, HttpResponse2 response) {
        return request(map, url, HttpMethod.POST, response);
    }

    public static String get(Map<String, String> map, String url, HttpResponse2 response) {
        return request(map, url, HttpMethod.GET, response);
    }

    /**
     * Runs on the calling thread and blocks until a reply or a timeout arrives. Android rejects
     * network calls made on the main thread, so callers must run it elsewhere.
     */
    private static String request(Map<String, String> map, String url,
                                  HttpMethod method,
                                  HttpResponse2<?> response) {
        AppLogger.debug(TAG, "-----request url = " + url);
        String ret;
        try {
            if (method == null) {
                throw new IllegalArgumentException(" http mehtod is null");
            }
            HttpClient client;
            if (response != null && response.useHttps) {
                client = HttpClientFactory.getHttpsClient();
                if (url.startsWith("http:")) {
                    url = url.replace("http:", "https:");
                }
            } else {
                client = HttpClientFactory.getHttpClient();
            }

            ArrayList<BasicNameValuePair> params = null;
            if (map != null) {
                params = new ArrayList<>();
                // Null values are sent as the literal text null, so a key is never dropped from
                // the query or form body.
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String value = entry.getValue();

                    if (value != null) {
                        params.add(new BasicNameValuePair(entry.getKey(), value));
                    } else {
                        params.add(new BasicNameValuePair(entry.getKey(), "null"));
                    }
                }
            }
            HttpUriRequest httpRequest = null;
            switch (method) {
                case GET: {
                    String urls = appendParams(url, params);
                    AppLogger.debug(TAG, "---------------request   fullUrl : " + urls);

                    httpRequest = new HttpGet(urls);
                    break;
                }
                case POST: {
                    httpRequest = new HttpPost(url);
                    if (params != null) {
                        StringEntity entity;
                        if (response != null) {
                            // A JSON body is used only when the headers ask for exactly
                            // application/json. It serialises the original map, not params.
                            if (response.headers != null &&
                                    response.headers.containsKey("Content-Type") &&
                                    "application/json".equals(response.headers.get("Content-Type"))) {
                                String json = WhistleUtils.gson.toJson(map);
                                entity = new StringEntity(json, "UTF-8");
                            } else {
                                entity = new UrlEncodedFormEntity(params, "UTF-8");
                            }
                        } else {
                            entity = new UrlEncodedFormEntity(params, "UTF-8");
                        }
                        ((HttpPost) httpRequest).setEntity(entity);
                    }
                }
                break;
                case PUT: {
                    httpRequest = new HttpPut(url);
                    if (params != null) {
                        ((HttpPut) httpRequest).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    }
                }
                break;
                case DELETE: {
                    String urls = appendParams(url, params);
                    httpRequest = new HttpDelete(urls);
                }
                break;
                default: {

                }
            }
            // Headers are applied after the body is set, so a Content-Type given here takes the
            // place of the form entity's own type.
            if (response != null && response.headers != null) {
                for (Map.Entry<String, String> entry : response.headers.entrySet()) {
                    httpRequest.setHeader(entry.getKey(), entry.getValue());
                }
            }
            AppLogger.debug(TAG, "-----request params = "
                    + (params != null ? URLEncodedUtils.format(params, "utf-8") : ""));
            HttpResponse httpResponse = client.execute(httpRequest);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (response != null) {
                response.statusCode = statusCode;
                response.reasonPhrase = httpResponse.getStatusLine().getReasonPhrase();
            }
            AppLogger.debug(TAG, "-----result code = " + statusCode);

            // The body is read for every status so it can be logged, but only a 200 returns it.
            // For example, a 500 with an error body gives null, while statusCode on the response
            // stays 500.
            ret = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
            AppLogger.debug(TAG, "-------response string = " + ret);
            if (statusCode == HttpStatus.SC_OK) {
                return ret;
            } else {
                return null;
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            ret = ErrorJson.errorTimeoutJson;
            if (response != null) {
                response.statusCode = HttpStatus.SC_REQUEST_TIMEOUT;
                response.reasonPhrase = "Request time out";
            }
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            ret = ErrorJson.errorTimeoutJson;
            if (response != null) {
                response.statusCode = HttpStatus.SC_REQUEST_TIMEOUT;
                response.reasonPhrase = "Request time out";
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            ret = ErrorJson.errorTimeoutJson;
            if (response != null) {
                response.statusCode = HttpStatus.SC_REQUEST_TIMEOUT;
                response.reasonPhrase = "Request time out";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return ret;
    }

    /**
     * The cast is unchecked. T must match type, or the caller gets a ClassCastException at its own
     * assignment.
     */
    public static <T> T parseJson(String obj, Type type) {
        Object t;
        try {
            String json;
            if (TextUtils.isEmpty(obj)) {
                json = ErrorJson.errorNotFoundJson;
            } else {
                json = obj;
            }
            // without a type the raw JSON string itself is returned
            t = json;
            if (type != null) {
                t = gson.fromJson(json, type);
            }
        } catch (Exception e) {
            AppLogger.error(TAG, e.toString());
            // The fallback parse uses the same type. With a DataObject type, this yields that
            // type's object built from the 405 body.
            t = gson.fromJson(ErrorJson.errorParseJson, type);
        }
        return (T) t;
    }

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }
}
