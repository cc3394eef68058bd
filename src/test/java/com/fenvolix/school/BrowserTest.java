package com.fenvolix.school;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.prirarix.fileselector.util.FileSelectorConstants;
import com.prirarix.whistle.R;
import com.prirarix.whistle.module.browser.sdk.BrowserProxy;
import com.prirarix.whistle.module.browser.view.InnerBrowser;
import com.prirarix.whistle.module.mainpage.view.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app browser opened from an app tile, and the JS bridge the page drives through
 * __nativeWhistleProxy, answered through javascript:Whistle.__onCommand*Callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BrowserTest {
    private BackendServer backend;
    private InnerBrowser browser;

    @Before
    public void setUp() throws Exception {
        backend = Program.start();
    }

    /** Logs in, taps the 课程表 tile on the home tab (its page on the stand-in) and waits for the browser. */
    private InnerBrowser openTimetable() throws Exception {
        JsonObject app = backend.state().getAsJsonArray("apps").get(0).getAsJsonObject();
        app.addProperty("url", backend.url() + "/files/timetable.html");
        MainActivity main = Program.loginAs("示范中学", "20230001", "123456");
        final View home = main.findViewById(R.id.lv_main);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StartProgram.texts(home).contains("课程表");
            }
        });
        View tile = find(home, "课程表");
        while (!tile.isClickable()) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        browser = Program.next(InnerBrowser.class);
        return browser;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private ShadowWebView web() {
        return shadowOf((WebView) browser.findViewById(R.id.webview_player));
    }

    /**
     * Issues the command as the page does and returns the callback the page got:
     * {"callback": Success/Fail/Progress/Cancel, "result": the decoded result}.
     */
    private JSONObject command(String cmdId, String name, String params) throws Exception {
        ((BrowserProxy) web().getJavascriptInterface("__nativeWhistleProxy")).issueCommand(cmdId, name, params);
        return answer(cmdId);
    }

    private JSONObject answer(final String cmdId) throws Exception {
        final Pattern call = Pattern.compile("javascript:Whistle\\.__onCommand(\\w+)Callback\\('(.*)', '(.*)'\\);");
        final JSONObject[] got = new JSONObject[1];
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Matcher m = call.matcher(String.valueOf(web().getLastLoadedUrl()));
                if (m.matches() && unescape(m.group(2)).equals(cmdId)) {
                    got[0] = new JSONObject().put("callback", m.group(1))
                            .put("result", new JSONObject(unescape(m.group(3))));
                }
                return got[0] != null;
            }
        });
        return got[0];
    }

    private static String unescape(String js) {
        Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(js);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(out).toString();
    }

    @Test
    public void anAppTileOpensItsPageWithTheLoginInTheBrowser() throws Exception {
        openTimetable();
        String page = web().getLastLoadedUrl();
        assertTrue(page, page.startsWith(backend.url() + "/files/timetable.html?code=demo&"));
        assertTrue(page, page.contains("&verify=" + backend.user("20230001").get("verify").getAsString()));
        assertEquals("https://lightapp.campusapp.example", web().getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void localCommandsAnswerThePage() throws Exception {
        openTimetable();
        JSONObject version = command("1", "getVersion", "{}");
        assertEquals("Success", version.getString("callback"));
        assertEquals(browser.getPackageManager().getPackageInfo(browser.getPackageName(), 0).versionName,
                version.getJSONObject("result").getString("whistle_version"));
        assertEquals("getVersion:ok", version.getJSONObject("result").getString("errMsg"));

        assertTrue(command("2", "getNetworkType", "{}").getJSONObject("result").has("networkType"));

        JSONObject check = command("3", "checkJsApi", "{\"jsApiList\": [\"uploadFile\", \"makeCoffee\"]}")
                .getJSONObject("result");
        assertTrue(check.getBoolean("uploadFile"));
        assertTrue(!check.getBoolean("makeCoffee") && check.getJSONObject("checkResult").has("makeCoffee"));

        assertEquals("Success", command("4", "setTitleBar", "{\"bgColor\": \"#2DC1CD\", \"theme\": \"black\"}")
                .getString("callback"));
        View title = browser.findViewById(R.id.rlCommenTitle);
        assertEquals(Color.parseColor("#2DC1CD"), ((ColorDrawable) title.getBackground()).getColor());
    }

    @Test
    public void aChosenFileIsUploadedToTheServer() throws Exception {
        openTimetable();
        File file = new File(Environment.getExternalStorageDirectory(), "homework.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("第三周作业".getBytes(StandardCharsets.UTF_8));
        }
        ((BrowserProxy) web().getJavascriptInterface("__nativeWhistleProxy")).issueCommand("5", "chooseFile", "{}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent picker = shadowOf(browser).getNextStartedActivityForResult().intent;
        shadowOf(browser).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                FileSelectorConstants.EXTRA_RESULT_PATHS, new ArrayList<>(Arrays.asList(file.getPath()))));
        JSONObject chosen = answer("5").getJSONObject("result");
        assertEquals("homework.pdf", chosen.getString("fileName"));

        JSONObject uploaded = command("6", "uploadFile", "{\"localId\": " + JSONObject.quote(chosen.getString("localId")) + "}");
        assertEquals("Success", uploaded.getString("callback"));
        try (InputStream in = new URL(uploaded.getJSONObject("result").getString("fileUrl")).openStream()) {
            assertEquals("第三周作业", new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void unknownCommandsBadJsonAndBadParamsFailToThePage() throws Exception {
        openTimetable();
        JSONObject unknown = command("7", "makeCoffee", "{}");
        assertEquals("Fail", unknown.getString("callback"));
        assertTrue(unknown.getJSONObject("result").getString("errMsg").contains("makeCoffee"));
        assertEquals("Fail", command("8", "getVersion", "not json").getString("callback"));
        JSONObject badColor = command("9", "setTitleBar", "{\"bgColor\": \"teal-ish\"}");
        assertEquals("bgColor格式不正确", badColor.getJSONObject("result").getString("errMsg"));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
