/*
 * Resolves server addresses from the application's cloud configuration on every call.
 * appendBaseUrl turns a relative query such as "m=app&a=x" into a full URL by prefixing the main
 * server address with the right separator. Absolute URLs pass through unchanged.
 */
package com.prirarix.whistle.common.http;

import com.prirarix.whistle.common.app.WhistleApplication;

public final class ServerUrls {
    /**
     * Holds the last value read by getUploadUrl. It is refreshed on every call, so configuration
     * changes take effect immediately.
     */
    private static String uploadUrl = "";
    private static String downloadUrl = "";

    public static String appendBaseUrl(String url, boolean auxiliary) {
        // Any value starting with "http", including https, is returned unchanged.
        if (!url.startsWith("http")) {
            String baseUrl;
            // Both branches read the same main-server setting.
            if (!auxiliary) {
                baseUrl = "" + getMainServerUrl();
            } else {
                baseUrl = "" + getMainServerUrlAlt();
            }
            // Adds "&" if the base has "?" and ends with neither "?" nor "&". Example:
            // "h/x?a=1&b=2" plus "m=app" gives "h/x?a=1&b=2&m=app". A base with no "?" gets one.
            if (baseUrl.contains("?")) {
                if (!baseUrl.endsWith("?")) {
                    //判断是否已有&
                    boolean haveMore = baseUrl.lastIndexOf("&") != (baseUrl.length() - 1);
                    if (haveMore) {
                        baseUrl += "&";
                    }
                }
            } else {
                baseUrl += "?";
            }
            url = url != null ? baseUrl + url : baseUrl;
        }

        return url;
    }

    private static synchronized String getMainServerUrl() {
        return WhistleApplication.getInstance2().cloudConfig.getUrl_main_server();
    }

    private static synchronized String getMainServerUrlAlt() {
        return WhistleApplication.getInstance2().cloudConfig.getUrl_main_server();
    }

    public static synchronized String getUploadUrl() {
        uploadUrl = WhistleApplication.getInstance2().cloudConfig.getUrl_upload();
        return uploadUrl;
    }

    public static synchronized String getDownloadUrl() {
        downloadUrl = WhistleApplication.getInstance2().cloudConfig.getUrl_download();
        return downloadUrl;
    }

    public static String getUploadUrlHx() {
        return WhistleApplication.getInstance2().cloudConfig.getUploadurl_hx();
    }

    public static String getUploadVideoUrl() {
        return WhistleApplication.getInstance2().cloudConfig.getUploadvideourl();
    }
}
