package com.fenvolix.school;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.GetuiIntentService;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.prirarix.whistle.module.notice.view.NoticeDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reading notices: the notice tab, incoming notices, the detail with its read state and receipt,
 * and the system and app messages.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Program.start();
    }

    private static MainActivity login(String user) throws Exception {
        return Program.loginAs("示范中学", user, "123456");
    }

    private static void waitForText(final View view, final String text) throws Exception {
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StartProgram.texts(view).contains(text);
            }
        });
    }

    /**
     * What the server does when it sends the user messages: their ids wait among the user's
     * pending ones, and a push reaches the push service, which Android runs.
     */
    private void send(String studentNumber, String kind, String... msgIds) {
        JsonObject pending = backend.user(studentNumber).getAsJsonObject("pending");
        JsonArray ids = pending.has(kind) ? pending.getAsJsonArray(kind) : new JsonArray();
        for (String msgId : msgIds) {
            ids.add(msgId);
        }
        pending.add(kind, ids);
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(GetuiIntentService.class, started).create().startCommand(0, 1);
        }
        Robolectric.buildService(GetuiIntentService.class, new Intent().putExtra("payload", "{}".getBytes()))
                .create().startCommand(0, 2);
    }

    /** Logs 李明 in, sends him the notices and opens the one with this title from the notice tab. */
    private NoticeDetailActivity openReceived(String title, String... msgIds) throws Exception {
        MainActivity main = login("20230002");
        main.findViewById(R.id.tab_notice).performClick();
        send("20230002", "msg_id", msgIds);
        ViewGroup list = (ViewGroup) main.findViewById(R.id.notice_list_history);
        waitForText(list, title);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StartProgram.texts(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).findViewById(R.id.container).performClick();
            }
        }
        return Program.next(NoticeDetailActivity.class);
    }

    /** The notice as the stand-in now gives it to 李明. */
    private JsonObject stored(String msgId) throws Exception {
        JsonObject user = backend.user("20230002");
        URL url = new URL(backend.url() + "/whistlenew/index.php?m=orginfo&a=getMsgInfo&msg_id=" + msgId
                + "&aid=" + user.get("user_id").getAsString() + "&verify=" + user.get("verify").getAsString());
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("data").getAsJsonArray("msg_info").get(0).getAsJsonObject();
        }
    }

    @Test
    public void aPushedNoticeShowsInTheNoticeTab() throws Exception {
        MainActivity main = login("20230002");
        main.findViewById(R.id.tab_notice).performClick();
        send("20230002", "msg_id", "501", "502");
        View list = main.findViewById(R.id.notice_list_history);
        waitForText(list, "期中考试安排");
        System.out.println("TEXTS " + StartProgram.texts(list));
        assertTrue(StartProgram.texts(list).contains("运动会报名"));
    }

    @Test
    public void aReceiptAnswerWithItsNoteReachesTheServer() throws Exception {
        final NoticeDetailActivity detail = openReceived("期中考试安排", "501");
        final RadioGroup options = (RadioGroup) detail.findViewById(R.id.rg_receipt_panel);
        waitForText(options, "请假");
        options.getChildAt(2).performClick();
        ((EditText) options.getChildAt(3)).setText("生病");
        detail.findViewById(R.id.btn_receipt_confirm).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.isFinishing();
            }
        });
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        JsonObject notice = stored("501");
        assertEquals("1", notice.get("receipt_opt").getAsString());
        assertEquals("生病", URLDecoder.decode(notice.get("receipt_opt_info").getAsString(), "UTF-8"));
    }
}
