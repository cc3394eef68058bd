// Stand-in for the chat SDK: written for this project, not the vendor's code.
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The stand-in's link to its IM server, which is the backend stand-in: a form POST of
 * "m=im&a=action" to the address in the system property im.server, answered with
 * {errcode, errmsg, data}.
 */
final class IMServer {
    /** The SDK's error code for a server that can't be reached. */
    static final int NETWORK_ERROR = 2;

    private IMServer() {
    }

    /**
     * @return the reply's data
     * @throws HyphenateException with the server's errcode and errmsg, or NETWORK_ERROR
     */
    static Object call(String action, Map<String, String> params) throws HyphenateException {
        String server = System.getProperty("im.server");
        if (server == null) {
            throw new HyphenateException(NETWORK_ERROR, "no IM server");
        }
        try {
            StringBuilder form = new StringBuilder("m=im&a=").append(action);
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.append('&').append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject reply = new JSONObject(body.toString("UTF-8"));
            if (reply.getInt("errcode") != 0) {
                throw new HyphenateException(reply.getInt("errcode"), reply.getString("errmsg"));
            }
            return reply.opt("data");
        } catch (IOException | JSONException e) {
            throw new HyphenateException(NETWORK_ERROR, e.toString());
        }
    }
}
