/*
 * Both public entry points take a client from HttpClientFactory, plain or HTTPS, and pass it to
 * one shared routine. That routine builds the multipart body, posts it and keeps the reply text
 * only when the status is 200. The plain entry also catches any exception from getting the client
 * and returns null.
 */
package com.prirarix.whistle.common.http;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

/**
 * Sends one chunk of a file as a multipart POST, with the params as text parts and the chunk as a
 * part named after the file. Returns the reply text, or null when the upload failed.
 */
public final class HttpHelper {

    public static String uploadBlob(String url, Map<String, String> params, String fileName, byte[] blob) {
        try {
            return upload(HttpClientFactory.getHttpClient(), url, params, fileName, blob);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String uploadBlobHttps(String url, Map<String, String> params, String fileName, byte[] blob) {
        return upload(HttpClientFactory.getHttpsClient(), url, params, fileName, blob);
    }

    /**
     * Each param value goes through String.valueOf, so a null value is sent as the text "null"
     * instead of failing. The chunk is wrapped in an in-memory stream, so the whole blob has to be
     * held in memory before the call.
     */
    private static String upload(HttpClient client, String url, Map<String, String> params, String fileName, byte[] blob) {
        try {
            org.apache.http.entity.mime.MultipartEntity entity = new org.apache.http.entity.mime.MultipartEntity();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                entity.addPart(entry.getKey(), new StringBody(String.valueOf(entry.getValue()), Charset.forName("UTF-8")));
            }
            entity.addPart(fileName, new InputStreamBody(new ByteArrayInputStream(blob), fileName));
            HttpPost request = new HttpPost(url);
            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            // The body is read before the status is checked, so the entity is consumed even when
            // null is returned. Any status other than 200, such as 201 or 500, yields null.
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
