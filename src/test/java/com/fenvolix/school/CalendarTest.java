package com.fenvolix.school;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirarix.calendar.parse.DateParser;
import com.prirarix.whistle.R;
import com.prirarix.whistle.module.mainpage.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The calendar: the agenda tab of the main screen with its month, day list and to-dos.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Program.start();
    }

    /** Launcher, guide, school 示范中学 and login to the main screen. */
    private MainActivity login(String user) throws Exception {
        return Program.loginAs("示范中学", user, "123456");
    }

    /** Opens the agenda tab and waits for today's agendas. */
    private View calendarTab(MainActivity main) throws Exception {
        main.findViewById(R.id.tab_calendar).performClick();
        View content = main.findViewById(android.R.id.content);
        waitFor(content, "晨读");
        return content;
    }

    private static void waitFor(final View view, final String text) throws Exception {
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StartProgram.texts(view).toString().contains(text);
            }
        });
    }

    /** The row of the container that shows the text. */
    private static View row(View content, int container, String text) {
        ViewGroup rows = (ViewGroup) content.findViewById(container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (StartProgram.texts(rows.getChildAt(i)).toString().contains(text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + StartProgram.texts(rows));
    }

    /** The user's agenda with the id, as the stand-in keeps it, asked for as that user. */
    private JsonObject stored(String studentNumber, int id) throws Exception {
        JsonObject user = backend.user(studentNumber);
        HttpURLConnection http = (HttpURLConnection) new URL(backend.url()
                + "/whistlenew/index.php?m=schedule&a=getAgenda").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("id=" + id + "&aid=" + user.get("user_id").getAsString() + "&verify="
                    + URLEncoder.encode(user.get("verify").getAsString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        JsonElement reply = JsonParser.parseReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
        return reply.getAsJsonObject();
    }

    @Test
    public void theAgendaTabShowsTodaysRepeatingAgendasAndOpenToDos() throws Exception {
        View content = calendarTab(login("20230001"));
        List<String> texts = StartProgram.texts(content);
        assertTrue(texts.toString(), texts.contains("今天  " + new String[]{"周日", "周一", "周二", "周三", "周四",
                "周五", "周六"}[java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) - 1]));
        assertTrue(texts.toString(), texts.toString().contains("批改作业"));
        // finished long ago: not among today's to-dos
        assertFalse(texts.toString(), texts.toString().contains("订教材"));
    }

    @Test
    public void checkingAToDoFinishesItOnTheServer() throws Exception {
        View content = calendarTab(login("20230001"));
        row(content, R.id.ll_calendar_todo_item_container, "批改作业").findViewById(R.id.cb_todo_list).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return stored("20230001", 3).getAsJsonObject("data").get("state").getAsInt() == 1;
            }
        });
        long finished = stored("20230001", 3).getAsJsonObject("data").get("finishTime").getAsLong();
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - finished) < 60);
    }

    @Test
    public void deletingTodaysOccurrenceKeepsTheRestOfTheSeries() throws Exception {
        final View content = calendarTab(login("20230001"));
        row(content, R.id.ll_calendar_item_container, "晨读").findViewById(R.id.delete_item).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return stored("20230001", 1).getAsJsonObject("data").getAsJsonArray("delDays").size() == 1
                        && !StartProgram.texts(content).toString().contains("晨读");
            }
        });
        JsonObject series = stored("20230001", 1).getAsJsonObject("data");
        assertEquals(1704094200L, series.get("startTime").getAsLong());
        assertEquals(0, series.get("repeatEndTime").getAsLong());
    }

    @Test
    public void typedTextGivesTheDateAndTimeOfTheAgendaOrNothing() {
        assertEquals("2024年3月5日", DateParser.parseDate("2024年3月5号开会"));
        assertEquals("2024年3月5日", DateParser.parseDate("2024-03-05 体检"));
        assertEquals("15:30", DateParser.parseTime("下午3点半在会议室开会"));
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        assertEquals(new java.text.SimpleDateFormat("yyyy年MM月dd日").format(tomorrow.getTime()),
                DateParser.parseDate("明天上午9点上课"));
        assertEquals("09:00", DateParser.parseTime("明天上午9点上课"));
        assertEquals("", DateParser.parseDate("记得买牛奶"));
        assertEquals("", DateParser.parseTime("记得买牛奶"));
    }
}
