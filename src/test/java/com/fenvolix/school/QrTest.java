/*
 * Robolectric tests that log into the app against the backend server Program starts, then drive
 * what happens after a QR code is read. A code enters the scanner either as a real image picked
 * through the Album provider or as a ZXing Result handed straight to ScanQrCodeDecoder. The card's
 * own code is read back from its bitmap with ZXing. Web app commands go in through BrowserProxy,
 * and their answers are read from the WebView's last loaded URL. Push tests start the Getui intent
 * service and check the ids that land on the backend's user record; two Application subclasses set
 * ROM properties before the app starts. Each test begins with Program.start and ends with
 * Program.stop.
 */
package com.fenvolix.school;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.igexin.sdk.PushManager;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.GetuiIntentService;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.db.StepRecord;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.module.album.view.SelectPhotoActivity;
import com.prirarix.whistle.module.browser.sdk.BrowserProxy;
import com.prirarix.whistle.module.browser.view.InnerBrowser;
import com.prirarix.whistle.module.contact.view.UserDetailInfoActivity;
import com.prirarix.whistle.module.mainpage.menu.MainPageItem;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.prirarix.whistle.module.mainpage.view.MainPageView;
import com.prirarix.whistle.module.my_card.MyCardActivity;
import com.prirarix.whistle.module.qrcode.decode.ScanQrCodeDecoder;
import com.prirarix.whistle.module.qrcode.view.DecodeResultActivity;
import com.prirarix.whistle.module.qrcode.view.QRCodeLoginActivity;
import com.prirarix.whistle.module.qrcode.view.QRDecodeActivity;
import com.prirarix.whistle.module.stepcount.AutoSaveAlarmHelper;
import com.prirarix.whistle.module.stepcount.StepCountService;
import com.prirarix.whistle.module.videorecord.view.RecordVideoActivity;
import com.prirarix.whistle.module.welcome.view.WelcomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * QR codes: scanning (an album photo, or the text the scanner decoded) and where a code leads —
 * a desktop login to confirm, a campus card, a school page or plain text —, the campus card's own
 * code, and the push client ids (Getui's, and Mi's or HMS's on those phones) reaching the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTest {
    /**
     * Its state() JSON is live data that the server answers from. Tests edit it before logging in
     * and read it afterwards to see what the app did.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Program.start();
    }

    @After
    public void tearDown() throws Exception {
        Program.stop();
    }

    /**
     * Scans the named array in the backend state and returns the first object whose field, read as
     * a string, equals the value, or null if none does. The object returned is the live one, so
     * later reads see the server's changes; that is why the tests poll its "state".
     */
    private JsonObject find(String array, String field, String value) {
        for (JsonElement element : backend.state().getAsJsonArray(array)) {
            if (value.equals(element.getAsJsonObject().get(field).getAsString())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * cloudConfig is filled only once the app has fetched its config (Program.push waits for it to
     * be non-null), so call this after loginAs.
     */
    private static String qrUrl() {
        return WhistleApplication.getInstance2().cloudConfig.getQRUrl();
    }

    /** 扫一扫 from the home page's "more" popup; the camera is refused, as on a device without one. */
    private static QRDecodeActivity scanner(MainActivity main) throws Exception {
        main.findViewById(R.id.main_title_right_panel).performClick();
        Field field = MainPageView.class.getDeclaredField("morePopup");
        field.setAccessible(true);
        // morePopup is private, so it is read by reflection from the first fragment in the main
        // screen's manager. The cast assumes that fragment is a MainPageView.
        PopupWindow more = (PopupWindow) field.get(main.getSupportFragmentManager().getFragments().get(0));
        more.getContentView().findViewById(R.id.ll_start_qrdecode).performClick();
        QRDecodeActivity scanner = Program.next(QRDecodeActivity.class);
        // The denial is handed to the screen directly with request code 1, with no permission
        // dialog shown. The scanner returned still takes decoded texts and album picks.
        scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        return scanner;
    }

    /** What the scanner hands on once it decoded a code with this text. */
    private static void scanned(QRDecodeActivity scanner, String text) {
        // Raw bytes and result points are null, so only the text and the QR_CODE format reach the
        // decoder.
        new ScanQrCodeDecoder(scanner).decode(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    /** Puts a photo of a QR code with the text in the album and picks it from 相册 on the scanner. */
    private static void scanFromAlbum(QRDecodeActivity scanner, String text) throws Exception {
        // Written to the external storage that Program.start mounted and gave read and write
        // access to.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/qr.png");
        photo.getParentFile().mkdirs();
        // A 400 by 400 module matrix: each set module becomes a black pixel (0x000000), and each
        // clear one a white pixel.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        ImageIO.write(image, "png", photo);
        // install clears the list, so this photo becomes the only one. The grid then holds the
        // single cell that the wait below expects.
        Album.install();
        Album.photos.add(photo.getAbsolutePath());

        scanner.rightView.performClick();
        SelectPhotoActivity album = Program.next(SelectPhotoActivity.class);
        final GridView grid = (GridView) album.findViewById(R.id.select_photo_gridview);
        Program.waitUntil(() -> grid.getAdapter().getCount() == 1);
        View cell = grid.getAdapter().getView(0, null, grid);
        // The first view with a click listener in a freshly built cell for position 0.
        Program.clickable(cell).performClick();
    }

    /**
     * The reverse of scanFromAlbum. The pixels are copied row by row with a stride equal to the
     * width, then decoded with the PURE_BARCODE hint, which expects nothing but an upright code in
     * the image. ZXing throws if no code is found.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void desktopLoginScannedFromAnAlbumPhotoIsConfirmed() throws Exception {
        QRDecodeActivity scanner = scanner(Program.loginAs("示范中学", "20230001", "123456"));
        scanFromAlbum(scanner, qrUrl() + "login?whistle_info=w8k2p4");
        QRCodeLoginActivity login = Program.next(QRCodeLoginActivity.class);
        // The backend's desktop login for code w8k2p4. The scan sets its state to "scanned" and
        // records the scanning user, 1001 here.
        final JsonObject web = find("web_logins", "qrcode", "w8k2p4");
        Program.waitUntil(() -> "scanned".equals(web.get("state").getAsString()));
        assertEquals("1001", web.get("user_id").getAsString());
        assertTrue(StartProgram.texts(login.findViewById(android.R.id.content)).contains("确认登录"));

        login.findViewById(R.id.btn_login_qrcode).performClick();
        // Confirming finishes both the login screen and the scanner behind it, and sets the
        // backend entry to "confirmed".
        Program.waitUntil(() -> login.isFinishing() && scanner.isFinishing());
        assertEquals("confirmed", web.get("state").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void aCancelledOrExpiredDesktopLoginAsksForARescan() throws Exception {
        QRDecodeActivity scanner = scanner(Program.loginAs("示范中学", "20230001", "123456"));
        scanned(scanner, qrUrl() + "login?whistle_info=w8k2p4");
        QRCodeLoginActivity login = Program.next(QRCodeLoginActivity.class);
        final JsonObject web = find("web_logins", "qrcode", "w8k2p4");
        Program.waitUntil(() -> "scanned".equals(web.get("state").getAsString()));
        // Cancelling sets the backend entry to "cancelled" and closes the login screen.
        login.findViewById(R.id.tv_qrcode_login_cancel).performClick();
        Program.waitUntil(login::isFinishing);
        assertEquals("cancelled", web.get("state").getAsString());

        // Rescanning the cancelled code, a second code and one missing from the state each open a
        // new login screen. Each shows the failure tips and turns the button into 重新扫描, and the
        // cancelled entry stays cancelled.
        for (String code : new String[]{"w8k2p4", "w3n7q1", "nosuch"}) {
            scanned(scanner, qrUrl() + "login?whistle_info=" + code);
            final QRCodeLoginActivity again = Program.next(QRCodeLoginActivity.class);
            Program.waitUntil(() -> again.findViewById(R.id.tv_qrcode_login_failed_tips).getVisibility() == View.VISIBLE);
            assertEquals("重新扫描", ((TextView) again.findViewById(R.id.btn_login_qrcode)).getText().toString());
        }
        assertEquals("cancelled", web.get("state").getAsString());
    }

    @Test
    public void theCampusCardsCodeOpensThatUsersCard() throws Exception {
        // Adds the schoolCard module to the first school's config in the state before login, so
        // that the mine tab lists 我的校园卡.
        backend.state().getAsJsonArray("schools").get(0).getAsJsonObject().getAsJsonObject("config")
                .getAsJsonObject("app_cfg").getAsJsonArray("module_array").add("schoolCard");
        MainActivity main = Program.loginAs("示范中学", "20230002", "123456");
        main.findViewById(R.id.tab_mine).performClick();
        ListView list = (ListView) main.findViewById(R.id.lv_mine);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("我的校园卡".equals(((MainPageItem) list.getAdapter().getItem(i)).title)) {
                // The item is clicked with a view built for that position. The list's item click
                // listener runs as it would for a touch.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        MyCardActivity card = Program.next(MyCardActivity.class);
        final ImageView code = (ImageView) card.findViewById(R.id.iv_my_card_qrcode);
        Program.waitUntil(() -> code.getDrawable() instanceof BitmapDrawable);
        String text = decode(((BitmapDrawable) code.getDrawable()).getBitmap());
        JsonArray links = backend.state().getAsJsonArray("qr_short_links");
        // Showing the card created exactly one short link on the backend. The code's text is qrUrl
        // followed by that link's short_url.
        assertEquals(1, links.size());
        assertEquals(qrUrl() + links.get(0).getAsJsonObject().get("short_url").getAsString(), text);

        scanned(scanner(main), text);
        UserDetailInfoActivity detail = Program.next(UserDetailInfoActivity.class);
        // Scanning the card's own text opens the detail screen, with the card's owner in the
        // "user" extra. That is 李明, the user logged in as 20230002.
        assertEquals("李明", ((UserBean) detail.getIntent().getSerializableExtra("user")).getName());
    }

    @Test
    public void cardLinksResolveOnlyWhileValidAndWithinTheSchool() throws Exception {
        JsonArray links = backend.state().getAsJsonArray("qr_short_links");
        JsonObject expired = new JsonObject();
        expired.addProperty("short_url", "old0000001");
        expired.addProperty("user_id", "1002");
        // expire_time is in seconds. Now minus one has already passed, and the other link's now
        // plus 60 holds for a minute.
        expired.addProperty("expire_time", System.currentTimeMillis() / 1000 - 1);
        links.add(expired);
        JsonObject otherSchool = new JsonObject();
        otherSchool.addProperty("short_url", "bs00000001");
        otherSchool.addProperty("user_id", "2001");
        otherSchool.addProperty("expire_time", System.currentTimeMillis() / 1000 + 60);
        links.add(otherSchool);
        QRDecodeActivity scanner = scanner(Program.loginAs("示范中学", "20230001", "123456"));

        scanned(scanner, qrUrl() + "old0000001");
        // An expired link shows only a toast; the test waits for its exact text.
        Program.waitUntil(() -> "二维码已过期，请刷新后重新扫描".equals(ShadowToast.getTextOfLatestToast()));

        scanned(scanner, qrUrl() + "bs00000001");
        // A link to a user the test expects to be outside 示范中学 brings up a dialog saying
        // cross-school scans are not supported.
        Program.waitUntil(() -> ShadowDialog.getLatestDialog() != null && StartProgram.texts(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("暂不支持跨校扫码"));
    }

    @Test
    public void otherTextsOpenTheSchoolsPageOrShowAsText() throws Exception {
        QRDecodeActivity scanner = scanner(Program.loginAs("示范中学", "20230001", "123456"));
        scanned(scanner, "https://lib.demo.example/book/42");
        // The browser is opened on a URL other than the scanned text. The test checks the url
        // extra of the InnerBrowser that starts.
        assertEquals("https://lib.demo.example/m/book",
                Program.next(InnerBrowser.class).getIntent().getStringExtra("url"));

        scanned(scanner, "https://elsewhere.example/x");
        // A text that leads nowhere else opens the result screen, which shows it as it was
        // scanned.
        DecodeResultActivity result = Program.next(DecodeResultActivity.class);
        assertTrue(StartProgram.texts(result.findViewById(android.R.id.content)).contains("https://elsewhere.example/x"));
    }

    /** The text of the last result the program handed the page, its \\uXXXX escapes undone. */
    private static String lastResult(InnerBrowser browser) throws Exception {
        Field field = InnerBrowser.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        String url = shadowOf((WebView) field.get(browser)).getLastLoadedUrl();
        Matcher escape = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(url == null ? "" : url);
        StringBuffer text = new StringBuffer();
        while (escape.find()) {
            // quoteReplacement stops a decoded $ or backslash from being read as a group
            // reference.
            escape.appendReplacement(text, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(escape.group(1), 16))));
        }
        return escape.appendTail(text).toString();
    }

    /** Logs 李明 in and opens the web app 课程表 from the home tab; returns the page's bridge. */
    private BrowserProxy openWebApp() throws Exception {
        // Points the first app in the state at this URL before login, so the browser opens on it.
        backend.state().getAsJsonArray("apps").get(0).getAsJsonObject().addProperty("url", "https://run.demo.example/");
        MainActivity main = Program.loginAs("示范中学", "20230002", "123456");

        View home = main.findViewById(R.id.lv_main);
        Program.waitUntil(() -> StartProgram.texts(home).contains("课程表"));
        View app = Program.find(home, "课程表");
        // The label itself may not take clicks, so the loop climbs to the first clickable
        // ancestor. It assumes one exists.
        while (!app.isClickable()) {
            app = (View) app.getParent();
        }
        app.performClick();
        Field field = InnerBrowser.class.getDeclaredField("browserProxy");
        field.setAccessible(true);
        return (BrowserProxy) field.get(Program.next(InnerBrowser.class));
    }

    @Test
    public void aWebAppRecordsAVideoWithTheCameraForAtMostItsTimeLimit() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        BrowserProxy page = openWebApp();
        InnerBrowser browser = page.getBrowser();
        // Command id "1" asks for a camera video of at most 5 seconds. Its answer is matched by
        // that id below.
        page.issueCommand("1", "chooseVideo", "{\"sourceType\":[\"camera\"],\"timeLimit\":5}");
        Program.waitUntil(() -> shadowOf(browser).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(browser).getNextStartedActivityForResult();
        // The browser starts the recorder for a result with request code 927.
        assertEquals(927, asked.requestCode);
        RecordVideoActivity recorder = Robolectric.buildActivity(RecordVideoActivity.class, asked.intent).setup().get();
        SurfaceView preview = (SurfaceView) recorder.findViewById(R.id.record_preview);
        // Robolectric's fake holder never creates a surface, so the test calls each registered
        // callback's surfaceCreated as the system would.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }

        recorder.findViewById(R.id.record_btn).performClick();
        // Idling six seconds of looper time passes the five second limit. Dropping every char but
        // digits and slashes turns a label such as "5s/5s" into "5/5".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // the time limit stopped the recording, and the button now sends it
        assertEquals("5/5", ((TextView) recorder.findViewById(R.id.record_time)).getText().toString().replaceAll("[^0-9/]", ""));
        recorder.findViewById(R.id.record_btn).performClick();
        assertTrue(recorder.isFinishing());
        // Hands the recorder's result back to the browser as Android would.
        shadowOf(browser).receiveResult(asked.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        // The answer comes as a JavaScript call loaded into the WebView, which lastResult reads
        // with its escapes undone.
        Program.waitUntil(() -> lastResult(browser).contains("__onCommandSuccessCallback('1'"));
        assertTrue(lastResult(browser), lastResult(browser).contains("chooseVideo:ok"));
    }

    @Test
    public void aWebAppStartsThePedometerAndReadsAWeekWithTheMissingDaysAtZero() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        // the service the program binds at its start on a device with the sensor
        StepCountService service = Robolectric.buildService(StepCountService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), StepCountService.class), service.onBind(new Intent()));
        long day = 24L * 60 * 60 * 1000;
        // Stores 800 steps three days before the current time. It shows up as the last entry of
        // the result below.
        new StepRecord(RuntimeEnvironment.getApplication()).save(800, AutoSaveAlarmHelper.getCurrentTime() - 3 * day);
        BrowserProxy page = openWebApp();
        InnerBrowser browser = page.getBrowser();

        page.issueCommand("1", "startPedometer", "{}");
        Program.waitUntil(() -> lastResult(browser).contains("__onCommandSuccessCallback('1'"));
        for (float steps : new float[]{1000, 1250}) {
            // Two step counter readings, 1000 and then 1250, reach the registered listeners. The
            // result's first entry, 251, is checked after these events.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), new float[]{steps}).build());
        }
        // the hourly save alarm goes off
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Fires the pending intent of the next scheduled alarm. The idle that follows runs
        // whatever that posts to the main looper.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        page.issueCommand("2", "getPedometerStatus", "{}");
        Program.waitUntil(() -> lastResult(browser).contains("__onCommandSuccessCallback('2'"));
        // The regex keeps only what sits between "'2', '" and the closing "');", which is the JSON
        // argument of the callback.
        JSONObject result = new JSONObject(lastResult(browser).replaceAll("^.*?'2', '(.*)'\\);$", "$1"));
        assertTrue(result.getBoolean("status"));
        // Entries run from the current day back to the stored one, with zero for days that have no
        // record.
        assertEquals("[251,0,0,800]", result.getJSONArray("steps").toString());
    }

    /** A Xiaomi phone: its ROM tells its MIUI version to the program that starts on it. */
    public static class XiaomiPhone extends BranchApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate, so the app sees a MIUI version from the moment it starts.
            ShadowSystemProperties.override("ro.miui.ui.version.name", "V125");
            super.onCreate();
        }
    }

    /** A Huawei phone: its ROM tells its EMUI version to the program that starts on it. */
    public static class HuaweiPhone extends BranchApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate, so the app sees an EMUI version from the moment it
            // starts.
            ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_10.1.0");
            super.onCreate();
        }
    }

    /** The Getui client id the push SDK hands the app's intent service, once it is on the user's record. */
    private String getuiClientIdReachesTheUsersRecord() throws Exception {
        PushManager.getInstance().registerPushIntentService(RuntimeEnvironment.getApplication(), GetuiIntentService.class);
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(GetuiIntentService.class.getName()));
        // handleIntent runs the service's work on the test thread, right away.
        Robolectric.buildIntentService(GetuiIntentService.class, started).create().handleIntent();

        final String clientId = started.getStringExtra("clientid");
        // The id reaches the backend through a request, so the test polls the user's record until
        // client_id matches.
        Program.waitUntil(() -> backend.user("20230001").has("client_id")
                && clientId.equals(backend.user("20230001").get("client_id").getAsString()));
        return clientId;
    }

    @Test
    @Config(application = XiaomiPhone.class)
    public void thePushClientIdAndTheMiRegistrationIdReachTheUsersRecord() throws Exception {
        Program.loginAs("示范中学", "20230001", "123456");
        // Mi push registered the app when it started; the Getui client id comes once its SDK connects
        getuiClientIdReachesTheUsersRecord();
        assertNotNull(WhistleApplication.getInstance2().pushToken);
        // pushToken is set when Mi push registers the app at start. The backend keeps it as
        // client_id_ex, beside the Getui id.
        assertEquals(WhistleApplication.getInstance2().pushToken, backend.user("20230001").get("client_id_ex").getAsString());
    }

    @Test
    @Config(application = HuaweiPhone.class)
    public void theHmsTokenOfEachStartJoinsTheClientIdAndHmsPushesReachTheReceiver() throws Exception {
        Program.loginAs("示范中学", "20230001", "123456");
        String clientId = getuiClientIdReachesTheUsersRecord();
        // the program starts again with the user logged in, and HMS hands the receiver this start's token
        Program.restart();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Program.next(MainActivity.class);
        WhistleApplication app = WhistleApplication.getInstance2();
        // Waits for the token of this start to replace client_id_ex, while client_id keeps the
        // Getui id.
        Program.waitUntil(() -> backend.user("20230001").has("client_id_ex")
                && app.pushToken.equals(backend.user("20230001").get("client_id_ex").getAsString()));
        assertEquals(clientId, backend.user("20230001").get("client_id").getAsString());

        // HMS hands a pushed pass-through message to the receiver
        String payload = "{\"msgType\":\"gift_notice\"}";
        // An explicit broadcast to the app's package, carrying the payload as UTF-8 bytes in
        // msg_data, just as the action HMS uses would.
        app.sendBroadcast(new Intent("com.huawei.android.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("msg_data", payload.getBytes(StandardCharsets.UTF_8)));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver is checked only through its log, whose message must end with the payload.
        assertTrue(ShadowLog.getLogsForTag("HuaweiPushReceiver").stream().anyMatch(log -> log.msg.endsWith(payload)));
    }

    @Test
    public void pushesAnnounceGiftsOrFetchNoticesWhichTheLauncherBadgeCounts() throws Exception {
        Program.loginAs("示范中学", "20230002", "123456");
        final List<String> heard = new ArrayList<>();
        BroadcastUtils.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, "com.prirarix.whistle.action_receive_new_gift");
        Program.push("{\"msgType\":\"gift_notice\"}");
        // The gift_notice push is rebroadcast locally as the new gift action.
        Program.waitUntil(() -> heard.contains("com.prirarix.whistle.action_receive_new_gift"));

        JsonArray ids = new JsonArray();
        ids.add("501");
        // Gives the user one pending message id, 501. The empty push that follows leads to a badge
        // count of 1.
        backend.user("20230002").getAsJsonObject("pending").add("msg_id", ids);
        Program.push("{}");
        // -1 marks that no badge broadcast has been seen yet. The loop keeps the count of the last
        // such broadcast.
        final int[] badge = {-1};
        Program.waitUntil(() -> {
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                    badge[0] = sent.getIntExtra("badge_count", 0);
                }
            }
            return badge[0] == 1;
        });
    }

    @Test
    public void aSchedulePushPostsTheAgendasReminder() throws Exception {
        Program.loginAs("示范中学", "20230001", "123456");
        // Start one hour from now, in seconds, with remind_time 600. The test waits for a
        // notification whose text is the agenda's title.
        long start = System.currentTimeMillis() / 1000 + 3600;
        Program.push("{\"msgType\":\"schedule\",\"payload\":{\"body\":{\"title\":\"教研组例会\",\"custom\":"
                + "{\"msg_id\":\"2\",\"remind_time\":600,\"start_time\":" + start + "}}}}");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Program.waitUntil(() -> {
            for (Notification posted : shadowOf(notifications).getAllNotifications()) {
                if ("教研组例会".equals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    return true;
                }
            }
            return false;
        });
    }
}
