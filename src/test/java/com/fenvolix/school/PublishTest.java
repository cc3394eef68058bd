/*
 * Robolectric tests that drive the notice-publishing screens end to end against a local backend
 * server, which is started fresh before each test and stopped after it. The server's JSON state is
 * seeded directly (custom groups, authority flags) and read back to check what the app stored or
 * queued for each receiver. Helpers do the common steps: log in, open the publish screen and wait
 * for Send, deliver a receiver pick, type the title and body, send, and read the NoticeBean handed
 * to the after-send screen. Child screens that the app starts for a result are not run by
 * Robolectric; each test builds them from the intent the parent started, works them, then passes
 * their result code and intent back with receiveResult, and this order has to be kept. Several
 * small recursive searches walk the view tree depth-first to find one kind of view.
 */
package com.fenvolix.school;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.fenvolix.school.activity.NoticeReceiptActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.baselib.widget.timeselector.CalendarTimePickerView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.utils.Constants;
import com.prirarix.whistle.common.widget.CountEditText;
import com.prirarix.whistle.module.contact.view.CustomOrgListActivity;
import com.prirarix.whistle.module.contact.view.NoticeGroupDetailActivity;
import com.prirarix.whistle.module.contact.view.SelectUserActivity;
import com.prirarix.whistle.module.input.ContentInputActivity;
import com.prirarix.whistle.module.album.view.SelectPhotoActivity;
import com.prirarix.whistle.module.login.view.LoginActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.prirarix.whistle.module.notice.view.AttachmentSelectActivity;
import com.prirarix.whistle.module.notice.view.MyNoticeFragment;
import com.prirarix.whistle.module.notice.view.NoticePublishActivity;
import com.prirarix.whistle.module.notice.view.NoticeSendSucceededActivity;
import com.prirarix.whistle.module.notice.view.SMSEditActivity;
import com.prirarix.whistle.module.notice.view.SelectedUserActivity;
import com.prirarix.whistle.module.welcome.view.WelcomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Publishing notices: compose and send, receivers, receipt and SMS options, the draft, and what
 * follows the send.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
    /**
     * Server handle returned by Program.start() and replaced in every test; its state() and user()
     * JSON are changed in place to set up data and are read to check what the app sent.
     */
    private BackendServer backend;

    /**
     * A new backend for each test keeps groups, notices and pending lists from one test out of the
     * next.
     */
    @Before
    public void setUp() throws Exception {
        backend = Program.start();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs @After even when the test fails, so the server is stopped after every test.
        Program.stop();
    }

    /** Logs the user in from the launcher as StartTest does, up to the main screen. */
    private MainActivity login(String user) throws Exception {
        // The password is the same for every caller and only the user id varies; "20230001" is the
        // sender in every test here.
        return Program.loginAs("示范中学", user, "123456");
    }

    /** The home page's "more" popup, then its publish entry; waits until Send is offered. */
    private NoticePublishActivity openPublish(MainActivity main) throws Exception {
        // The title's right panel opens a popup window, not an activity, so the publish entry is
        // looked up through the application shadow's most recent popup.
        main.findViewById(R.id.main_title_right_panel).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_send_notice).performClick();
        // The started activity is handed to ready(), so callers get a screen whose Send button
        // already shows.
        return ready(Program.next(NoticePublishActivity.class));
    }

    /** Waits until the publish screen, its authority read, offers Send. */
    private static NoticePublishActivity ready(final NoticePublishActivity publish) throws Exception {
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-null result from Program.shown for the text "发送" anywhere in the decor
                // view is taken to mean Send is on screen.
                return Program.shown(publish.getWindow().getDecorView(), "发送") != null;
            }
        });
        return publish;
    }

    /** A custom group of 张老师's in the stand-in, with these users. */
    private void customGroup(String name, String... users) {
        // The id is always "1" and the owner always "1001", so two calls in one test give two
        // groups with the same id; the empty org array means members come only from the user ids.
        JsonObject group = new JsonObject();
        group.addProperty("group_id", "1");
        group.addProperty("group_name", name);
        group.addProperty("owner", "1001");
        group.add("org", new JsonArray());
        JsonArray ids = new JsonArray();
        for (String user : users) {
            ids.add(user);
        }
        group.add("user", ids);
        // Added straight to the backend's custom_groups array without going through the app, so
        // the group exists before the app first asks for its groups.
        backend.state().getAsJsonArray("custom_groups").add(group);
    }

    /** The notice tab, opened from the main screen's tab bar. */
    private static View noticeTab(MainActivity main) {
        // The click attaches the notice fragment; the fragment manager is then searched for the
        // first MyNoticeFragment, and an AssertionError is thrown if none is found.
        main.findViewById(R.id.tab_notice).performClick();
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof MyNoticeFragment) {
                return tab.getView();
            }
        }
        throw new AssertionError("no notice tab");
    }

    /** The tappable part of a shown loading view's empty state under the view, or null. */
    private static View emptyState(View root) {
        // A view that is not VISIBLE cuts off its whole subtree, so an empty state inside a hidden
        // container is never returned.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The first visible WhistleLoadingView returns whatever Program.clickable finds in it; if
        // that is null, the caller's loop goes on to later siblings.
        if (root instanceof WhistleLoadingView) {
            return Program.clickable(root);
        }
        // The instanceof check sits in the loop condition, so a leaf view skips the loop and
        // returns null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = emptyState(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The title's publish button and the empty received list must both open the publish screen;
     * the first screen is finished so the tab shows again, and the empty state is waited for
     * because it appears only after the list loads.
     */
    @Test
    public void theNoticeTabOffersPublishingInItsTitleAndItsEmptyReceivedList() throws Exception {
        final View tab = noticeTab(login("20230001"));
        Program.shown(tab.findViewById(R.id.ll_title_container), "发通知").performClick();
        ready(Program.next(NoticePublishActivity.class)).finish();
        // emptyState is called again after the wait because the lambda only tests it and keeps no
        // result.
        Program.waitUntil(() -> emptyState(tab) != null);
        emptyState(tab).performClick();
        ready(Program.next(NoticePublishActivity.class));
    }

    /** The notice tab's group button, then the named group of the list. */
    private static NoticeGroupDetailActivity groupDetail(MainActivity main, final String name) throws Exception {
        ((ViewGroup) noticeTab(main).findViewById(R.id.ll_title_container).findViewById(R.id.title_left_panel))
                .getChildAt(0).performClick();
        // Rows may carry their own click listener or may be plain children of an AdapterView,
        // which sends clicks through its item listener; both cases are handled below.
        CustomOrgListActivity groups = Program.next(CustomOrgListActivity.class);
        final View list = groups.findViewById(android.R.id.content);
        // The group list fills asynchronously, so the row text is waited for before it is looked
        // up.
        Program.waitUntil(() -> Program.shown(list, name) != null);
        View row = Program.shown(list, name);
        // Climbs from the matched text view until it reaches a view with a click listener or a
        // direct child of an AdapterView, whichever comes first.
        while (!row.hasOnClickListeners() && !(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            android.widget.AdapterView<?> rows = (android.widget.AdapterView<?>) row.getParent();
            // indexOfChild counts only rows on screen, so adding the first visible position gives
            // the adapter position; for example, the third shown row with the list scrolled to
            // position 4 is item 6. The id passed is 0.
            rows.performItemClick(row, rows.indexOfChild(row) + rows.getFirstVisiblePosition(), 0);
        }
        return Program.next(NoticeGroupDetailActivity.class);
    }

    /** The receiver picker, where the user ticks the named person and goes back. */
    private static void pickReceiver(NoticePublishActivity publish, String userId, String name) {
        // The add button starts the picker for a result; the intent is taken from the shadow, and
        // the picker activity itself is never created.
        publish.findViewById(R.id.add_btn).performClick();
        Intent picker = shadowOf(publish).getNextStartedActivityForResult().intent;
        assertEquals(SelectUserActivity.class.getName(), picker.getComponent().getClassName());
        // The publish screen is expected to open the picker in mode 4 of JUMP_TO_SELECT_USER; 0 is
        // the fallback if the extra is missing.
        assertEquals(4, picker.getIntExtra("JUMP_TO_SELECT_USER", 0));
        OrgUserBean person = new OrgUserBean();
        person.setUser_id(userId);
        person.setName(name);
        person.setSelected(true);
        // -1 is Activity.RESULT_OK, and the reply goes straight to the publish screen as the
        // answer to the picker's request.
        shadowOf(publish).receiveResult(picker, -1, new Intent());
    }

    /**
     * Each call overwrites both fields, so passing "" empties a field; the send-rule test relies
     * on this.
     */
    private static void type(NoticePublishActivity publish, String title, String body) {
        ((EditText) publish.findViewById(R.id.notice_title)).setText(title);
        ((EditText) publish.findViewById(R.id.notice_content_detail)).setText(body);
    }

    /** Sends, and returns the after-send screen. */
    private static NoticeSendSucceededActivity send(NoticePublishActivity publish) throws Exception {
        // Clicking Send is enough: the next activity must be the after-send screen, and the
        // publish screen must already be finishing by then.
        Program.shown(publish.getWindow().getDecorView(), "发送").performClick();
        NoticeSendSucceededActivity done = Program.next(NoticeSendSucceededActivity.class);
        assertTrue(publish.isFinishing());
        return done;
    }

    /** The notice as the stand-in stored and answered it, handed to the after-send screen. */
    private static NoticeBean sent(NoticePublishActivity publish) throws Exception {
        // The after-send screen's intent carries the notice under "notice"; the cast fails with
        // ClassCastException if anything else is stored there.
        return (NoticeBean) send(publish).getIntent().getSerializableExtra("notice");
    }

    /** A file the user keeps on the phone's storage. */
    private static File onPhone(String path, byte[] content) throws Exception {
        // The path is resolved under Robolectric's external storage directory; mkdirs creates
        // nested folders such as Documents/, and Files.write replaces any existing file.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** The time picker's wheels inside the view. */
    private static CalendarTimePickerView wheels(View view) {
        // Depth-first search that returns the first CalendarTimePickerView in the tree, or null if
        // there is none.
        if (view instanceof CalendarTimePickerView) {
            return (CalendarTimePickerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CalendarTimePickerView found = wheels(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks the album's one picture through the publish screen's picture button. */
    private static void attachPicture(NoticePublishActivity publish, File photo) throws Exception {
        // Album.install() runs before the photo's absolute path is added to Album.photos; the
        // picture screen opened by the button is then passed to Album.pickNewest.
        Album.install();
        Album.photos.add(photo.getAbsolutePath());
        publish.findViewById(R.id.tool_btn_select_images).performClick();
        Album.pickNewest(Program.next(SelectPhotoActivity.class));
    }

    /** The file selector as the publish screen opens it, once its scan counted the documents. */
    private static AttachmentSelectActivity fileSelector(NoticePublishActivity publish, Intent[] opened) throws Exception {
        // The selector is built by hand from the intent the publish screen started, and that
        // intent is handed back through opened[0] because receiveResult needs the same request
        // intent.
        publish.findViewById(R.id.tool_btn_select_files).performClick();
        opened[0] = shadowOf(publish).getNextStartedActivityForResult().intent;
        final AttachmentSelectActivity picker = Robolectric.buildActivity(AttachmentSelectActivity.class, opened[0]).setup().get();
        // The wait ends only when loading is hidden and the PDF count is not "0", so a scan that
        // finds no PDF never satisfies it; both callers put at least one PDF on storage first.
        Program.waitUntil(() -> picker.findViewById(R.id.loading_view).getVisibility() != View.VISIBLE
                && !"0".equals(((TextView) picker.findViewById(R.id.pdf_count)).getText().toString()));
        return picker;
    }

    /** Taps the row of the shown file list whose name is given, scrolled to where it is. */
    private static void tapFile(final AttachmentSelectActivity picker, final String name) throws Exception {
        // A one-element array lets the lambda record the index, since lambdas can only capture
        // effectively final locals; there is no break, so the last matching row wins.
        final int[] at = {-1};
        try {
            Program.waitUntil(() -> {
                ListView list = (ListView) picker.findViewById(R.id.lv);
                // The list is checked for null because the selector may not have inflated it yet;
                // each row's texts come from a new view built by getView(i, null, list).
                for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                    if (StartProgram.texts(list.getAdapter().getView(i, null, list)).contains(name)) {
                        at[0] = i;
                    }
                }
                return at[0] >= 0;
            });
        } catch (AssertionError e) {
            // If waitUntil gives up with an AssertionError, the error is rethrown with every text
            // on the selector's screen, to show what was listed instead.
            throw new AssertionError("no " + name + " in " + StartProgram.texts(picker.getWindow().getDecorView()));
        }
        ListView list = (ListView) picker.findViewById(R.id.lv);
        // The tap goes to a row view newly built by the adapter, not to one on screen, so it
        // reaches only listeners that getView sets on layout_body.
        list.getAdapter().getView(at[0], null, list).findViewById(R.id.layout_body).performClick();
    }

    /** 张老师 leaves, 李明 logs in on this phone and opens his notice tab, where a push fetches what waits. */
    private static View receivedListOfLiMing() throws Exception {
        // switchUser(null) clears the current user before Program.restart(), so the welcome screen
        // leads to a login instead of straight to the main screen.
        WhistleApplication.getInstance2().switchUser(null);
        Program.restart();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Program.typeLogin(Program.next(LoginActivity.class), "20230002", "123456");
        MainActivity main = Program.next(MainActivity.class);
        main.findViewById(R.id.tab_notice).performClick();
        // An empty JSON push is sent only after the notice tab is open, so the list that gets
        // returned is the one the fetch fills.
        Program.push("{}");
        return main.findViewById(R.id.notice_list_history);
    }

    /**
     * Composes a notice with one PNG and one PDF, sends it, downloads the stored file link and
     * compares its bytes with the original, checks that the image path points at the backend's
     * file area, and finally looks for the notice in the receiver's received list.
     */
    @Test
    public void aNoticeWithAPictureAndADocumentReachesItsReceiver() throws Exception {
        // A blank 64x48 RGB image written as PNG into the camera folder, so the album picker has a
        // real picture to decode.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/park.png");
        photo.getParentFile().mkdirs();
        ImageIO.write(image, "png", photo);
        // The bytes start with a PDF header and go into Documents, where the selector's scan
        // counts them as a PDF.
        byte[] plan = "%PDF-1.4 春游路线".getBytes(StandardCharsets.UTF_8);
        onPhone("Documents/路线.pdf", plan);

        NoticePublishActivity publish = openPublish(login("20230001"));
        pickReceiver(publish, "1002", "李明");
        type(publish, "春游通知", "路线见附件");
        attachPicture(publish, photo);
        // One child in notice_images means the album pick reached the publish screen.
        assertEquals(1, ((ViewGroup) publish.findViewById(R.id.notice_images)).getChildCount());
        Intent[] opened = new Intent[1];
        AttachmentSelectActivity picker = fileSelector(publish, opened);
        picker.findViewById(R.id.select_pdf).performClick();
        tapFile(picker, "路线.pdf");
        picker.findViewById(R.id.confirm_btn).performClick();
        // The selector's own result code and intent are passed back as the reply to the intent it
        // was opened with.
        shadowOf(publish).receiveResult(opened[0], shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(1, ((ViewGroup) publish.findViewById(R.id.notice_files)).getChildCount());

        NoticeBean notice = sent(publish);
        // msg_content is stored URL-encoded, so it is decoded before it is parsed as JSON; "file"
        // and "img_path" are arrays inside it.
        JsonObject content = JsonParser.parseString(URLDecoder.decode(stored(notice).get("msg_content").getAsString(), "UTF-8"))
                .getAsJsonObject();
        String fileUrl = content.getAsJsonArray("file").get(0).getAsJsonObject().get("path").getAsString();
        // The name is whatever follows the last slash; only that part is URL-encoded before the
        // URL is opened, because it holds non-ASCII characters; for example "/files/路线.pdf" ends
        // in an encoded name.
        String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
        try (InputStream in = new URL(fileUrl.replace(fileName, URLEncoder.encode(fileName, "UTF-8"))).openStream()) {
            assertArrayEquals(plan, ByteStreams.toByteArray(in));
        }
        // The uploaded picture must have been rewritten to a URL under the backend's /files/ path.
        assertTrue(content.getAsJsonArray("img_path").get(0).getAsString().startsWith(backend.url() + "/files/"));

        View list = receivedListOfLiMing();
        // The received list fills asynchronously after the push, so the test waits for the title
        // to show up in its texts.
        Program.waitUntil(() -> StartProgram.texts(list).contains(notice.getTitle()));
    }

    /** The stand-in's own record of the sent notice. */
    private JsonObject stored(NoticeBean notice) {
        // Linear search of the backend's notices by msg_id; an AssertionError is thrown if the app
        // never stored it.
        for (JsonElement element : backend.state().getAsJsonArray("notices")) {
            if (element.getAsJsonObject().get("msg_id").getAsString().equals(notice.getMsg_id())) {
                return element.getAsJsonObject();
            }
        }
        throw new AssertionError("not stored: " + notice.getMsg_id());
    }

    /**
     * A group made directly in the backend, opened from the notice tab's group list, must start a
     * publish screen already addressed to the group, and the sent notice must be queued for the
     * group's member.
     */
    @Test
    public void aNoticeFromACustomGroupReachesItsMembers() throws Exception {
        customGroup("班主任组", "1002");
        NoticeGroupDetailActivity detail = groupDetail(login("20230001"), "班主任组");
        detail.findViewById(R.id.act_notice_group_detail_btn_notice).performClick();
        NoticePublishActivity publish = ready(Program.next(NoticePublishActivity.class));
        // With a whole group as receiver, the count label shows the group's name instead of a
        // person's name.
        assertEquals("班主任组", ((TextView) publish.findViewById(R.id.receiver_count)).getText().toString());
        type(publish, "教研会", "周三下午教研");
        NoticeBean notice = sent(publish);

        JsonObject pending = backend.user("20230002").getAsJsonObject("pending");
        // The new msg_id must be among the receiver's pending ids; other ids may also be there.
        assertTrue(pending.getAsJsonArray("msg_id").contains(new JsonPrimitive(notice.getMsg_id())));
    }

    /**
     * Renaming opens a text-input screen for a result; a name of only spaces is refused with a
     * toast and the screen stays open, while a real name updates both the detail screen and the
     * backend.
     */
    @Test
    public void aGroupIsRenamedThroughTheTextInputButNotToNothing() throws Exception {
        customGroup("语文组", "1002");
        final NoticeGroupDetailActivity detail = groupDetail(login("20230001"), "语文组");
        detail.findViewById(R.id.ll_chat_group_name).performClick();
        Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
        // The detail screen passes its own request code 1014 as an extra; 0 is the fallback if the
        // extra is missing.
        assertEquals(1014, open.getIntExtra("requestCode", 0));
        final ContentInputActivity input = Robolectric.buildActivity(ContentInputActivity.class, open).setup().get();
        EditText name = (EditText) input.findViewById(R.id.inputEt);
        // The input is prefilled with the current group name.
        assertEquals("语文组", name.getText().toString());

        // Two spaces count as empty, so the check trims or ignores whitespace.
        name.setText("  ");
        Program.shown(input.getWindow().getDecorView(), "完成").performClick();
        assertEquals(input.getString(R.string.group_name_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(input.isFinishing());

        name.setText("语文教研组");
        Program.shown(input.getWindow().getDecorView(), "完成").performClick();
        // Finishing may be delayed until the rename request returns, so the test waits for it
        // rather than asserting at once.
        Program.waitUntil(input::isFinishing);
        shadowOf(detail).receiveResult(open, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        assertEquals("语文教研组", ((TextView) detail.findViewById(R.id.tv_chat_group_name)).getText().toString());
        // the app sends the name URL-encoded
        assertEquals("语文教研组", URLDecoder.decode(backend.state().getAsJsonArray("custom_groups").get(0).getAsJsonObject()
                .get("group_name").getAsString(), "UTF-8"));
    }

    /**
     * The SMS editor starts from text containing the title; the edited text and the third remind
     * option must reach the publish screen's time label and then the sent notice's sms_content.
     */
    @Test
    public void theSmsEditorsTextAndTimeGoOutWithTheNotice() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        pickReceiver(publish, "1002", "李明");
        type(publish, "放假通知", "周一放假");
        ((CheckBox) publish.findViewById(R.id.cb_edit_sms)).setChecked(true);
        publish.findViewById(R.id.btn_edit_sms).performClick();
        Intent open = shadowOf(publish).getNextStartedActivityForResult().intent;
        SMSEditActivity sms = Robolectric.buildActivity(SMSEditActivity.class, open).setup().get();
        EditText text = (EditText) sms.findViewById(R.id.edit_sms_content);
        // The prefilled SMS text is printed in the failure message to help diagnose.
        assertTrue(text.getText().toString(), text.getText().toString().contains("放假通知"));
        text.setText("明天放假，详见通知");
        // the keyboard's action button reports no key event
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Picks the remind option at index 2 by its shown text.
        Program.shown(sms.getWindow().getDecorView(), Constants.remindTimeOptions[2]).performClick();
        sms.onBackPressed();
        shadowOf(publish).receiveResult(open, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
        // The publish screen shows the chosen option followed by "发送".
        assertEquals(Constants.remindTimeOptions[2] + "发送", ((TextView) publish.findViewById(R.id.tv_sms_time)).getText().toString());

        // sms_content is URL-encoded JSON, decoded here with org.json.
        JSONObject sent = new JSONObject(URLDecoder.decode(sent(publish).getSms_content(), "UTF-8"));
        assertEquals("明天放假，详见通知", sent.getString("content"));
        assertEquals(0, sent.getInt("time_type"));
        // The test expects option index 2 to produce a time_type of 0 and a send_time of 7200
        // seconds.
        assertEquals(2 * 3600, sent.getInt("send_time"));
    }

    @Test
    public void aSchoolSmsTemplateFixesTheText() throws Exception {
        // The flags are set in the backend before login, so the app sees them when it reads the
        // sender's authority.
        backend.user("20230001").getAsJsonObject("authority").addProperty("sms_template_flag", 1);
        backend.user("20230001").getAsJsonObject("authority").addProperty("sms_template_text",
                "【示范中学】请查收通知：${placeholder_notice_title}");
        NoticePublishActivity publish = openPublish(login("20230001"));
        type(publish, "期末考试安排", "见正文");
        publish.findViewById(R.id.btn_edit_sms).performClick();
        Intent open = shadowOf(publish).getNextStartedActivityForResult().intent;
        SMSEditActivity sms = Robolectric.buildActivity(SMSEditActivity.class, open).setup().get();
        EditText text = (EditText) sms.findViewById(R.id.edit_sms_content);
        // The template's placeholder is replaced by the notice title, and the field is locked so
        // the text cannot be edited.
        assertEquals("【示范中学】请查收通知：期末考试安排", text.getText().toString());
        assertFalse(text.isEnabled());
    }

    /**
     * After sending, the receivers are saved as a custom group through a name dialog that must
     * survive the activity being recreated; an empty name is refused with a toast, and a real name
     * stores a group holding exactly the picked user.
     */
    @Test
    public void theReceiversAreSavedAsAGroupAfterSending() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        pickReceiver(publish, "1002", "李明");
        type(publish, "社团活动", "周四社团");
        // A second after-send screen is built from the intent of the one that send() returned, so
        // that this controller can recreate it.
        ActivityController<NoticeSendSucceededActivity> screen = Robolectric.buildActivity(
                NoticeSendSucceededActivity.class, send(publish).getIntent()).setup();
        screen.get().findViewById(R.id.btn_save_receiver).performClick();
        // Idling the main looper runs posted work, so the name dialog is showing before the
        // recreation.
        shadowOf(Looper.getMainLooper()).idle();
        // the screen turns while the dialog asks, and Android makes both again
        NoticeSendSucceededActivity done = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation the latest dialog is the one the new activity shows.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming while the name is still empty must show the input-name toast and leave the
        // dialog open for the second try.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(done.getString(R.string.input_group_name), ShadowToast.getTextOfLatestToast());
        editText(dialog.getWindow().getDecorView()).setText("社团名单");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes only after the save call returns, so the test waits before reading the
        // backend.
        Program.waitUntil(() -> !dialog.isShowing());
        JsonObject group = backend.state().getAsJsonArray("custom_groups").get(0).getAsJsonObject();
        assertEquals("社团名单", group.get("group_name").getAsString());
        // The group holds exactly one user id, "1002", serialized as a JSON array.
        assertEquals("[\"1002\"]", group.getAsJsonArray("user").toString());
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null if there is none.
     */
    private static EditText editText(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Fills the receipt option editor up to its limit, replaces the options from a template,
     * saves, then reopens the editor and deletes the receipt; the sent notice must then carry no
     * receipt.
     */
    @Test
    public void theReceiptEditorTakesATemplateAndItsDeleteClearsTheReceipt() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        publish.findViewById(R.id.tool_btn_set_mark_receipt).performClick();
        Intent open = shadowOf(publish).getNextStartedActivityForResult().intent;
        NoticeReceiptActivity receipt = Robolectric.buildActivity(NoticeReceiptActivity.class, open).setup().get();
        // ten options in all hide the add button; the template's fewer bring it back
        View add = receipt.findViewById(R.id.btn_add_new_receipt);
        // Eight adds; after each one the main looper is moved forward a second so that posted or
        // delayed work runs before the next click.
        for (int i = 0; i < 8; i++) {
            add.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(View.GONE, add.getVisibility());
        receipt.findViewById(R.id.btn_add_receipt_mould).performClick();
        View templates = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Picks the "A/B/C/D" template in the dialog and confirms; afterwards cet2 holds "B" and
        // the container has two child views.
        Program.shown(templates, "A/B/C/D").performClick();
        templates.findViewById(R.id.confirm).performClick();
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals("B", ((CountEditText) receipt.findViewById(R.id.cet2)).editText.getText().toString());
        assertEquals(2, ((ViewGroup) receipt.findViewById(R.id.edit_text_container)).getChildCount());
        Program.shown(receipt.getWindow().getDecorView(), "保存").performClick();
        shadowOf(publish).receiveResult(open, shadowOf(receipt).getResultCode(), shadowOf(receipt).getResultIntent());
        // The receipt button's selected state is how the publish screen shows that a receipt is
        // set.
        assertTrue(publish.findViewById(R.id.tool_btn_set_mark_receipt).isSelected());

        // opened again it shows the options, and its delete drops the receipt
        publish.findViewById(R.id.tool_btn_set_mark_receipt).performClick();
        open = shadowOf(publish).getNextStartedActivityForResult().intent;
        receipt = Robolectric.buildActivity(NoticeReceiptActivity.class, open).setup().get();
        // The reopened editor must show the saved options again, so they travel in the intent it
        // is opened with.
        assertEquals(2, ((ViewGroup) receipt.findViewById(R.id.edit_text_container)).getChildCount());
        receipt.findViewById(R.id.btn_delete).performClick();
        // Delete opens a popup whose del entry confirms it; the editor's result then clears the
        // receipt on the publish screen.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.del).performClick();
        shadowOf(publish).receiveResult(open, shadowOf(receipt).getResultCode(), shadowOf(receipt).getResultIntent());
        assertFalse(publish.findViewById(R.id.tool_btn_set_mark_receipt).isSelected());
        pickReceiver(publish, "1002", "李明");
        type(publish, "通知", "正文");
        // is_receipt 0 means the notice went out without a receipt.
        assertEquals(0, sent(publish).getIs_receipt());
    }

    /**
     * Six small documents and one oversized PDF are placed in Documents; the category counts, the
     * 50 MB size refusal, the five-file limit and the count label are checked, and the five
     * accepted files must reach the publish screen.
     */
    @Test
    public void theFileSelectorBrowsesFoldersAndKeepsItsLimits() throws Exception {
        // Each file's content is just its own name, so all six stay far below the size limit.
        for (String name : new String[]{"a.doc", "b.docx", "c.xls", "d.ppt", "e.pdf", "f.zip"}) {
            onPhone("Documents/" + name, name.getBytes(StandardCharsets.UTF_8));
        }
        try (RandomAccessFile big = new RandomAccessFile(onPhone("Documents/g.pdf", new byte[0]), "rw")) {
            // setLength makes g.pdf 51 MiB (53,477,376 bytes) without writing any data, which is
            // over the 50 MB limit the toast names.
            big.setLength(51L * 1024 * 1024);
        }
        NoticePublishActivity publish = openPublish(login("20230001"));
        Intent[] opened = new Intent[1];
        AttachmentSelectActivity picker = fileSelector(publish, opened);
        // Word counts a.doc and b.docx, PDF counts e.pdf and g.pdf, and zip counts f.zip; the .xls
        // and .ppt files are not in these three counts.
        assertEquals("2", ((TextView) picker.findViewById(R.id.word_count)).getText().toString());
        assertEquals("2", ((TextView) picker.findViewById(R.id.pdf_count)).getText().toString());
        assertEquals("1", ((TextView) picker.findViewById(R.id.zip_count)).getText().toString());

        // Switches to folder browsing, where Documents is entered before its files are tapped.
        picker.findViewById(R.id.select_direct).performClick();
        tapFile(picker, "Documents");
        tapFile(picker, "g.pdf");
        assertEquals(picker.getString(R.string.attachment_limit_M, 50), ShadowToast.getTextOfLatestToast());
        // The first five taps are accepted, and the sixth, f.zip, must bring up the five-file
        // toast instead.
        for (String name : new String[]{"a.doc", "b.docx", "c.xls", "d.ppt", "e.pdf", "f.zip"}) {
            tapFile(picker, name);
        }
        assertEquals(picker.getString(R.string.attachment_counts_limit_5), ShadowToast.getTextOfLatestToast());
        // The count label stays at five after the refused sixth tap.
        assertEquals("5个文档", ((TextView) picker.findViewById(R.id.tv_doc_count)).getText().toString());
        picker.findViewById(R.id.confirm_btn).performClick();
        shadowOf(publish).receiveResult(opened[0], shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(5, ((ViewGroup) publish.findViewById(R.id.notice_files)).getChildCount());
    }

    /**
     * A scheduled time one hour after the picker's preset must be stored by the backend as
     * send_time, in seconds.
     */
    @Test
    public void aScheduledNoticeGoesOutAtItsTime() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        pickReceiver(publish, "1002", "李明");
        type(publish, "定时通知", "明早八点");
        publish.findViewById(R.id.tool_btn_set_advance).performClick();
        // The advance button opens a popup, and its scheduled-send entry opens the time picker
        // dialog.
        Program.shown(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "定时发送").performClick();
        AlertDialog timePicker = (AlertDialog) ShadowDialog.getLatestDialog();
        // the wheels turned an hour on
        wheels(timePicker.getWindow().getDecorView()).selectedCalendar.add(java.util.Calendar.HOUR_OF_DAY, 1);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(publish.findViewById(R.id.tool_btn_set_advance).isSelected());
        // sendTimeText is parsed in the default time zone to the minute, and dividing by 1000
        // turns milliseconds into the seconds the backend stores.
        long at = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(publish.sendTimeText).getTime() / 1000L;

        assertEquals(at, stored(sent(publish)).get("send_time").getAsLong());
    }

    /**
     * Unticking a receiver on the review screen must leave only the other one, both on the count
     * label and in the backend, where only the remaining receiver gets a pending id.
     */
    @Test
    public void aReceiverUntickedInTheReviewIsLeftOut() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        OrgUserBean other = new OrgUserBean();
        other.setUser_id("2001");
        other.setName("王老师");
        other.setSelected(true);
        pickReceiver(publish, "1002", "李明");
        TextView receivers = (TextView) publish.findViewById(R.id.receiver_count);
        // A label ending in "等" is expected when more than one receiver is picked.
        assertTrue(receivers.getText().toString(), receivers.getText().toString().endsWith("等"));

        publish.findViewById(R.id.receiver_count_panel).performClick();
        Intent open = shadowOf(publish).getNextStartedActivityForResult().intent;
        SelectedUserActivity review = Robolectric.buildActivity(SelectedUserActivity.class, open).setup().get();
        ListView rows = (ListView) review.findViewById(R.id.lv_list);
        // Every row whose item's string form contains the name is tapped, through a new row view
        // built by the adapter.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // the row's data names the person
            if (String.valueOf(rows.getAdapter().getItem(i)).contains("王老师")) {
                rows.getAdapter().getView(i, null, rows).findViewById(R.id.ll_item).performClick();
            }
        }
        // The review screen is finished before its result is read, so its result code and intent
        // are final.
        review.finish();
        shadowOf(publish).receiveResult(open, shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());
        assertEquals("李明", receivers.getText().toString());

        type(publish, "课表调整", "周五课表");
        sent(publish);
        assertTrue(backend.user("20230002").getAsJsonObject("pending").has("msg_id"));
        // The unticked receiver's account must have no msg_id entry at all in its pending object.
        assertFalse(backend.user("20240001").getAsJsonObject("pending").has("msg_id"));
    }

    /**
     * Send-once-more opens an empty publish screen that offers the last receivers as recent
     * checkboxes; ticking one addresses the new notice, so the receiver ends up with two pending
     * ids.
     */
    @Test
    public void theLastReceiversAreOfferedOnTheNextNotice() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        pickReceiver(publish, "1002", "李明");
        type(publish, "第一条", "正文");
        send(publish).findViewById(R.id.btn_send_once_more).performClick();
        NoticePublishActivity again = ready(Program.next(NoticePublishActivity.class));
        // The new screen starts with no receivers; the recent list only offers them.
        assertEquals("", ((TextView) again.findViewById(R.id.receiver_count)).getText().toString());
        CheckBox recent = (CheckBox) Program.shown(again.findViewById(R.id.rc_notice_publish), "李明");
        assertFalse(recent.isChecked());
        recent.performClick();
        assertEquals("李明", ((TextView) again.findViewById(R.id.receiver_count)).getText().toString());

        type(again, "第二条", "正文");
        sent(again);
        // Exactly two pending ids means both notices went to the same receiver and no earlier ones
        // were queued in this test.
        assertEquals(2, backend.user("20230002").getAsJsonObject("pending").getAsJsonArray("msg_id").size());
    }

    /**
     * The most basic path: one receiver, title and body, then the sent title and the receiver's
     * first pending id must match.
     */
    @Test
    public void aPublishedNoticeWaitsForItsReceiver() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        pickReceiver(publish, "1002", "李明");
        assertEquals("李明", ((TextView) publish.findViewById(R.id.receiver_count)).getText().toString());
        type(publish, "运动会通知", "周五下午举行运动会");
        NoticeBean notice = sent(publish);

        assertEquals("运动会通知", notice.getTitle());
        JsonObject pending = backend.user("20230002").getAsJsonObject("pending");
        // Index 0 is used because a fresh backend has no earlier notice queued for this receiver.
        assertEquals(notice.getMsg_id(), pending.getAsJsonArray("msg_id").get(0).getAsString());
    }

    /**
     * Receipt title, pasted from the clipboard, and two options set in the editor must reach the
     * sent notice, which is then marked as a two-option receipt.
     */
    @Test
    public void receiptOptionsGoOutWithTheNotice() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        pickReceiver(publish, "1002", "李明");
        type(publish, "家长会", "周六上午九点");
        publish.findViewById(R.id.tool_btn_set_mark_receipt).performClick();
        Intent open = shadowOf(publish).getNextStartedActivityForResult().intent;
        NoticeReceiptActivity receipt = Robolectric.buildActivity(NoticeReceiptActivity.class, open).setup().get();
        // the title is pasted
        ((ClipboardManager) receipt.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, "是否参加"));
        ((EditText) receipt.findViewById(R.id.et_receipt_title)).onTextContextMenuItem(android.R.id.paste);
        ((CountEditText) receipt.findViewById(R.id.cet1)).editText.setText("参加");
        ((CountEditText) receipt.findViewById(R.id.cet2)).editText.setText("不参加");
        // Saving returns the options as the editor's result, which is passed back to the publish
        // screen.
        Program.shown(receipt.getWindow().getDecorView(), "保存").performClick();
        shadowOf(publish).receiveResult(open, shadowOf(receipt).getResultCode(), shadowOf(receipt).getResultIntent());
        assertTrue(publish.findViewById(R.id.tool_btn_set_mark_receipt).isSelected());

        NoticeBean notice = sent(publish);
        // is_receipt is 2 here, while the delete test expects 0 when no receipt is set.
        assertEquals(2, notice.getIs_receipt());
        assertTrue(notice.getReceipt_opt_json(), notice.getReceipt_opt_json().contains("不参加"));
        assertTrue(notice.getReceipt_opt_json(), notice.getReceipt_opt_json().contains("是否参加"));
    }

    /**
     * Ticking the SMS box alone makes the time label end in "发送" and puts the title into the
     * URL-encoded sms_content.
     */
    @Test
    public void theSmsCopyCarriesTheTitle() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        pickReceiver(publish, "1002", "李明");
        type(publish, "停水通知", "明天停水");
        ((CheckBox) publish.findViewById(R.id.cb_edit_sms)).setChecked(true);
        assertTrue(StartProgram.texts(publish.findViewById(R.id.tv_sms_time)).toString(),
                StartProgram.texts(publish.findViewById(R.id.tv_sms_time)).get(0).endsWith("发送"));

        NoticeBean notice = sent(publish);
        assertTrue(notice.getSms_content(), URLDecoder.decode(notice.getSms_content(), "UTF-8").contains("停水通知"));
    }

    /**
     * After sending, the share-link button copies a link whose params decode to JSON holding the
     * notice's msgId, and send-once-more finishes the after-send screen.
     */
    @Test
    public void afterSendingTheLinkIsCopiedAndAnotherNoticeBegins() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        pickReceiver(publish, "1002", "李明");
        type(publish, "值日安排", "下周值日表");
        NoticeSendSucceededActivity done = send(publish);
        NoticeBean notice = (NoticeBean) done.getIntent().getSerializableExtra("notice");
        done.findViewById(R.id.btn_share_to_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) done.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The part after "params=" (7 characters) is decoded as URL-safe Base64 into UTF-8 text.
        String params = new String(Base64.getUrlDecoder().decode(link.substring(link.indexOf("params=") + 7)), "UTF-8");
        assertTrue(params, params.contains("\"msgId\":\"" + notice.getMsg_id() + "\""));

        done.findViewById(R.id.btn_send_once_more).performClick();
        Program.next(NoticePublishActivity.class);
        // The after-send screen finishes itself once the new publish screen starts.
        assertTrue(done.isFinishing());
    }

    /**
     * Backing out of a filled publish screen and choosing save keeps a draft; reopening from the
     * same main screen must bring back its receiver, title and body.
     */
    @Test
    public void aDraftComesBackWithItsReceivers() throws Exception {
        MainActivity main = login("20230001");
        NoticePublishActivity publish = openPublish(main);
        pickReceiver(publish, "1002", "李明");
        type(publish, "草稿标题", "草稿正文");
        // A full back press, key down and then key up, is dispatched, as a device would send it.
        publish.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        publish.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // the exit prompt stays until it is answered
        assertFalse(publish.isFinishing());
        // The exit prompt is a popup window; its save entry stores the draft and closes the
        // screen, possibly after async work, hence the wait.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.save_notice).performClick();
        final NoticePublishActivity first = publish;
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first.isFinishing();
            }
        });

        final NoticePublishActivity again = openPublish(main);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The receiver label is filled asynchronously on reopening, so it is waited for
                // before the text fields are checked.
                return "李明".equals(((TextView) again.findViewById(R.id.receiver_count)).getText().toString());
            }
        });
        assertEquals("草稿标题", ((EditText) again.findViewById(R.id.notice_title)).getText().toString());
        assertEquals("草稿正文", ((EditText) again.findViewById(R.id.notice_content_detail)).getText().toString());
    }

    /**
     * Send is enabled only when title, body and receivers are all set; sending as the school after
     * the backend withdraws that right shows a failure dialog, resets the flag, and a resend goes
     * out as a plain notice.
     */
    @Test
    public void sendNeedsTitleBodyAndReceiversAndAWithdrawnOfficialRightSendsPlain() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        View sendButton = Program.shown(publish.getWindow().getDecorView(), "发送");
        type(publish, "", "正文");
        pickReceiver(publish, "1002", "李明");
        // An empty title keeps Send disabled even with a body and a receiver.
        assertFalse(sendButton.isEnabled());
        type(publish, "标题", "");
        assertFalse(sendButton.isEnabled());
        type(publish, "标题", "正文");
        // Only with all three filled in does Send become enabled.
        assertTrue(sendButton.isEnabled());

        // published as the school, while the stand-in withdraws that right
        publish.findViewById(R.id.tool_btn_set_advance).performClick();
        Program.shown(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "以学校官方身份发布").performClick();
        // authoritativeFlag is 1 once the school-identity option is chosen.
        assertEquals(1, publish.authoritativeFlag);
        // The right is withdrawn in the backend after the option is chosen but before Send, so
        // only the send request sees the change.
        backend.user("20230001").getAsJsonObject("authority").addProperty("isAuthor", 0);
        sendButton.performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing()
                        && StartProgram.texts(dialog.getWindow().getDecorView()).contains("回执选项已变更，发送失败，请重新设置后再发送");
            }
        });
        // The failure resets the flag to 0, so the resend below goes out as an ordinary notice.
        assertEquals(0, publish.authoritativeFlag);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(0, sent(publish).getIs_authoritative());
    }
}
