/*
 * Builds three fixed JSON error bodies with errcode and errmsg keys, once, when the class loads.
 * HttpRequest substitutes them for timeouts (408), empty replies (404) and unparseable data (405),
 * so callers can parse every outcome with the same type.
 */
package com.prirarix.whistle.common.http;

import com.prirarix.baselib.util.JsonHelper;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

public final class ErrorJson {
    public static final String errorNotFoundJson = buildErrorJson(HttpStatus.SC_NOT_FOUND, R.string.network_Unavailable);
    public static final String errorTimeoutJson = buildErrorJson(HttpStatus.SC_REQUEST_TIMEOUT, R.string.service_unavailable_wording);
    public static final String errorParseJson = buildErrorJson(405, R.string.error_parse_data);

    private static String buildErrorJson(int errorCode, int info) {

        // This runs during static initialisation, so the application instance must exist before
        // ErrorJson is first touched.
        String message = WhistleApplication.getInstance2().getString(info);
        JSONObject errorJson = new JSONObject();
        JsonHelper.putObject(errorJson, "errcode", errorCode);
        JsonHelper.putObject(errorJson, "errmsg", message);
        return errorJson.toString();
    }
}
