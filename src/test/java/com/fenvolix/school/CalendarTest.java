/*
 * Robolectric tests that drive the calendar screens of the app against a backend server started
 * fresh for each test. Each test logs in through Program, taps views, and then checks either the
 * visible texts or the agenda JSON the server holds. The server's state can be read back in two
 * ways: over its getAgenda HTTP endpoint, as stored does, or by walking backend.state() directly,
 * as agendas and agendaTitled do. Some tests also edit that state in place before acting, to set
 * up a situation. Screens started for a result are passed between activities by hand with
 * forResult and returnResult, and these must be called in that order.
 */
package com.fenvolix.school;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mikepenz.iconics.view.IconicsCheckBox;
import com.prirarix.baselib.util.LocalDataStore;
import com.prirarix.baselib.util.LogPaths;
import com.prirarix.baselib.widget.SettingSwitch;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.model.CalendarDataManager;
import com.prirarix.calendar.model.CalendarTypeManager;
import com.prirarix.calendar.parse.DateParser;
import com.prirarix.calendar.view.AgendaOptionActivity;
import com.prirarix.calendar.view.CalendarDetailActivity;
import com.prirarix.calendar.view.CalendarSettingActivity;
import com.prirarix.calendar.view.CalendarToDoListActivity;
import com.prirarix.calendar.view.CalendarTypeEditActivity;
import com.prirarix.calendar.view.CalendarTypeSettingActivity;
import com.prirarix.calendar.view.CreateAgendaActivity;
import com.prirarix.calendar.view.ImageInputActivity;
import com.prirarix.calendar.view.VoiceInputActivity;
import com.prirarix.calendar.widget.SettingItemView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.manager.StatusBarManager;
import com.prirarix.whistle.module.mainpage.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calendar: the agenda tab of the main screen with its month, day list and to-dos, the agenda
 * screens it opens, photo input, the reminder popup, and the settings and types screens.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * Server for the current test; setUp replaces it and tearDown stops it, so no agenda change
     * outlives a test.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // A new server per test means the seeded agendas (晨读, 批改作业, 教研组例会 and so on) start
        // unchanged in every test, whatever earlier tests deleted or finished.
        backend = Program.start();
    }

    @After
    public void tearDown() throws Exception {
        // the refreshes the last taps started land in this test's program, not in the next one's
        final long settled = System.currentTimeMillis() + 2000;
        // Busy-waits two seconds of wall time through Program.waitUntil, so background work
        // started by the test's last taps can still complete before the server is stopped.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > settled;
            }
        });
        // Runs only after the wait above, so late replies still reach this test's server.
        Program.stop();
    }

    /** Launcher, guide, school 示范中学 and login to the main screen. */
    private MainActivity login(String user) throws Exception {
        // Both accounts used here share this password; the school name is matched as the guide
        // screen shows it.
        return Program.loginAs("示范中学", user, "123456");
    }

    /** Opens the agenda tab and waits for today's agendas. */
    private View calendarTab(MainActivity main) throws Exception {
        // Only used with account 20230001, whose seeded 晨读 shows on every day; another account
        // would make the wait below time out, which is why createFromAnEmptyDay and the system
        // calendar test open the tab themselves.
        main.findViewById(R.id.tab_calendar).performClick();
        View content = main.findViewById(android.R.id.content);
        // Waiting for a known agenda title is how the test knows the day's list has loaded from
        // the server, not merely that the tab was shown.
        waitFor(content, "晨读");
        return content;
    }

    private static void waitFor(final View view, final String text) throws Exception {
        // Matches on the string form of the whole text list, so the text can also be part of a
        // longer text or span two entries.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StartProgram.texts(view).toString().contains(text);
            }
        });
    }

    /** The row of the container that shows the text. */
    private static View row(View content, int container, String text) {
        // Only the direct children of the container are searched, and the first child whose texts
        // contain the text wins; a title that is a substring of another title would match that row
        // too.
        ViewGroup rows = (ViewGroup) content.findViewById(container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (StartProgram.texts(rows.getChildAt(i)).toString().contains(text)) {
                return rows.getChildAt(i);
            }
        }
        // The failure message lists every text of the container, so a wrong title or a list that
        // has not loaded yet shows up directly in the test report.
        throw new AssertionError(text + " not in " + StartProgram.texts(rows));
    }

    /** The user's agenda with the id, as the stand-in keeps it, asked for as that user. */
    private JsonObject stored(String studentNumber, int id) throws Exception {
        // Looks up the user's id and verify token from the server so the request is signed like
        // one from the app; the returned object carries the agenda under "data", which is what
        // callers read.
        JsonObject user = backend.user(studentNumber);
        HttpURLConnection http = (HttpURLConnection) new URL(backend.url()
                + "/whistlenew/index.php?m=schedule&a=getAgenda").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            // The verify value is URL-encoded because it is sent as a form field and may hold
            // characters such as '&' or '=' that would otherwise split the body.
            out.write(("id=" + id + "&aid=" + user.get("user_id").getAsString() + "&verify="
                    + URLEncoder.encode(user.get("verify").getAsString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request; a non-2xx status makes HttpURLConnection
        // throw here instead of returning a body.
        JsonElement reply = JsonParser.parseReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
        return reply.getAsJsonObject();
    }

    /** Clicks the view of the screen that shows exactly this text. */
    private static void click(View root, String text) {
        // Program.find returns null when nothing matches, turned here into an assertion that lists
        // what the screen did show.
        View view = Program.find(root, text);
        if (view == null) {
            throw new AssertionError(text + " not in " + StartProgram.texts(root));
        }
        view.performClick();
    }

    /** Clicks the entry of the list popup the screen shows. */
    private static void choose(String entry) {
        // Uses the latest popup window of the whole application, so it must be called right after
        // the tap that opens the list, before any other popup appears.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry);
    }

    /** Brings up the screen the activity started for a result. */
    private static <T extends Activity> T forResult(Activity from, Class<T> screen) {
        // peek leaves the started intent in place, so the later returnResult for the same screen
        // can still take it; calling returnResult first would consume it.
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        // Fails early if the activity started a different screen than the test expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the exact intent it was started with, so its extras are the
        // ones the calling activity sent, and setup runs it through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the finished screen's result back to the activity that started it. */
    private static void returnResult(Activity from, Activity screen) {
        // This call consumes the next started-for-result intent, so one returnResult matches one
        // forResult; the result code and data are taken from what the screen set before finishing.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The user's agendas as the stand-in keeps them. */
    private JsonArray agendas(String userId) {
        // Returns the live array from the server's state, so removing or adding elements changes
        // what the server answers; it is null when the user has no agendas key.
        return backend.state().getAsJsonObject("agendas").getAsJsonArray(userId);
    }

    private JsonObject agendaTitled(String userId, String title) {
        // Exact title match, first hit in stored order; null when none, which callers that chain
        // .get on it treat as impossible.
        for (JsonElement agenda : agendas(userId)) {
            if (agenda.getAsJsonObject().get("title").getAsString().equals(title)) {
                return agenda.getAsJsonObject();
            }
        }
        return null;
    }

    /** Today at the time of day, in seconds. */
    private static long today(int hour, int minute) {
        // Uses the default time zone and today's date; for example today(7, 30) is 7:30:00 today,
        // so it shifts when a test changes TimeZone.getDefault first.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.set(java.util.Calendar.HOUR_OF_DAY, hour);
        day.set(java.util.Calendar.MINUTE, minute);
        day.set(java.util.Calendar.SECOND, 0);
        // Milliseconds are not cleared, but integer division by 1000 drops them, so the result
        // lands on the whole second.
        return day.getTimeInMillis() / 1000;
    }

    /** What the camera app writes: a PNG photo that shows the text. */
    private static void photograph(String path, String text) throws Exception {
        // The file is assembled in memory and written in one go, so the reader never sees a
        // partial photo.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The fixed PNG signature must come first or a PNG reader rejects the file.
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0, 0, 0});
        // An iTXt chunk under the keyword Description, with the zero bytes standing for the
        // separator, no compression and empty language and translated keyword, so the notice text
        // follows as plain UTF-8; the app reads the text from here.
        chunk(png, "iTXt", ("Description\0\0\0\0\0" + text).getBytes(StandardCharsets.UTF_8));
        // IEND has no data and closes the image.
        chunk(png, "IEND", new byte[0]);
        Files.write(Paths.get(path), png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws Exception {
        // Each chunk follows the PNG layout: a 4-byte big-endian length of the data only, the
        // 4-byte type, the data, then a CRC.
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        // writeBytes keeps only the low byte of each char, which is fine because chunk types are
        // ASCII.
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length, as the PNG format requires.
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        // CRC32 gives an unsigned 32-bit value in a long; the cast keeps its low 32 bits, which
        // writeInt writes in big-endian order.
        out.writeInt((int) crc.getValue());
    }

    /** The device's calendar, with the events a test puts in. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Each row must list values in the order of the cursor columns below, with the begin time
         * at index 3 as a Long of epoch milliseconds.
         */
        final List<Object[]> events = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Follows the Instances URI layout .../instances/when/<begin>/<end>, where segments 2
            // and 3 are the range in milliseconds.
            long begin = Long.parseLong(uri.getPathSegments().get(2));
            long end = Long.parseLong(uri.getPathSegments().get(3));
            // Projection, selection and sort order are ignored: every query gets these columns in
            // this order, and rows come back in insertion order.
            MatrixCursor instances = new MatrixCursor(new String[]{CalendarContract.Instances._ID,
                    CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.DESCRIPTION,
                    CalendarContract.Instances.EVENT_LOCATION});
            for (Object[] event : events) {
                // Only the begin time is compared, inclusive at both ends, so an event that starts
                // before the range but runs into it is left out.
                if ((Long) event[3] >= begin && (Long) event[3] <= end) {
                    instances.addRow(event);
                }
            }
            return instances;
        }

        @Override
        public String getType(Uri uri) {
            // The app only reads the device calendar in these tests, so the writing operations do
            // nothing and report no rows changed.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void theAgendaTabShowsTodaysRepeatingAgendasAndOpenToDos() throws Exception {
        // 批改作业 is expected as an open to-do, while 订教材 has been finished and must not appear among
        // today's.
        View content = calendarTab(login("20230001"));
        List<String> texts = StartProgram.texts(content);
        assertTrue(texts.toString(), texts.toString().contains("批改作业"));
        // finished long ago: not among today's to-dos
        assertFalse(texts.toString(), texts.toString().contains("订教材"));
    }

    @Test
    public void checkingAToDoFinishesItOnTheServer() throws Exception {
        View content = calendarTab(login("20230001"));
        // The check box is found inside the row that shows the title, so the right to-do is ticked
        // whatever position it has in the list.
        row(content, R.id.ll_calendar_todo_item_container, "批改作业").findViewById(R.id.cb_todo_list).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Polls the server until agenda 3 is in state 1; the click only starts a request,
                // so asserting straight away could see the old state.
                return stored("20230001", 3).getAsJsonObject("data").get("state").getAsInt() == 1;
            }
        });
        long finished = stored("20230001", 3).getAsJsonObject("data").get("finishTime").getAsLong();
        // finishTime is in seconds; allowing 60 seconds absorbs request delay and the clock
        // difference between the test and the time the app stamped.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - finished) < 60);
    }

    @Test
    public void aToDoTheServerNoLongerHasIsUncheckedAgain() throws Exception {
        View content = calendarTab(login("20230001"));
        final CheckBox box = (CheckBox) row(content, R.id.ll_calendar_todo_item_container, "批改作业").findViewById(R.id.cb_todo_list);
        // deleted on another device meanwhile: the server refuses to finish it
        JsonArray agendas = backend.state().getAsJsonObject("agendas")
                .getAsJsonArray(backend.user("20230001").get("user_id").getAsString());
        // Walks backwards so removing an element does not shift the indices still to be checked.
        for (int i = agendas.size() - 1; i >= 0; i--) {
            if (agendas.get(i).getAsJsonObject().get("id").getAsInt() == 3) {
                agendas.remove(i);
            }
        }
        box.performClick();
        // The box checks at once on the tap; only after the refused request does the app uncheck
        // it, which the wait then checks.
        assertTrue(box.isChecked());
        Program.waitUntil(() -> !box.isChecked());
    }

    @Test
    public void deletingTodaysOccurrenceKeepsTheRestOfTheSeries() throws Exception {
        final View content = calendarTab(login("20230001"));
        // The row view is kept because the next steps tap views in this same row, both before and
        // after the list reloads.
        View reading = row(content, R.id.ll_calendar_item_container, "晨读");
        reading.findViewById(R.id.delete_item).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // One delDays entry means only today's occurrence was removed and the series
                // itself was kept.
                return stored("20230001", 1).getAsJsonObject("data").getAsJsonArray("delDays").size() == 1;
            }
        });
        // ticked before the list reloads: the series is saved again from the same bean
        reading.findViewById(R.id.cb_agenda_list_finish).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The row also has to leave the list, which shows the list has reloaded after both
                // changes.
                return stored("20230001", 1).getAsJsonObject("data").getAsJsonArray("finishDays").size() == 1
                        && !StartProgram.texts(content).toString().contains("晨读");
            }
        });
        JsonObject series = stored("20230001", 1).getAsJsonObject("data");
        // The start stays at the series' first occurrence and repeatEndTime stays 0, showing that
        // neither the delete nor the finish cut the series short.
        assertEquals(1704094200L, series.get("startTime").getAsLong());
        assertEquals(0, series.get("repeatEndTime").getAsLong());
    }

    @Test
    public void finishedOpensTheListOfFinishedToDosByDay() throws Exception {
        MainActivity main = login("20230001");
        calendarTab(main).findViewById(R.id.tv_todo_finish).performClick();
        final CalendarToDoListActivity done = Program.next(CalendarToDoListActivity.class);
        final View list = done.findViewById(R.id.list_view);
        // 订教材 shows only here, among the finished to-dos; it is under its day's heading, while the
        // open 批改作业 stays out of this list.
        waitFor(list, "订教材");
        assertTrue(StartProgram.texts(list).toString(), StartProgram.texts(list).contains("2024年01月01日"));
        assertFalse(StartProgram.texts(list).toString(), StartProgram.texts(list).contains("批改作业"));
    }

    /** 李明's agenda editor, opened by tapping the calendar tab's empty day. */
    private CreateAgendaActivity createFromAnEmptyDay() throws Exception {
        // Account 20230002 has no agendas today, so the tab shows the placeholder text instead of
        // a list; its agendas are kept under user id 1002.
        MainActivity main = login("20230002");
        main.findViewById(R.id.tab_calendar).performClick();
        View content = main.findViewById(android.R.id.content);
        waitFor(content, "暂无日程，点击添加");
        click(content, "暂无日程，点击添加");
        // The tap opens the editor as a new activity, which Program.next returns for the test to
        // drive.
        return Program.next(CreateAgendaActivity.class);
    }

    @Test
    public void tappingAnEmptyDayCreatesARepeatingAgendaDatedFromItsText() throws Exception {
        CreateAgendaActivity create = createFromAnEmptyDay();
        ((EditText) create.findViewById(R.id.et_agenda_title)).setText("明天上午9点开班会");
        create.findViewById(R.id.rl_agenda_repeat).performClick();
        AgendaOptionActivity repeat = forResult(create, AgendaOptionActivity.class);
        ((ViewGroup) repeat.findViewById(R.id.agenda_opt_content)).getChildAt(1).performClick();
        // Leaving through 返回 is what sets the result handed back to the editor by returnResult
        // below.
        click(repeat.getWindow().getDecorView(), "返回");
        returnResult(create, repeat);
        assertTrue(StartProgram.texts(create.findViewById(R.id.tv_agenda_repeat_des)).contains("每天"));
        click(create.getWindow().getDecorView(), "确定");
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return agendaTitled("1002", "明天上午9点开班会") != null;
            }
        });
        JsonObject agenda = agendaTitled("1002", "明天上午9点开班会");
        // The date comes from 明天上午9点 in the title: 9:00 today plus 86400 seconds, which is 9:00
        // tomorrow unless the clocks change overnight.
        assertEquals(today(9, 0) + 24 * 3600, agenda.get("startTime").getAsLong());
        assertEquals(1, agenda.get("repeats").getAsInt());
        assertEquals(0, agenda.get("agendaType").getAsInt());
    }

    @Test
    public void theDetailOfAnOccurrenceShowsItAndDeletesTheSeriesFromThatDay() throws Exception {
        View content = calendarTab(login("20230001"));
        row(content, R.id.ll_calendar_item_container, "晨读").findViewById(R.id.ll_item_agenda).performClick();
        CalendarDetailActivity detail = Program.next(CalendarDetailActivity.class);
        List<String> texts = StartProgram.texts(detail.getWindow().getDecorView());
        // The detail shows the title, the place, the repeat and the type name of the occurrence
        // that was tapped.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("晨读", "教学楼", "每天", "个人日历")));
        // The end field stays empty for a series that has no repeat end.
        assertEquals("", ((TextView) detail.findViewById(R.id.end_time)).getText().toString());
        detail.findViewById(R.id.calendar_delete).performClick();
        // Chooses the entry of the popup that the delete button opens.
        choose("删除所有将来日程");
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the server has stored a repeat end, since the delete goes out in the
                // background.
                return agendaTitled("1001", "晨读").get("repeatEndTime").getAsLong() != 0;
            }
        });
        // The series now ends at the tapped occurrence, today at 7:30, while its start is
        // unchanged, so earlier days keep their occurrences.
        assertEquals(today(7, 30), agendaTitled("1001", "晨读").get("repeatEndTime").getAsLong());
        assertEquals(1704094200L, agendaTitled("1001", "晨读").get("startTime").getAsLong());
    }

    @Test
    public void editingOnlyThisOccurrenceSplitsItFromTheSeries() throws Exception {
        View content = calendarTab(login("20230001"));
        row(content, R.id.ll_calendar_item_container, "晨读").findViewById(R.id.ll_item_agenda).performClick();
        CalendarDetailActivity detail = Program.next(CalendarDetailActivity.class);
        // rightView opens the editor for this occurrence as a screen started for a result.
        detail.rightView.performClick();
        CreateAgendaActivity edit = forResult(detail, CreateAgendaActivity.class);
        ((EditText) edit.findViewById(R.id.et_agenda_title)).setText("英语晨读");
        click(edit.getWindow().getDecorView(), "保存");
        // Picks the popup entry that saves only this occurrence, which the assertions below check
        // against the whole series.
        choose("仅保存此日程");
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return agendaTitled("1001", "英语晨读") != null;
            }
        });
        JsonObject single = agendaTitled("1001", "英语晨读");
        // The split-off agenda starts at the occurrence's own time and does not repeat.
        assertEquals(today(7, 30), single.get("startTime").getAsLong());
        assertEquals(0, single.get("repeats").getAsInt());
        // The series skips today's occurrence instead of showing it next to the copy.
        JsonArray skipped = agendaTitled("1001", "晨读").getAsJsonArray("delDays");
        assertEquals(1, skipped.size());
        assertEquals(today(7, 30), skipped.get(0).getAsLong());
        // Waits for the editor to finish so its result is set before it is handed back.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        returnResult(detail, edit);
        // The detail screen now shows the agenda that came back from the editor.
        assertEquals("英语晨读", ((TextView) detail.findViewById(R.id.calendar_title)).getText().toString());

        // the agenda back from the editor has no series of its own: deleting its future asks the
        // server to delete it, and the program does not crash on the missing series
        detail.findViewById(R.id.calendar_delete).performClick();
        choose("删除所有将来日程");
        // There is nothing on the server to poll here, so the test waits a fixed two seconds for
        // the reply to be handled.
        final long answered = System.currentTimeMillis() + 2000;
        Program.waitUntil(() -> System.currentTimeMillis() > answered);
        // A crash file next to the log directory would mean the app crashed while handling the
        // reply.
        assertFalse(new File(new File(LogPaths.getLogPath()).getParentFile(), "crash").exists());
        // The series 晨读 must survive deleting the future of its split-off copy.
        assertTrue(agendaTitled("1001", "晨读") != null);
    }

    @Test
    public void calendarSettingsAreKeptAndReachTheMonthView() throws Exception {
        MainActivity main = login("20230001");
        calendarTab(main);
        // Opens the settings screen by its route, as the app does.
        ARouter.getInstance().build("/app/calendar/calendarSetting").navigation(main);
        CalendarSettingActivity settings = Program.next(CalendarSettingActivity.class);
        settings.findViewById(R.id.cb_sunday).performClick();
        ((SettingSwitch) settings.findViewById(R.id.sw_show_chinese_calendar)).setSwitchChecked(true);
        // Runs the main-looper tasks the taps posted, so the saved values and the other check box
        // are updated before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocalDataStore.getBoolean2(settings, "sp_key_week_begin_with_sunday"));
        assertTrue(LocalDataStore.getBoolean2(settings, "sp_key_show_chinese_calendar"));
        // Checking Sunday clears Monday: the week can begin on only one of the two.
        assertFalse(((IconicsCheckBox) settings.findViewById(R.id.cb_monday)).isChecked());
    }

    @Test
    public void aCustomTypeIsNamedColouredAndDeletedAfterConfirming() throws Exception {
        MainActivity main = login("20230001");
        ARouter.getInstance().build("/app/calendar/calendarTypeSetting").navigation(main);
        CalendarTypeSettingActivity types = Program.next(CalendarTypeSettingActivity.class);
        ViewGroup list = (ViewGroup) types.findViewById(R.id.container_panel);
        // The list has one row more than there are types: four seeded types plus the row at index
        // 4 that opens the editor for a new one.
        assertEquals(5, list.getChildCount());
        list.getChildAt(4).findViewById(R.id.item_view).performClick();
        CalendarTypeEditActivity edit = forResult(types, CalendarTypeEditActivity.class);
        ((EditText) edit.findViewById(R.id.item_name_edit)).setText("班级活动");
        ((ViewGroup) edit.findViewById(R.id.color_container)).getChildAt(4).findViewById(R.id.check_box).performClick();
        click(edit.getWindow().getDecorView(), "保存");
        returnResult(types, edit);
        CalendarTypeManager typeManager = CalendarTypeManager.getInstance(types);
        // A new type is appended after the existing ones, and its colour at the same index in the
        // parallel colour list.
        assertEquals(Arrays.asList("系统日历", "个人日历", "应用日程", "生日日程", "班级活动"), typeManager.getCustomNameList());
        assertEquals("#ff5896ff", typeManager.getCustomColorList().get(4));
        // The new type's row is inserted at index 4, before the add row, so the list grows to 6.
        assertEquals(6, list.getChildCount());

        ((SettingItemView) list.getChildAt(4)).deleteView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the new type removes its name and its colour together, so the two lists stay
        // the same length.
        assertEquals(Arrays.asList("系统日历", "个人日历", "应用日程", "生日日程"), typeManager.getCustomNameList());
        assertEquals(4, typeManager.getCustomColorList().size());
        assertEquals(5, list.getChildCount());
    }

    @Test
    public void aDueReminderPopsUpOverTheOpenScreenAndDoneFinishesThatOccurrence() throws Exception {
        MainActivity main = login("20230001");
        // Opens another screen first, so the reminder has to show over a screen other than the
        // main one.
        calendarTab(main).findViewById(R.id.tv_todo_finish).performClick();
        Program.next(CalendarToDoListActivity.class);
        // 7 * 24 * 3600 is one week of seconds, so this occurrence is 100 weeks after the series'
        // start time.
        final long occurrence = 1704099600L + 7 * 24 * 3600 * 100;
        Intent remind = new Intent(main, StatusBarManager.class).putExtra("type", 4).putExtra("msg_id", "2")
                .putExtra("remind_time", System.currentTimeMillis() / 1000).putExtra("start_time", occurrence);
        // Starts the service with the reminder intent as the system would, then polls until a
        // showing dialog with the agenda's title appears.
        Robolectric.buildService(StatusBarManager.class, remind).create().startCommand(0, 1);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing()
                        && StartProgram.texts(dialog.getWindow().getDecorView()).contains("教研组例会");
            }
        });
        // Confirming the popup sends the finish for this occurrence only.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return agendaTitled("1001", "教研组例会").getAsJsonArray("finishDays").size() == 1;
            }
        });
        // The finished day is the occurrence from the intent, not the series start, and the start
        // itself is left unchanged.
        assertEquals(occurrence, agendaTitled("1001", "教研组例会").getAsJsonArray("finishDays").get(0).getAsLong());
        assertEquals(1704099600L, agendaTitled("1001", "教研组例会").get("startTime").getAsLong());
    }

    @Test
    public void thePhotoOfANoticeBecomesADraftAgendaToSave() throws Exception {
        CreateAgendaActivity create = createFromAnEmptyDay();
        create.findViewById(R.id.iv_agenda_img_input).performClick();
        ImageInputActivity camera = Program.next(ImageInputActivity.class);
        // The input screen has started the camera for a result; the test takes that intent and
        // answers it itself.
        Intent shot = shadowOf(camera).getNextStartedActivityForResult().intent;
        // The photo is written to the path the input screen gave the camera, before the result is
        // sent, so the app finds a complete file.
        photograph(camera.getIntent().getStringExtra("outputFilePath"), "主题:家长会\n时间:2030年5月6日下午3点\n地点:学校礼堂");
        shadowOf(camera).receiveResult(shot, Activity.RESULT_OK, new Intent());
        CreateAgendaActivity draft = Program.next(CreateAgendaActivity.class);
        // The draft editor is filled from the photo's text, here the place after 地点.
        assertEquals("学校礼堂", ((TextView) draft.findViewById(R.id.et_agenda_location)).getText().toString());
        click(draft.getWindow().getDecorView(), "确定");
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return agendas("1002").size() == 1;
            }
        });
        JsonObject agenda = agendas("1002").get(0).getAsJsonObject();
        assertEquals("学校礼堂", agenda.get("location").getAsString());
        // GregorianCalendar months count from 0, so 4 is May; 下午3点 gives 15:00, in the default
        // time zone.
        assertEquals(new GregorianCalendar(2030, 4, 6, 15, 0).getTimeInMillis() / 1000, agenda.get("startTime").getAsLong());
        assertEquals(1, agenda.get("type").getAsInt());
    }

    @Test
    public void theSystemCalendarsEventsShowWhenTheSettingAllows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reading the system calendar needs both this saved setting and the calendar permissions
        // granted below.
        LocalDataStore.putBoolean(app, "sp_key_allow_read_system_agenda", true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Registers the provider under the calendar authority, so the app's queries reach it, and
        // adds one event today from 10:00 to 12:00, in milliseconds.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY).events
                .add(new Object[]{1, 7, "期中考试", today(10, 0) * 1000, today(12, 0) * 1000, 0, "", "三楼考场"});
        MainActivity main = login("20230002");
        main.findViewById(R.id.tab_calendar).performClick();
        View content = main.findViewById(android.R.id.content);
        waitFor(content, "期中考试");
        // The row built from the device event must also carry its location.
        List<String> row = StartProgram.texts(row(content, R.id.ll_calendar_item_container, "期中考试"));
        assertTrue(row.toString(), row.contains("三楼考场"));
    }

    @Test
    public void aRepeatingAgendaExpandsToItsOccurrencesLessTheDeletedOnes() throws Exception {
        MainActivity main = login("20230001");
        long first = 1704094200L;
        long day = 24 * 3600;
        // Deletes the third occurrence, first + 2 days, directly in the server state before the
        // list is built.
        agendaTitled("1001", "晨读").getAsJsonArray("delDays").add(first + 2 * day);
        // The window starts an hour before the first occurrence and ends an hour before first + 14
        // days.
        Map<String, List<AgendaBean>> days = CalendarDataManager.getInstance(main)
                .getAgendaList(first - 3600, first - 3600 + 14 * day).getFormatData();
        List<String> reading = new ArrayList<>();
        List<String> meeting = new ArrayList<>();
        for (Map.Entry<String, List<AgendaBean>> date : days.entrySet()) {
            for (AgendaBean agenda : date.getValue()) {
                (agenda.getTitle().equals("晨读") ? reading : meeting).add(date.getKey());
            }
        }
        SimpleDateFormat key = new SimpleDateFormat("yyyyMMdd");
        // Daily occurrences at first + k days for k = 0..13 fit in the window, which is 14; minus
        // the deleted one gives 13.
        assertEquals(13, reading.size());
        // Dates are keyed yyyyMMdd in the default zone, so the deleted day must be missing from
        // the keys.
        assertFalse(reading.contains(key.format((first + 2 * day) * 1000)));
        // weekly
        assertEquals(Arrays.asList(key.format(first * 1000), key.format((first + 7 * day) * 1000)), meeting);
    }

    @Test
    public void aMonthlyAgendaKeepsItsDayThroughShortMonthsAndSummerTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // New York is chosen so the 100 days cross a switch to summer time; it is restored in
        // finally so later tests keep the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            MainActivity main = login("20230001");
            // Jan 31 2024, 8:00; summer time starts on Mar 10
            long first = 1706706000L;
            JsonObject meeting = agendaTitled("1001", "教研组例会");
            // The stored meeting is turned into the monthly series the assertion expects, with an
            // hour's length and its start on a month's last day.
            meeting.addProperty("repeats", 4);
            meeting.addProperty("startTime", first);
            meeting.addProperty("endTime", first + 3600);
            Map<String, List<AgendaBean>> days = CalendarDataManager.getInstance(main)
                    .getAgendaList(first - 3600, first + 100 * 24 * 3600).getFormatData();
            List<String> dates = new ArrayList<>();
            for (Map.Entry<String, List<AgendaBean>> date : days.entrySet()) {
                for (AgendaBean agenda : date.getValue()) {
                    if (agenda.getTitle().equals("教研组例会")) {
                        dates.add(date.getKey());
                    }
                }
            }
            // A month with fewer days keeps its last day (Feb 29, Apr 30) and the next month
            // returns to the 31st; May 31 falls past the 100 days.
            assertEquals(Arrays.asList("20240131", "20240229", "20240331", "20240430"), dates);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void typedTextGivesTheDateAndTimeOfTheAgendaOrNothing() {
        // A date with a 号 day and a dashed date give the same text form.
        assertEquals("2024年3月5日", DateParser.parseDate("2024年3月5号开会"));
        assertEquals("2024年3月5日", DateParser.parseDate("2024-03-05 体检"));
        // 下午 moves the hour into the afternoon and 半 adds 30 minutes.
        assertEquals("15:30", DateParser.parseTime("下午3点半在会议室开会"));
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        // The expected text is built from the device's clock, so relative words stay correct on
        // any day.
        assertEquals(new java.text.SimpleDateFormat("yyyy年MM月dd日").format(tomorrow.getTime()),
                DateParser.parseDate("明天上午9点上课"));
        assertEquals("09:00", DateParser.parseTime("明天上午9点上课"));
        // Text without a date or time gives an empty string, not null.
        assertEquals("", DateParser.parseDate("记得买牛奶"));
        assertEquals("", DateParser.parseTime("记得买牛奶"));
        // noon and 24-hour times keep their hour; next month wraps into the next year in December
        assertEquals("12:00", DateParser.parseTime("中午12点吃饭"));
        assertEquals("14:00", DateParser.parseTime("下午14点开会"));
        java.util.Calendar next = java.util.Calendar.getInstance();
        next.add(java.util.Calendar.MONTH, 1);
        assertEquals(next.get(java.util.Calendar.YEAR) + "年" + (next.get(java.util.Calendar.MONTH) + 1) + "月5日",
                DateParser.parseDate("下月5号开会"));
        // a week word with another prefix is this week's day, and a range of dashed dates splits between them
        assertFalse(DateParser.parseDate("每周三开会").isEmpty());
        // A range yields start date, start time, end date and end time, in that order.
        assertArrayEquals(new String[] {"2024年3月5日", "09:00", "2024年3月6日", "10:00"},
                DateParser.parseRange("2024-03-05 9:00-2024-03-06 10:00"));
    }

    @Test
    public void whatIsSaidWhileHoldingTheVoiceButtonBecomesAnAgenda() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // the device's speech service
        ResolveInfo speech = new ResolveInfo();
        speech.serviceInfo = new ServiceInfo();
        speech.serviceInfo.packageName = "com.android.speech";
        speech.serviceInfo.name = "com.android.speech.RecognitionService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), speech);
        CreateAgendaActivity create = createFromAnEmptyDay();
        create.findViewById(R.id.iv_agenda_voice_input).performClick();
        VoiceInputActivity voice = forResult(create, VoiceInputActivity.class);
        View button = voice.findViewById(R.id.btn_voice_input);
        // Pressing the button starts listening; the result is delivered while it is still held.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
        Bundle said = new Bundle();
        said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("明天下午3点在会议室开家长会")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(said);
        // The release, 10 pixels above the press, ends the input, and the app takes the result it
        // has.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 490, 0));
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return agendaTitled("1002", "明天下午3点在会议室开家长会") != null && voice.isFinishing();
            }
        });
        JsonObject agenda = agendaTitled("1002", "明天下午3点在会议室开家长会");
        // 明天下午3点 gives 15:00 tomorrow; the place after 在 becomes the location.
        assertEquals(today(15, 0) + 24 * 3600, agenda.get("startTime").getAsLong());
        assertEquals("会议室", agenda.get("location").getAsString());
        assertEquals(1, agenda.get("type").getAsInt());
    }
}
