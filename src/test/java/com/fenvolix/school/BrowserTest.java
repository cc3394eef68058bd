/*
 * Robolectric tests that drive the app end to end against a local backend. Each test logs in a
 * test user, taps the first app's tile so its page opens in InnerBrowser, then acts as that page:
 * it calls the "__nativeWhistleProxy" JavaScript interface and reads back the javascript: URL the
 * WebView loaded last. command and answer turn that URL into a {callback, result} object, pushed
 * does the same for calls the app makes without a request, and serverFile uploads bytes to get a
 * download URL. Pickers, permission answers, broadcasts, sensors, Wi-Fi, Bluetooth and location
 * are fed through Robolectric shadows. The main looper is idled so that posted work has run before
 * each assertion.
 */
package com.fenvolix.school;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.content.ComponentName;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import com.google.common.io.ByteStreams;
import com.google.zxing.Result;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.module.album.view.SelectPhotoActivity;
import com.prirarix.whistle.module.browser.view.LoginBindBrowser;
import com.prirarix.whistle.module.notice.view.AttachmentSelectActivity;
import com.prirarix.whistle.module.qrcode.decode.ScanQrCodeDecoder;
import com.prirarix.whistle.module.stepcount.StepCountService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prirarix.fileselector.util.FileSelectorConstants;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.utils.Constants;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.appcenter.view.AppCommentActivity;
import com.prirarix.whistle.module.browser.utils.DownloadService;
import com.prirarix.whistle.module.browser.view.FilePreviewActivity;
import com.prirarix.whistle.module.browser.view.OpenFileActivity;
import com.prirarix.whistle.module.browser.sdk.BrowserProxy;
import com.prirarix.whistle.module.browser.view.InnerBrowser;
import com.prirarix.whistle.module.chat.view.ChatActivity;
import com.prirarix.whistle.module.contact.view.ContactsActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.prirarix.whistle.module.qrcode.view.QRDecodeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app browser opened from an app tile, and the JS bridge the page drives through
 * __nativeWhistleProxy, answered through javascript:Whistle.__onCommand*Callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class BrowserTest {
    /**
     * Comes from Program.start. Tests edit its state() JSON, such as the app list, school config
     * or user record, before logging in.
     */
    private BackendServer backend;
    /**
     * Set by openTimetable, or by the bind test to its own activity. web() reads its WebView.
     */
    private InnerBrowser browser;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh backend, which tearDown stops again.
        backend = Program.start();
    }

    @After
    public void tearDown() throws Exception {
        Program.stop();
    }

    /** Logs in, taps the 课程表 tile on the home tab (its page on the stand-in) and waits for the browser. */
    private InnerBrowser openTimetable() throws Exception {
        return openTimetable(backend.url() + "/files/timetable.html");
    }

    private InnerBrowser openTimetable(String url) throws Exception {
        // The first app's URL is rewritten before logging in, so tapping its tile loads the given
        // page.
        JsonObject app = backend.state().getAsJsonArray("apps").get(0).getAsJsonObject();
        app.addProperty("url", url);
        MainActivity main = Program.loginAs("示范中学", "20230001", "123456");
        final View home = main.findViewById(R.id.lv_main);
        // The home list fills in after login, so the test polls until the tile's label appears
        // instead of looking for it at once.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StartProgram.texts(home).contains("课程表");
            }
        });
        View tile = Program.find(home, "课程表");
        // The found view holds the label. The loop climbs to the nearest clickable ancestor, which
        // is the tile that starts the browser.
        while (!tile.isClickable()) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        // The activity the tap started becomes browser, which web(), command and the menu tests
        // all use.
        browser = Program.next(InnerBrowser.class);
        return browser;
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
        // The command runs and its reply is awaited by the id it was issued with.
        return answer(cmdId);
    }

    private JSONObject answer(final String cmdId) throws Exception {
        // Group 1 is the callback kind, group 2 the escaped command id, and group 3 the escaped
        // result JSON. For example, "javascript:Whistle.__onCommandSuccessCallback('1', '{...}');"
        // gives callback "Success" for id "1".
        final Pattern call = Pattern.compile("javascript:Whistle\\.__onCommand(\\w+)Callback\\('(.*)', '(.*)'\\);");
        final JSONObject[] got = new JSONObject[1];
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Matcher m = call.matcher(String.valueOf(web().getLastLoadedUrl()));
                // Only the reply for this id is accepted, so a reply to an earlier command that is
                // still the last loaded URL is ignored. Because only the last loaded URL is
                // checked, the wait ends as soon as that URL is this id's reply.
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
            // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference by
            // appendReplacement.
            m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(out).toString();
    }

    @Test
    public void anAppTileOpensItsPageWithTheLoginInTheBrowser() throws Exception {
        openTimetable();
        String page = web().getLastLoadedUrl();
        // The tile's URL gets query parameters appended: first code=demo, then verify taken from
        // the logged-in user's backend record.
        assertTrue(page, page.startsWith(backend.url() + "/files/timetable.html?code=demo&"));
        assertTrue(page, page.contains("&verify=" + backend.user("20230001").get("verify").getAsString()));
        // The page is requested with a fixed Referer header, checked here through the headers of
        // the last load.
        assertEquals("https://lightapp.campusapp.example", web().getLastAdditionalHttpHeaders().get("Referer"));
    }

    @Test
    public void pagesOnTheCampusDomainGetTheSessionCookie() throws Exception {
        String page = "http://lightapp.campusapp.example:" + backend.url().replaceAll(".*:", "") + "/files/timetable.html";
        openTimetable(page);
        assertTrue(web().getLastLoadedUrl().startsWith(page));
        // Pages on the campus host get a "whistlekey" cookie holding the user's skey from the
        // backend record.
        assertTrue(CookieManager.getInstance().getCookie(page).contains(
                "whistlekey=" + backend.user("20230001").get("skey").getAsString()));
        String agent = ((WebView) browser.findViewById(R.id.webview_player)).getSettings().getUserAgentString();
        // The user agent ends with the app's marker and its version name in parentheses.
        assertTrue(agent, agent.endsWith(" fenvolix(" + WhistleUtils.getVersionName(browser) + ")"));
    }

    @Test
    public void localCommandsAnswerThePage() throws Exception {
        openTimetable();
        // getVersion answers with the installed versionName and the errMsg "getVersion:ok".
        JSONObject version = command("1", "getVersion", "{}");
        assertEquals("Success", version.getString("callback"));
        assertEquals(browser.getPackageManager().getPackageInfo(browser.getPackageName(), 0).versionName,
                version.getJSONObject("result").getString("whistle_version"));
        assertEquals("getVersion:ok", version.getJSONObject("result").getString("errMsg"));

        assertTrue(command("2", "getNetworkType", "{}").getJSONObject("result").has("networkType"));

        // checkJsApi maps each requested name to true or false. An unknown name such as makeCoffee
        // is false, and it is still listed under checkResult.
        JSONObject check = command("3", "checkJsApi", "{\"jsApiList\": [\"uploadFile\", \"makeCoffee\"]}")
                .getJSONObject("result");
        assertTrue(check.getBoolean("uploadFile"));
        assertTrue(!check.getBoolean("makeCoffee") && check.getJSONObject("checkResult").has("makeCoffee"));

        assertEquals("Success", command("4", "setTitleBar", "{\"bgColor\": \"#2DC1CD\", \"theme\": \"black\"}")
                .getString("callback"));
        View title = browser.findViewById(R.id.rlCommenTitle);
        // setTitleBar paints the title bar with the given hex color, checked through its
        // ColorDrawable.
        assertEquals(Color.parseColor("#2DC1CD"), ((ColorDrawable) title.getBackground()).getColor());
    }

    @Test
    public void aChosenFileIsUploadedToTheServer() throws Exception {
        openTimetable();
        // The file is placed on external storage so the picker result can point at it by path.
        File file = new File(Environment.getExternalStorageDirectory(), "homework.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("第三周作业".getBytes(StandardCharsets.UTF_8));
        }
        ((BrowserProxy) web().getJavascriptInterface("__nativeWhistleProxy")).issueCommand("5", "chooseFile", "{}");
        // The main looper is idled so the command's picker start is posted before the test reads
        // it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent picker = shadowOf(browser).getNextStartedActivityForResult().intent;
        // The picker result carries the chosen path in the file selector's path list, answering
        // the command with id "5".
        shadowOf(browser).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                FileSelectorConstants.EXTRA_RESULT_PATHS, new ArrayList<>(Arrays.asList(file.getPath()))));
        JSONObject chosen = answer("5").getJSONObject("result");
        assertEquals("homework.pdf", chosen.getString("fileName"));
        // the page shows the picked file through its wslocal:// id
        WebResourceResponse local = web().getWebViewClient().shouldInterceptRequest(
                (WebView) browser.findViewById(R.id.webview_player), chosen.getString("localId"));
        // The localId from chooseFile is served by the WebView client's request interception with
        // the file's own bytes.
        assertEquals("第三周作业", new String(ByteStreams.toByteArray(local.getData()), StandardCharsets.UTF_8));

        // The localId is quoted so it stays a valid JSON string inside the params.
        JSONObject uploaded = command("6", "uploadFile", "{\"localId\": " + JSONObject.quote(chosen.getString("localId")) + "}");
        assertEquals("Success", uploaded.getString("callback"));
        // uploadFile answers with a fileUrl that serves back the same bytes that were picked.
        try (InputStream in = new URL(uploaded.getJSONObject("result").getString("fileUrl")).openStream()) {
            assertEquals("第三周作业", new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void unknownCommandsBadJsonAndBadParamsFailToThePage() throws Exception {
        openTimetable();
        // An unknown command fails, and its errMsg names the command.
        JSONObject unknown = command("7", "makeCoffee", "{}");
        assertEquals("Fail", unknown.getString("callback"));
        assertTrue(unknown.getJSONObject("result").getString("errMsg").contains("makeCoffee"));
        // Params that are not JSON make even a known command fail.
        assertEquals("Fail", command("8", "getVersion", "not json").getString("callback"));
        JSONObject badColor = command("9", "setTitleBar", "{\"bgColor\": \"teal-ish\"}");
        // A bgColor that is not a hex color fails with the bridge's color-format message.
        assertEquals("bgColor格式不正确", badColor.getJSONObject("result").getString("errMsg"));
    }

    /** A teacher's file on the stand-in, as an upload put it there; returns its URL. */
    private String serverFile(String name, byte[] content) throws Exception {
        // Builds a multipart upload by hand with boundary "XyZ" and a single part named "file".
        // The backend's JSON reply gives file_url.
        HttpURLConnection upload = (HttpURLConnection) new URL(backend.url() + "/upload").openConnection();
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = upload.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = upload.getInputStream()) {
            return new JSONObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8)).getString("file_url");
        }
    }

    private void tap(View view) {
        // One second of scheduled work runs before the click, and everything the click posts runs
        // after it. Popups and dialogs are in place before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theMenuRefreshesOpensTheSystemBrowserAndComments() throws Exception {
        openTimetable();
        String page = web().getLastLoadedUrl();
        // The first child of the right title panel is the menu button, tapped before each entry
        // below.
        View more = ((ViewGroup) browser.findViewById(R.id.title_right_panel)).getChildAt(0);
        tap(more);
        // Each entry is looked up in the popup most recently shown, which is the menu just opened.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_refresh));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Refresh clears the WebView cache and reloads the same URL, so the last loaded URL is
        // unchanged.
        assertTrue(web().wasClearCacheCalled());
        assertEquals(page, web().getLastLoadedUrl());

        tap(more);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_default_browser));
        // "Open in browser" starts an ACTION_VIEW intent with the page's current URL.
        Intent system = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertEquals(page, system.getDataString());

        tap(more);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_comment));
        Intent comment = shadowOf(browser).getNextStartedActivity();
        assertEquals(AppCommentActivity.class.getName(), comment.getComponent().getClassName());
        // The comment screen gets the app's id, "a1" for the first app in the backend data.
        assertEquals("a1", comment.getStringExtra("app_id"));
    }

    @Test
    public void paymentAndSystemLinksLeaveThePageAndADisabledAppClosesIt() throws Exception {
        openTimetable();
        WebView view = (WebView) browser.findViewById(R.id.webview_player);
        String page = web().getLastLoadedUrl();
        // the payment stand-in takes the Alipay page and answers unpaid: no return page is loaded
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(view, "https://mclient.alipay.com/cashier?order=1"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(page, web().getLastLoadedUrl());
        // A tel: link is also taken from the WebView and handed to the system as an intent with
        // the same data.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(view, "tel:010-12345678"));
        Intent dial = shadowOf(browser).getNextStartedActivity();
        assertEquals("tel:010-12345678", dial.getDataString());
        // An ordinary page on the backend returns false, so the WebView keeps loading it itself.
        assertTrue(!web().getWebViewClient().shouldOverrideUrlLoading(view, backend.url() + "/files/next.html"));

        // The app-disable broadcast carries the app id. For this page's app "a1" it shows a dialog
        // whose OK button closes the browser.
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_receive_app_disable", "a1");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aPageDownloadIsConfirmedFollowedAndOpened() throws Exception {
        openTimetable();
        String url = serverFile("week4.txt", "第四周作业：阅读第三章".getBytes(StandardCharsets.UTF_8));
        // The filename comes from the Content-Disposition header, so the popup and the saved file
        // use "homework4.txt" and not the server's "week4.txt".
        web().getDownloadListener().onDownloadStart(url, "Mozilla", "attachment; filename=\"homework4.txt\"", "text/plain", 33);
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(StartProgram.texts(confirm.getContentView()).contains("homework4.txt"));
        // Confirming in the popup is what hands the request to the download manager.
        tap(confirm.getContentView().findViewById(R.id.btn_download_confirm));

        // the system's download manager has the request; the program follows it in its service
        final DownloadManager downloads = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
        final Intent[] follow = new Intent[1];
        // The service start may come after the confirm tap, so the test polls the started services
        // until one for DownloadService carries the download.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (started != null && started.getComponent().getClassName().equals(DownloadService.class.getName())) {
                    follow[0] = started;
                }
                return follow[0] != null;
            }
        });
        // The service intent carries the download manager's id, which links the request to the
        // notification posted later.
        long id = follow[0].getLongExtra("downloadId", -1);
        // The enqueued request keeps the page's URL and a destination named after the header's
        // filename.
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(url, shadowOf(request).getUri().toString());
        File target = new File(shadowOf(request).getDestination().getPath());
        assertEquals("homework4.txt", target.getName());

        // the system downloads it and the service's notification opens it
        target.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(target)) {
            out.write(ByteStreams.toByteArray(in));
        }
        // The request is marked successful before the service runs, so the service sees a finished
        // download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The service is started with the same intent it was sent. It is expected to stop itself
        // after posting a notification under the download id cast to int.
        DownloadService service = Robolectric.buildService(DownloadService.class, follow[0]).create().startCommand(0, 1).get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        NotificationManager notifications = (NotificationManager) browser.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(notifications).getNotification((int) id);
        // The notification's content intent opens OpenFileActivity, which shows the text. After it
        // opens, the notification is gone.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        OpenFileActivity reader = Robolectric.buildActivity(OpenFileActivity.class, open).setup().get();
        assertTrue(StartProgram.texts(reader.findViewById(R.id.root_view)).contains("第四周作业：阅读第三章\n"));
        assertEquals(null, shadowOf(notifications).getNotification((int) id));
    }

    @Test
    public void previewFileDownloadsTheDocumentAndShowsIt() throws Exception {
        openTimetable();
        String url = serverFile("notes.txt", "期中复习提纲".getBytes(StandardCharsets.UTF_8));
        ((BrowserProxy) web().getJavascriptInterface("__nativeWhistleProxy")).issueCommand("10", "previewFile",
                "{\"fileUrl\": " + JSONObject.quote(url) + "}");
        // previewFile opens FilePreviewActivity, which downloads the file in the background. The
        // test waits until the text shows; it ends with a newline in the view.
        final FilePreviewActivity preview = Program.next(FilePreviewActivity.class);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StartProgram.texts(preview.findViewById(R.id.root_view)).contains("期中复习提纲\n");
            }
        });
        // The preview keeps the file under the downloads path, using the name from the server URL.
        assertEquals("期中复习提纲", new String(java.nio.file.Files.readAllBytes(new File(
                WhistleUtils.getDownloadsPath(), "notes.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aPreviewClosedDuringItsDownloadStopsIt() throws Exception {
        openTimetable();
        String url = serverFile("draft.txt", "草稿".getBytes(StandardCharsets.UTF_8));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FilePreviewActivity.class).putExtra("fileServerPath", url);
        // The activity is destroyed right after create, while its download is still running.
        Robolectric.buildActivity(FilePreviewActivity.class, open).create().destroy();
        // the download would have started, saved and renamed the file by now
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertFalse(new File(WhistleUtils.getDownloadsPath(), "draft.txt").exists());
    }

    @Test
    public void mediaCommandsSaveAndPreviewImagesAndChooseVideoNeedsItsSource() throws Exception {
        openTimetable();
        // Starts with the PNG signature byte and letters. Only the bytes and the .png name matter,
        // since the same bytes must come back.
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String url = serverFile("class-photo.png", photo);
        JSONObject saved = command("11", "downloadImage", "{\"imageUrl\": " + JSONObject.quote(url) + "}");
        String localId = saved.getJSONObject("result").getString("localId");
        assertTrue(localId, localId.startsWith("wslocal://" + WhistleUtils.getDcimPath()) && localId.endsWith(".png"));
        assertTrue(Arrays.equals(photo, java.nio.file.Files.readAllBytes(new File(localId.substring(10)).toPath())));
        // the page sees the saved picture through its id, and no private file of the app
        WebView view = (WebView) browser.findViewById(R.id.webview_player);
        assertTrue(Arrays.equals(photo, ByteStreams.toByteArray(web().getWebViewClient().shouldInterceptRequest(view, localId).getData())));
        File own = new File(browser.getFilesDir(), "own.png");
        java.nio.file.Files.write(own.toPath(), photo);
        // A file in the app's private files folder is not served through a wslocal id, so the
        // interception returns null.
        assertNull(web().getWebViewClient().shouldInterceptRequest(view, "wslocal://" + own.getPath()));

        ((BrowserProxy) web().getJavascriptInterface("__nativeWhistleProxy")).issueCommand("12", "previewImage",
                "{\"current\": \"b.png\", \"urls\": [\"a.png\", \"b.png\"]}");
        // previewImage starts the viewer with the whole URL list. SHOW_ITEM is the index of
        // current in that list: "b.png" is 1.
        Intent preview = shadowOf(browser).getNextStartedActivity();
        assertEquals(Arrays.asList("a.png", "b.png"), preview.getStringArrayListExtra("imageList"));
        assertEquals(1, preview.getIntExtra("SHOW_ITEM", -1));

        // chooseVideo needs sourceType. Without it the command fails at once with the bridge's
        // missing-parameter message.
        JSONObject video = command("13", "chooseVideo", "{\"count\": 1}");
        assertEquals("Fail", video.getString("callback"));
        assertEquals("sourceType 参数不存在！", video.getJSONObject("result").getString("errMsg"));
        // with both sources a menu asks, and closing it without a choice cancels
        ((BrowserProxy) web().getJavascriptInterface("__nativeWhistleProxy")).issueCommand("15", "chooseVideo",
                "{\"sourceType\": [\"camera\", \"album\"]}");
        // Closing the source menu through its cancel area answers the command with "Cancel".
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.cancel_panel).performClick();
        assertEquals("Cancel", answer("15").getString("callback"));
    }

    @Test
    public void wifiCommandsScanAndTellTheHotspotAndARefusalFails() throws Exception {
        openTimetable();
        String[] wifi = {Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        ((BrowserProxy) web().getJavascriptInterface("__nativeWhistleProxy")).issueCommand("14", "getWifiScanList", "{}");
        // The test answers request code 1 with all four Wi-Fi and location permissions denied, and
        // the command fails with the bridge's no-Wi-Fi-permission message.
        browser.onRequestPermissionsResult(1, wifi, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("未获取到wifi权限", answer("14").getJSONObject("result").getString("errMsg"));

        // After the grant, the GPS provider is also switched on before scanning; the location
        // service is enabled for the second scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(wifi);
        LocationManager location = (LocationManager) browser.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WifiManager wifiManager = (WifiManager) browser.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ScanResult library = new ScanResult();
        library.SSID = "Library-5G";
        library.BSSID = "02:00:00:00:01:00";
        library.capabilities = "[WPA2-PSK-CCMP][ESS]";
        // The scan reply is only read when the scan-results broadcast arrives, so the list is set
        // first and the broadcast sent after the command.
        shadowOf(wifiManager).setScanResults(Arrays.asList(library));
        ((BrowserProxy) web().getJavascriptInterface("__nativeWhistleProxy")).issueCommand("15", "getWifiScanList", "{}");
        // the system reports the finished scan
        browser.getApplicationContext().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Each wifiList entry reports the network's ssid and bssid from the scan result.
        JSONObject found = answer("15").getJSONObject("result").getJSONArray("wifiList").getJSONObject(0);
        assertEquals("Library-5G", found.getString("ssid"));
        assertEquals("02:00:00:00:01:00", found.getString("bssid"));

        WifiConfiguration hotspot = new WifiConfiguration();
        hotspot.SSID = "班级热点";
        // getHotspotInfo reads the hotspot configuration set here and reports the ssid with status
        // false.
        wifiManager.setWifiApConfiguration(hotspot);
        JSONObject info = command("16", "getHotspotInfo", "{}").getJSONObject("result");
        assertEquals("班级热点", info.getString("ssid"));
        assertTrue(!info.getBoolean("status") && info.has(""));

        // With Wi-Fi off, closeWifiHotspot turns Wi-Fi back on and reports wifiStatus true.
        wifiManager.setWifiEnabled(false);
        assertTrue(command("17", "closeWifiHotspot", "{}").getJSONObject("result").getBoolean("wifiStatus"));
        assertTrue(wifiManager.isWifiEnabled());
    }

    @Test
    public void deviceCommandsGiveTheDeviceIdAndTheLocation() throws Exception {
        openTimetable();
        JSONObject device = command("18", "getDeviceId", "{}").getJSONObject("result");
        // Two calls give the same whistleId, so the id stays the same between requests.
        assertEquals(device.getString("whistleId"), command("19", "getDeviceId", "{}").getJSONObject("result").getString("whistleId"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) browser.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(120.17);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the permission granted and the GPS provider on, the simulated fix is what
        // getLocation reports. The latitude and longitude come back as the strings "30.25" and
        // "120.17".
        shadowOf(locations).simulateLocation(here);
        JSONObject located = command("20", "getLocation", "{}");
        assertEquals("Success", located.getString("callback"));
        assertEquals("30.25", located.getJSONObject("result").getString("latitude"));
        assertEquals("120.17", located.getJSONObject("result").getString("longitude"));
    }

    @Test
    public void screenCommandsHideTheTitleAndTurnTheScreen() throws Exception {
        openTimetable();
        // Full screen hides the title bar (GONE), and state false shows it again.
        assertEquals("Success", command("21", "requestFullScreen", "{\"state\": true}").getString("callback"));
        assertEquals(View.GONE, browser.findViewById(R.id.rlCommenTitle).getVisibility());
        command("22", "requestFullScreen", "{\"state\": false}");
        assertEquals(View.VISIBLE, browser.findViewById(R.id.rlCommenTitle).getVisibility());
        ((BrowserProxy) web().getJavascriptInterface("__nativeWhistleProxy")).issueCommand("23", "setOrientation", "{\"toOrientation\": 3}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, browser.getRequestedOrientation());
    }

    @Test
    public void shareCommandsHandTheLinkToAnInstalledApp() throws Exception {
        openTimetable();
        // With no share app installed, the timeline share fails with the bridge's not-installed
        // message.
        assertEquals("分享失败，没有安装微信", command("24", "onMenuShareTimeline",
                "{\"title\": \"运动会\", \"link\": \"https://demo.example/sports\"}").getJSONObject("result").getString("errMsg"));

        // Installing the target package lets onMenuShareQQ send its intent to that package.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        qq.applicationInfo = new ApplicationInfo();
        qq.applicationInfo.packageName = qq.packageName;
        shadowOf(browser.getPackageManager()).installPackage(qq);
        String icon = serverFile("sports.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        JSONObject shared = command("25", "onMenuShareQQ", "{\"title\": \"运动会\", \"desc\": \"下周五举行\", "
                + "\"link\": \"https://demo.example/sports\", \"imgUrl\": " + JSONObject.quote(icon) + "}");
        assertEquals("Success", shared.getString("callback"));
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", send.getPackage());
        // The shared text is desc, a newline, then link.
        assertEquals("下周五举行\nhttps://demo.example/sports", send.getStringExtra(Intent.EXTRA_TEXT));
        // without a picture the share goes out with the default icon
        assertEquals("Success", command("26", "onMenuShareQQ", "{\"title\": \"运动会\", \"link\": \"https://demo.example/sports\"}")
                .getString("callback"));
        assertEquals("运动会", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void scanAndNativePageCommandsOpenTheirScreens() throws Exception {
        openTimetable();
        ((BrowserProxy) web().getJavascriptInterface("__nativeWhistleProxy")).issueCommand("26", "scanQRCode", "{\"needResult\": 1}");
        // scanQRCode with needResult 1 starts QRDecodeActivity for a result. The test answers that
        // start with a raw result.
        Intent scan = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(QRDecodeActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(browser).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Constants.succeedKey, true)
                .putExtra(Constants.typeKey, Constants.rawKey).putExtra(Constants.resultKey, "图书馆 A区"));
        JSONObject scanned = answer("26").getJSONObject("result");
        assertEquals("raw", scanned.getString("type"));
        // resultStr comes back URL-encoded, so the space in the scanned text arrives as "+".
        assertEquals(java.net.URLEncoder.encode("图书馆 A区", "UTF-8"), scanned.getString("resultStr"));

        // startNativePage opens native screens by pageName; "contacts" starts ContactsActivity.
        assertEquals("Success", command("27", "startNativePage", "{\"pageName\": \"contacts\"}").getString("callback"));
        assertEquals(ContactsActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Success", command("28", "startNativePage",
                "{\"pageName\": \"chat\", \"data\": {\"student_number\": \"20230002\"}}").getString("callback"));
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // For "chat", the given student number is resolved to a uid, "1002_demo" for 20230002. An
        // unknown number fails with the bridge's no-such-user message.
        assertEquals("1002_demo", chat.getStringExtra("uid"));
        assertEquals("用户不存在", command("29", "startNativePage",
                "{\"pageName\": \"chat\", \"data\": {\"student_number\": \"20240001\"}}").getJSONObject("result").getString("errMsg"));
    }

    @Test
    public void aPageStillLoadingAfter90sShowsTheRetryPanel() throws Exception {
        openTimetable();
        WebView view = (WebView) browser.findViewById(R.id.webview_player);
        String page = web().getLastLoadedUrl();
        // the engine starts the page and reports some progress, then nothing more
        web().getWebViewClient().onPageStarted(view, page, null);
        web().getWebChromeClient().onProgressChanged(view, 40);
        // Progress from the chrome client goes straight to the progress bar.
        assertEquals(40, ((ProgressBar) browser.findViewById(R.id.progress_bar)).getProgress());
        // The retry panel is still hidden at 89 seconds and shows at 90 seconds after the page
        // started without finishing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
        assertEquals(View.GONE, browser.findViewById(R.id.failed_panel).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, browser.findViewById(R.id.failed_panel).getVisibility());

        // The retry button hides the panel and loads the same URL again.
        tap(browser.findViewById(R.id.failed_btn));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, browser.findViewById(R.id.failed_panel).getVisibility());
        assertEquals(page, web().getLastLoadedUrl());
    }

    @Test
    public void aLongPressedImageIsSavedAndItsQrCodeOffered() throws Exception {
        openTimetable();
        // A 200 by 200 QR code is drawn pixel by pixel from the BitMatrix, then saved as PNG and
        // uploaded, so the long-pressed image is a real, decodable code.
        BitMatrix code = new QRCodeWriter().encode("https://demo.example/signup", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap image = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = serverFile("signup.png", png.toByteArray());
        WebView view = (WebView) browser.findViewById(R.id.webview_player);
        // The hit test result makes the long press refer to that uploaded image URL.
        web().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        shadowOf(view).getOnLongClickListener().onLongClick(view);
        final View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The QR row in the popup only becomes visible after the image has been fetched and
        // decoded, so the test polls for it.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return popup.findViewById(R.id.ll_popup_image_qr_code).getVisibility() == View.VISIBLE;
            }
        });
        // Saving from the popup shows the saved-to-album toast.
        tap(popup.findViewById(R.id.btn_popup_save_img));
        assertEquals("图片已保存到系统相册", ShadowToast.getTextOfLatestToast());
    }

    /** Issues the command as the page does, without waiting for an answer. */
    private void issue(String cmdId, String name, String params) {
        ((BrowserProxy) web().getJavascriptInterface("__nativeWhistleProxy")).issueCommand(cmdId, name, params);
    }

    /** What the program pushes next to the page's Whistle.<function>(json). */
    private JSONObject pushed(final String function) throws Exception {
        // Group 1 is the escaped JSON argument. The URL loaded before waiting is noted, so a push
        // already on screen is not taken as the new one.
        final Pattern call = Pattern.compile("javascript:Whistle\\." + function + "\\('(.*)'\\);");
        final String before = web().getLastLoadedUrl();
        final JSONObject[] got = new JSONObject[1];
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Matcher m = call.matcher(String.valueOf(web().getLastLoadedUrl()));
                if (m.matches() && !m.group().equals(before)) {
                    got[0] = new JSONObject(unescape(m.group(1)));
                }
                return got[0] != null;
            }
        });
        return got[0];
    }

    @Test
    public void stoppingThePedometerSavesTheStepsSoFarAndCountsNoMore() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // A step counter sensor is added before the service is created. The service's binder is
        // then given to bindService, so the browser's pedometer commands reach this instance.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        StepCountService service = Robolectric.buildService(StepCountService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), StepCountService.class), service.onBind(new Intent()));
        openTimetable();
        assertEquals("Success", command("30", "startPedometer", "{}").getString("callback"));
        // The sensor reports cumulative readings of 1000 and then 1300 while counting runs.
        for (float steps : new float[]{1000, 1300}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), new float[]{steps}).build());
        }
        assertEquals("Success", command("31", "stopPedometer", "{}").getString("callback"));
        // steps walked after the stop are not counted, and the hourly save is off
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), new float[]{1800}).build());
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Stopping cancels the scheduled alarm, so no alarm is left.
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
        JSONObject status = command("32", "getPedometerStatus", "{}").getJSONObject("result");
        assertTrue(!status.getBoolean("status"));
        // With readings of 1000 and 1300 before the stop, status is false and the first steps
        // entry is 301.
        assertEquals(301, status.getJSONArray("steps").getInt(0));
    }

    @Test
    public void aBeaconSearchNeedsBluetoothPermissionTurnsItOnAndPushesTheBeaconsInRange() throws Exception {
        // The device reports BLE support, and the adapter starts switched off, so the search has
        // to ask to turn it on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        openTimetable();
        issue("41", "startSearchBeacons", "{}");
        String[] asked = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Denying all four Bluetooth and location permissions for request code 1 fails the first
        // search with the bridge's no-Bluetooth-permission message.
        browser.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("未获取到蓝牙权限", answer("41").getJSONObject("result").getString("errMsg"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) browser.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // After the grant, the search asks the system to enable Bluetooth through an activity
        // started for a result.
        issue("33", "startSearchBeacons", "{}");
        // the system asks to turn Bluetooth on and the user agrees; a classroom beacon is in range
        Intent ask = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(adapter).setEnabled(true);
        byte[] advert = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                (byte) 0xFD, (byte) 0xA5, 0x06, (byte) 0x93, (byte) 0xA4, (byte) 0xE2, 0x4F, (byte) 0xB1,
                (byte) 0xAF, (byte) 0xCF, (byte) 0xC6, (byte) 0xEB, 0x07, 0x64, 0x78, 0x25,
                0x27, 0x11, 0x00, 0x65, (byte) 0xC5};
        // The scan result is added before the enable request is answered, so the scan that starts
        // afterwards finds it.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new android.bluetooth.le.ScanResult(
                adapter.getRemoteDevice("C4:7C:8D:6A:01:02"), ScanRecord.parseFromBytes(advert), -59, 0));
        // Answering the enable request with OK lets the search start and answer "Success".
        shadowOf(browser).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals("Success", answer("33").getString("callback"));
        // Found beacons are pushed to __onSearchBeacons. The first one carries the fields parsed
        // from the scan record and the device's address.
        JSONObject beacon = pushed("__onSearchBeacons").getJSONArray("beacons").getJSONObject(0);
        assertEquals("fda50693-a4e2-4fb1-afcf-c6eb07647825", beacon.getString("uuid"));
        assertEquals(10001, beacon.getInt("major"));
        assertEquals(101, beacon.getInt("minor"));
        assertEquals("C4:7C:8D:6A:01:02", beacon.getString("bluetoothAddress"));
    }

    @Test
    public void theScanGunModeSaysItStartedAndPushesEachNewCode() throws Exception {
        openTimetable();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With camera permission granted, startScan opens QRDecodeActivity for a result and passes
        // the hint through.
        issue("34", "startScan", "{\"needResult\": 1, \"hint\": \"对准图书条码\"}");
        Intent scan = shadowOf(browser).getNextStartedActivityForResult().intent;
        org.robolectric.android.controller.ActivityController<QRDecodeActivity> opened =
                Robolectric.buildActivity(QRDecodeActivity.class, scan).setup();
        QRDecodeActivity scanner = opened.get();
        // The command answers "Success" once the scanner is set up, before any code has been read.
        assertEquals("Success", answer("34").getString("callback"));
        assertEquals("对准图书条码", ((TextView) scanner.findViewById(R.id.qrcode_image_hint)).getText().toString());

        // Each decoded code is pushed to __onScanCallback as type "raw", and the scanner stays
        // open for the next code.
        new ScanQrCodeDecoder(scanner).decode(new Result("9787111213826", null, null, BarcodeFormat.EAN_13));
        JSONObject code = pushed("__onScanCallback");
        assertEquals("raw", code.getString("type"));
        assertEquals("9787111213826", code.getString("resultStr"));
        assertTrue(!scanner.isFinishing());
        new ScanQrCodeDecoder(scanner).decode(new Result("9787020002207", null, null, BarcodeFormat.EAN_13));
        assertEquals("9787020002207", pushed("__onScanCallback").getString("resultStr"));

        // closing the scanner ends the command: the page is told, and later scans are not its own
        opened.pause().stop().destroy();
        assertEquals("Cancel", answer("34").getString("callback"));
        // needResult 2 fails.
        assertEquals("Fail", command("35", "startScan", "{\"needResult\": 2}").getString("callback"));
        String last = web().getLastLoadedUrl();
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_scan_gun_scan_succeed_resolve_by_web", "9787544253994");
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_open_scan_has_result", 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Broadcasts that would carry codes to the page load nothing new after the scan has ended.
        assertEquals(last, web().getLastLoadedUrl());
    }

    /** The device's Wi-Fi service handing out a local-only hotspot, as Android 8 and later do. */
    @Implements(WifiManager.class)
    public static class LocalHotspotWifi extends ShadowWifiManager {
        /**
         * The shadowed WifiManager is needed to create its inner LocalOnlyHotspotReservation
         * class.
         */
        @RealObject
        private WifiManager wifi;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
            SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid("AndroidShare_4821")
                    .setPassphrase("k7w2q9x4", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
            callback.onStarted(wifi.new LocalOnlyHotspotReservation(config));
        }
    }

    @Test
    @Config(shadows = LocalHotspotWifi.class)
    public void openWifiHotspotNeedsWifiPermissionAndGivesTheHotspot() throws Exception {
        openTimetable();
        String[] wifi = {Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // The first attempt is answered with all permissions denied and fails.
        issue("36", "openWifiHotspot", "{\"ssid\": \"班级热点\", \"password\": \"12345678\", \"type\": \"wpa2-psk\"}");
        browser.onRequestPermissionsResult(1, wifi, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Fail", answer("36").getString("callback"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(wifi);
        // After the grant, the reply carries the hotspot's ssid and passphrase, and type is echoed
        // from the request.
        JSONObject hotspot = command("37", "openWifiHotspot", "{\"ssid\": \"班级热点\", \"password\": \"12345678\", \"type\": \"wpa2-psk\"}");
        assertEquals("Success", hotspot.getString("callback"));
        assertEquals("AndroidShare_4821", hotspot.getJSONObject("result").getString("ssid"));
        assertEquals("k7w2q9x4", hotspot.getJSONObject("result").getString(""));
        assertEquals("wpa2-psk", hotspot.getJSONObject("result").getString("type"));
    }

    @Test
    public void connectWifiJoinsTheListedNetworkThatIsInRangeWithItsType() throws Exception {
        openTimetable();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        final WifiManager wifiManager = (WifiManager) browser.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ScanResult library = new ScanResult();
        library.SSID = "Library-5G";
        library.BSSID = "02:00:00:00:01:00";
        library.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifiManager).setScanResults(Arrays.asList(library));
        // The network is scanned as WPA2-PSK, so asking for it as wpa-eap fails with the bridge's
        // type-mismatch message once scan results arrive.
        issue("38", "connectWifi", "{\"wifis\": [{\"ssid\": \"Library-5G\", \"type\": \"wpa-eap\"}]}");
        browser.getApplicationContext().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals("wifi指定类型错误", answer("38").getJSONObject("result").getString("errMsg"));

        // Dorm-Guest is not in range, so the listed network that is in range, Library-5G, is
        // joined with its own type and password.
        issue("39", "connectWifi", "{\"wifis\": [{\"ssid\": \"Dorm-Guest\", \"type\": \"open\"}, "
                + "{\"ssid\": \"Library-5G\", \"type\": \"wpa2-psk\", \"extraInfo\": {\"password\": \"reading123\"}}]}");
        browser.getApplicationContext().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Joining happens after the scan broadcast is handled, so the test waits for a network to
        // be enabled.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(wifiManager).getLastEnabledNetwork() != null;
            }
        });
        int id = shadowOf(wifiManager).getLastEnabledNetwork().first;
        // The password is stored wrapped in double quotes, as WifiConfiguration expects for a PSK
        // passphrase.
        assertEquals("\"reading123\"", shadowOf(wifiManager).getWifiConfiguration(id).preSharedKey);
        // the device associates with the network
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("Library-5G");
        shadowOf(joined).setNetworkId(id);
        shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(joined);
        // The command answers only once the supplicant reports COMPLETED on the joined network,
        // and the reply names its ssid.
        browser.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        JSONObject connected = answer("39");
        assertEquals("Success", connected.getString("callback"));
        assertEquals("Library-5G", connected.getJSONObject("result").getJSONObject("wifiInfo").getString("ssid"));
    }

    @Test
    public void chooseImageHandsThePageTheCompressedAndOriginalPicture() throws Exception {
        openTimetable();
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/sports-day.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Album.install();
        // The photo is put into Album's list before the command, and then the newest is picked in
        // the SelectPhotoActivity that the command opened.
        Album.photos.add(photo.getAbsolutePath());
        issue("40", "chooseImage", "{\"count\": 3, \"sourceType\": [\"album\"]}");
        Album.pickNewest(Program.next(SelectPhotoActivity.class));
        JSONObject chosen = answer("40").getJSONObject("result");
        String original = chosen.getJSONArray("uncompressIds").getString(0);
        String compressed = chosen.getJSONArray("localIds").getString(0);
        WebView view = (WebView) browser.findViewById(R.id.webview_player);
        // uncompressIds serve the original file's bytes unchanged.
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(photo.toPath()),
                ByteStreams.toByteArray(web().getWebViewClient().shouldInterceptRequest(view, original).getData())));
        byte[] jpeg = ByteStreams.toByteArray(web().getWebViewClient().shouldInterceptRequest(view, compressed).getData());
        // localIds serve a compressed copy, which starts with the JPEG marker bytes 0xFF 0xD8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void leavingTheAlbumOfASinglePictureCancelsTheChoice() throws Exception {
        openTimetable();
        Album.install();
        issue("41", "chooseImage", "{\"count\": 1, \"sourceType\": [\"album\"]}");
        // Pressing back in the picker for a single picture answers the command with "Cancel".
        Program.next(SelectPhotoActivity.class).onBackPressed();
        assertEquals("Cancel", answer("41").getString("callback"));
    }

    @Test
    public void aFileInputTakesTheFilePickedOrNothingWhenDismissed() throws Exception {
        openTimetable();
        File file = new File(Environment.getExternalStorageDirectory(), "report.docx");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("实验报告".getBytes(StandardCharsets.UTF_8));
        }
        // The file input allows multiple files and accepts only .doc and .docx. The other params
        // are left empty because the chooser does not need them.
        WebChromeClient.FileChooserParams docs = new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN_MULTIPLE;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{".doc,.docx"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
        final ArrayList<Uri[]> given = new ArrayList<>();
        ValueCallback<Uri[]> input = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                given.add(value);
            }
        };
        WebView view = (WebView) browser.findViewById(R.id.webview_player);
        // Returning true means the browser took the input, and it shows a menu instead of the
        // system chooser.
        assertTrue(web().getWebChromeClient().onShowFileChooser(view, input, docs));
        tap(Program.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "选择文件上传"));
        Intent picker = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(AttachmentSelectActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(browser).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                FileSelectorConstants.EXTRA_RESULT_PATHS, new ArrayList<>(Arrays.asList(file.getPath()))));
        assertEquals(1, given.size());
        assertEquals(Uri.parse("file://" + file.getPath()), given.get(0)[0]);

        // the page's input is answered with no file when the menu is dismissed
        web().getWebChromeClient().onShowFileChooser(view, input, docs);
        // Dismissing the menu still calls the callback, with null, so the page's input is
        // released; given therefore grows to two.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.cancel_panel));
        assertEquals(2, given.size());
        assertEquals(null, given.get(1));
    }

    @Test
    public void anIpRejectionForThisAppIsShownAndClosesTheBrowser() throws Exception {
        openTimetable();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        Bundle other = new Bundle();
        other.putString("appId", "a2");
        other.putString("notice", "no");
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_show_ip_reject_alert", other);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A rejection for another app id, here "a2", shows no new dialog.
        assertEquals(shown, ShadowDialog.getLatestDialog());

        Bundle reject = new Bundle();
        reject.putString("appId", "a1");
        // The notice is sent URL-encoded and shown decoded. OK closes the browser.
        reject.putString("notice", java.net.URLEncoder.encode("请连接校园网后使用课程表", "UTF-8"));
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_show_ip_reject_alert", reject);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请连接校园网后使用课程表", ((TextView) dialog.findViewById(R.id.msg)).getText().toString());
        tap(dialog.findViewById(R.id.ok));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void theForcedBindPageBindsThePhoneAndTheBackKeyStaysOnIt() throws Exception {
        JsonObject config = backend.state().getAsJsonArray("schools").get(0).getAsJsonObject()
                .getAsJsonObject("config").getAsJsonObject("app_cfg");
        // login_bind 2 with a bind_phone_url makes the bind page open. The URL gets domain,
        // student_number and phone appended.
        config.addProperty("login_bind", 2);
        config.addProperty("bind_phone_url", backend.url() + "/files/bind.html?");
        backend.user("20230001").addProperty("celphone", "13900002222");
        MainActivity main = Program.loginAs("示范中学", "20230001", "123456");
        WhistleUtils.openBindPhonePage(main, true);
        LoginBindBrowser bind = Program.next(LoginBindBrowser.class);
        browser = bind;
        String page = web().getLastLoadedUrl();
        assertTrue(page, page.startsWith(backend.url() + "/files/bind.html?domain=demo&student_number=20230001&phone=13900002222"));
        // the school lets the user close it; the back key does not leave the first page
        assertEquals(View.VISIBLE, ((ViewGroup) bind.findViewById(R.id.title_right_panel)).getChildAt(0).getVisibility());
        // Back on the first page of the bind browser does not close it.
        bind.onBackPressed();
        assertTrue(!bind.isFinishing());

        Object bridge = web().getJavascriptInterface("WhistleBrowser");
        // The bridge's close method is called through reflection, with the bound phone as JSON.
        java.lang.reflect.Method close = bridge.getClass().getMethod("close", String.class);
        close.setAccessible(true);
        close.invoke(bridge, "{\"bind_phone\": \"13800001111\"}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The new phone becomes the user's celphone, the previous one moves to celphone_two, and
        // the bind page finishes.
        assertEquals("13800001111", WhistleApplication.getInstance2().getCurrentUser().getCelphone());
        assertEquals("13900002222", WhistleApplication.getInstance2().getCurrentUser().getCelphone_two());
        assertTrue(bind.isFinishing());
    }
}
