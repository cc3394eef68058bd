package com.prirarix.whistle.common.http;

import com.prirarix.whistle.common.http.HttpRequest.HttpMethod;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * One request and, once it has run, its reply. The url is a route such as "m=app&a=detail",
 * which is put after the main server address, or a whole address. data holds the reply parsed
 * into responseType, or the raw text when there is no type.
 */
public class HttpResponse2<T> {
    /**
     * Request id chosen by the caller, e.g. 100006 for the login.
     */
    public int code;
    public String url;
    public HashMap<String, String> params;
    public HttpCallback<T> callback;
    public Type responseType;
    public HttpMethod method;
    /** Sent to url as it is, without the common params. */
    public boolean direct;
    /** Passed to ServerUrls.appendBaseUrl to choose the server a route is put after. */
    public boolean useBaseUrl;
    /** GET replies are parsed into responseType only when set. */
    public boolean parseResult = true;
    public boolean useHttps;
    public boolean skipCertVerify;
    public Map<String, String> headers;
    /** The file an upload sends. */
    public String filePath;

    /**
     * Null until the request has run, and also when no reply could be read, which CommonListener
     * treats as failure.
     */
    public T data;
    /**
     * Reads 200 until set otherwise.
     */
    public int httpStatus = 200;
    public String errorMessage;
    public int statusCode;
    public String reasonPhrase;

    public HttpResponse2(int code, String url, HashMap<String, String> params, HttpCallback<T> callback,
                         Type responseType, HttpMethod method) {
        this(code, url, params, callback, responseType, method, false);
    }

    public HttpResponse2(int code, String url, HashMap<String, String> params, HttpCallback<T> callback,
                         Type responseType, HttpMethod method, boolean useBaseUrl) {
        this.code = code;
        this.url = url;
        this.params = params;
        this.callback = callback;
        this.responseType = responseType;
        this.method = method;
        this.useBaseUrl = useBaseUrl;
    }

    /**
     * An upload of filePath to url, see FileUploadTask.
     */
    public HttpResponse2(int code, String url, String filePath, HttpCallback<T> callback) {
        // responseType stays unset, so the reply is kept as raw text.
        this.code = code;
        this.url = url;
        this.filePath = filePath;
        this.callback = callback;
        // An empty map, so callers may add fields before dispatching.
        this.params = new HashMap<>();
        this.method = HttpMethod.POST;
    }
}
