/*
 * Runs the app's notice features under Robolectric against a local backend server, which
 * `Program.start` brings up before each test and `Program.stop` shuts down after it. A typical
 * test sets up the backend's JSON state, logs a user in, queues message ids among that user's
 * pending ones, fires a push, then taps through the real activities and checks views, toasts,
 * notifications and the backend's state. The helpers share the `backend` field, so `setUp` must
 * have run before any of them. `receivedAfterPush` also stores the logged-in main screen in
 * `main`, which a later step of the same test reuses.
 */
package com.fenvolix.school;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.view.TitleBarActivity;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.manager.StatusBarManager;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.appcenter.view.AppDetailActivity;
import com.prirarix.whistle.module.appcenter.view.SubscriptionManageActivity;
import com.prirarix.whistle.module.appmsg.view.AppMessageDetailActivity;
import com.prirarix.whistle.module.appmsg.view.AppMessageListActivity;
import com.prirarix.whistle.module.contact.view.UserDetailInfoActivity;
import com.prirarix.whistle.module.contact.view.SelectUserActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.prirarix.whistle.module.notice.view.AddAgendaActivity;
import com.prirarix.whistle.module.notice.view.AgendaRemindTimeActivity;
import com.prirarix.whistle.module.notice.view.DownloadFileActivity;
import com.prirarix.whistle.module.notice.view.NoticeDetailActivity;
import com.prirarix.whistle.module.notice.view.NoticeMarkReceiptGuideActivity;
import com.prirarix.whistle.module.notice.view.NoticeReceiptReplyListActivity;
import com.prirarix.whistle.module.notice.view.SendedNoticeDetailActivity;
import com.prirarix.whistle.module.notice.view.SystemMessagesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reading notices: the notice tab, incoming notices, the detail with its read state and receipt,
 * and the system and app messages.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    /**
     * Set anew in `setUp` before each test. Tests read and edit its JSON state through `state()`
     * and `user(...)`, usually before the app fetches from it.
     */
    private BackendServer backend;
    /** The main screen of the user receivedAfterPush logged in. */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Every helper that reads `backend` depends on this having run first.
        backend = Program.start();
    }

    @After
    public void tearDown() throws Exception {
        Program.stop();
    }

    private static MainActivity login(String user) throws Exception {
        // All accounts share this school and password. Here 20230001 is the teacher who may
        // publish, and 20230002 is the student, whose user id is 1002 in the backend's records.
        return Program.loginAs("示范中学", user, "123456");
    }

    private static void waitForText(final View view, final String text) throws Exception {
        // Polls through `Program.waitUntil` until the texts `StartProgram` gathers from the view
        // include the wanted text, so content that arrives later over the network can still be
        // found.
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
    private void send(String studentNumber, String kind, String... msgIds) throws Exception {
        // `pending` is the user's object of queued message ids. It is keyed by kind: "msg_id",
        // "sys_msg_id" and "app_msg_id" are the kinds used here.
        JsonObject pending = backend.user(studentNumber).getAsJsonObject("pending");
        // A kind with nothing queued yet gets a fresh array, so the first send of a kind works
        // like any later one.
        JsonArray ids = pending.has(kind) ? pending.getAsJsonArray(kind) : new JsonArray();
        for (String msgId : msgIds) {
            ids.add(msgId);
        }
        // Puts the array under the kind. A freshly made array becomes part of the user's record
        // only through this call.
        pending.add(kind, ids);
        // The push carries an empty object, so the app can learn the ids only from the pending
        // lists filled in above.
        Program.push("{}");
    }

    /** Logs 李明 in, sends him the notice and opens it from the notice tab. */
    private NoticeDetailActivity openReceived(String title, String msgId) throws Exception {
        // Always goes through the student account with kind "msg_id". Clicking the row's
        // `container` is what opens the detail, and `Program.next` returns the activity that click
        // started.
        row(receivedAfterPush("msg_id", msgId, title), title).findViewById(R.id.container).performClick();
        return Program.next(NoticeDetailActivity.class);
    }

    /** 张老师's sent notices, on the tab the notice tab shows him as he may publish. */
    private static ListView sentListOfTheTeacher() throws Exception {
        // The teacher account, logged in anew each call.
        MainActivity main = login("20230001");
        main.findViewById(R.id.tab_notice).performClick();
        final View sentTab = main.findViewById(R.id.tv_sended_notice_panel);
        // Waits until the sent tab is shown, because the first test shows it stays hidden for an
        // account without authority. Clicking it before then would miss.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sentTab.isShown();
            }
        });
        sentTab.performClick();
        // The sent list is the `personal_listview` that the click on the sent tab switches to.
        return (ListView) main.findViewById(R.id.personal_listview);
    }

    /** The notification the program shows in the status bar under this id. */
    private static Notification notification(int id) {
        // Reads from the Robolectric shadow of the app's own notification manager. The shadow
        // gives null when nothing is posted under the id, which is why the tests can poll it. The
        // tests post and read notifications under the message id, for example 502 or 701.
        return shadowOf(WhistleApplication.getInstance2().statusBarManager.notificationManager).getNotification(id);
    }

    /** The row of the list that shows this text. */
    private static ViewGroup row(ViewGroup list, String text) {
        // Only attached children are searched, so a row of a `ListView` is found only while it is
        // laid out on screen. The first match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StartProgram.texts(list.getChildAt(i)).contains(text)) {
                // The cast assumes every list row is a `ViewGroup`, which lets callers look up the
                // row's own child views.
                return (ViewGroup) list.getChildAt(i);
            }
        }
        // Failing here names the missing text, rather than a null surfacing later as a
        // `NullPointerException`.
        throw new AssertionError("no row " + text);
    }

    /** A finger drawn from the right edge of the row to its left, which opens its menu. */
    private static void swipeLeft(ViewGroup list, View row) {
        // All four events share one down time. Their event times step by 50 ms: `down`, +50, +100,
        // +150.
        long down = SystemClock.uptimeMillis();
        // The row's vertical centre, taken in the list's coordinates because `getTop` is measured
        // from the list.
        float y = row.getTop() + row.getHeight() / 2f;
        // With a list 720 px wide the finger goes 715 → 660 → 5, then lifts at 5. The first short
        // move starts the drag, and the long one carries it across the row.
        float[] xs = {list.getWidth() - 5, list.getWidth() - 60, 5, 5};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // The events go to the list, not the row, so the list's own touch handling sees the
            // whole gesture. Meta state is 0 and each event is built with `obtain`.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * i, actions[i], xs[i], y, 0));
        }
    }

    /** The stand-in's own record of the message. */
    private JsonObject serverNotice(String msgId) {
        // Linear search over the backend's "notices" by "msg_id", comparing as strings.
        for (JsonElement element : backend.state().getAsJsonArray("notices")) {
            if (msgId.equals(element.getAsJsonObject().get("msg_id").getAsString())) {
                // Tests set up a case by editing the returned object, for example by adding
                // readers, a deleted flag or an SMS copy, before the app fetches the notice.
                return element.getAsJsonObject();
            }
        }
        // An unknown id fails the test at once.
        throw new AssertionError("no message " + msgId);
    }

    /** The notice as the stand-in now gives it to 李明. */
    private JsonObject stored(String msgId) throws Exception {
        // Reads the notice back over HTTP as the student, signing the request with that user's
        // "user_id" and "verify" values, the way the app asks for a single message.
        JsonObject user = backend.user("20230002");
        // The msg id goes into the query unencoded; the ids used here are plain digits.
        URL url = new URL(backend.url() + "/whistlenew/index.php?m=orginfo&a=getMsgInfo&msg_id=" + msgId
                + "&aid=" + user.get("user_id").getAsString() + "&verify=" + user.get("verify").getAsString());
        try (InputStream in = url.openStream()) {
            // The answer is parsed as UTF-8. The notice is the first entry of `data.msg_info`.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("data").getAsJsonArray("msg_info").get(0).getAsJsonObject();
        }
    }

    @Test
    public void theSentTabIsLeftOutWithoutAuthorityOrSentNotices() throws Exception {
        // A "flag" of 0 in the student's authority is the case without the right to publish
        // notices.
        backend.user("20230002").getAsJsonObject("authority").addProperty("flag", 0);
        MainActivity main = login("20230002");
        main.findViewById(R.id.tab_notice).performClick();
        // Waits until the history list has texts and the app has settled `canSendNotice` to false,
        // so the check below runs after the authority answer is known.
        Program.waitUntil(() -> StartProgram.texts(main.findViewById(R.id.notice_list_history)) != null
                && !WhistleApplication.getInstance2().canSendNotice);
        // Gives delayed main-thread work two more seconds, so a sent tab shown late would still be
        // caught.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        View sent = main.findViewById(R.id.tv_sended_notice_panel);
        // Passes whether the tab is left out of the layout or only hidden.
        assertTrue(sent == null || !sent.isShown());
    }

    @Test
    public void aPushedNoticeShowsInTheNoticeTab() throws Exception {
        MainActivity main = login("20230002");
        main.findViewById(R.id.tab_notice).performClick();
        // Sent after the tab is already open, so the list must update from the push while shown.
        // Both ids go in one push.
        send("20230002", "msg_id", "501", "502");
        View list = main.findViewById(R.id.notice_list_history);
        waitForText(list, "期中考试安排");
        waitForText(list, "运动会报名");
    }

    @Test
    public void aReceiptAnswerWithItsNoteReachesTheServer() throws Exception {
        final NoticeDetailActivity detail = openReceived("期中考试安排", "501");
        final RadioGroup options = (RadioGroup) detail.findViewById(R.id.rg_receipt_panel);
        waitForText(options, "请假");
        // Clicking the group's third child must record option id "1" on the server, as asserted
        // below. The fourth child is the `EditText` for the note.
        options.getChildAt(2).performClick();
        ((EditText) options.getChildAt(3)).setText("生病");
        // The activity finishes once the answer is accepted, which is what the wait below looks
        // for.
        detail.findViewById(R.id.btn_receipt_confirm).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.isFinishing();
            }
        });
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        JsonObject notice = stored("501");
        // `stored` reads the answer back through the app's own request, not the raw state.
        assertEquals("1", notice.get("receipt_opt").getAsString());
        // The note comes back URL-encoded, so it is decoded as UTF-8 before the comparison.
        assertEquals("生病", URLDecoder.decode(notice.get("receipt_opt_info").getAsString(), "UTF-8"));
    }

    @Test
    public void openingANoticeMarksItReadAndShowsTheReadCount() throws Exception {
        NoticeDetailActivity detail = openReceived("运动会报名", "502");
        View readTimes = detail.findViewById(R.id.notice_read_times);
        // The only reader is the student, so the count reads 1 once opening the notice has been
        // reported.
        waitForText(readTimes, "阅读 1");
        assertTrue(StartProgram.texts(detail.findViewById(R.id.notice_content)).contains("秋季运动会开始报名。"));
        // The backend records the read under user id 1002.
        assertTrue(serverNotice("502").getAsJsonArray("read_by").contains(new JsonPrimitive("1002")));
    }

    @Test
    public void aTeacherSeesHisSentNoticesWithWhoHasNotReadAndDeletesOne() throws Exception {
        // Marking 502 read by its only recipient beforehand gives the "all read" label below. No
        // receipt has been given, so the receipt count shows one person missing.
        serverNotice("502").getAsJsonArray("read_by").add("1002");
        final ViewGroup list = sentListOfTheTeacher();
        waitForText(list, "运动会报名");
        assertTrue(StartProgram.texts(list).contains("全部已读"));
        assertTrue(StartProgram.texts(list).contains("1人未回执"));

        // The row is looked up once and reused after the swipe, because the swipe's menu lives
        // inside it.
        ViewGroup row = row(list, "运动会报名");
        swipeLeft(list, row);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !StartProgram.texts(list).contains("运动会报名");
            }
        });
        // Deletion is kept on the backend as `deleted` = 1, not by removing the record; the other
        // notice stays listed.
        assertEquals(1, serverNotice("502").get("deleted").getAsInt());
        assertTrue(StartProgram.texts(list).contains("期中考试安排"));
    }

    @Test
    public void aSentNoticeShowsWhoHasReadIt() throws Exception {
        serverNotice("502").getAsJsonArray("read_by").add("1002");
        ListView list = sentListOfTheTeacher();
        waitForText(list, "运动会报名");
        View row = row(list, "运动会报名");
        // The adapter position is the first visible position plus the child index. With the list
        // scrolled to 0 and the row at child 1, the position is 1.
        list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
        SendedNoticeDetailActivity detail = Program.next(SendedNoticeDetailActivity.class);
        View pages = detail.findViewById(R.id.vp);
        waitForText(pages, "李明");
        // The read page lists the one reader, with a count of one person.
        assertTrue(StartProgram.texts(pages).contains("共1人"));
    }

    @Test
    public void aCollectedNoticeIsRelayedFromTheCollectedTabAndShowsThereUntilUncollected() throws Exception {
        // 李明 sent it to 张老师, whose picker holds the school's people
        serverNotice("502").addProperty("send_uid", "1002");
        // Adding 1001 as a recipient, with 1002 as sender, lets the teacher's account receive 502.
        serverNotice("502").getAsJsonArray("recipients").add("1001");
        ViewGroup received = receivedAfterPush("20230001", "msg_id", "502", "运动会报名");
        row(received, "运动会报名").findViewById(R.id.container).performClick();
        NoticeDetailActivity detail = Program.next(NoticeDetailActivity.class);
        waitForText(detail.findViewById(R.id.notice_content), "秋季运动会开始报名。");
        // The right panel of the detail's title bar opens a popup menu, and its collect entry is
        // taken from the latest popup.
        detail.findViewById(R.id.top_panel).findViewById(R.id.title_right_panel).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.collect_panel).performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // Going back returns to `main`, which `receivedAfterPush` stored for this test.
        detail.findViewById(R.id.tv_notice_detail_back).performClick();

        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.ssl_tab_container);
        // The last tab of the tab container is the collected list.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        final ViewGroup list = (ViewGroup) main.findViewById(R.id.collected_notice_list);
        waitForText(list, "运动会报名");
        ViewGroup row = row(list, "运动会报名");
        // relay is the first of the row's actions; the notice has no receipt options
        final JsonArray notices = backend.state().getAsJsonArray("notices");
        final int sent = notices.size();
        swipeLeft(list, row);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        final SelectUserActivity picker = Program.next(SelectUserActivity.class);
        // `Program.pick` chooses the group first, then the person inside it.
        Program.pick(picker, "教务处", "王老师");
        // The relay is confirmed with the dialog's button found by its label.
        Program.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "转发").performClick();
        Program.waitUntil(() -> picker.isFinishing());
        // Resumes `main` as the picker's caller, so the collected list is live again for the steps
        // that follow.
        Program.returnTo(main, picker);
        // Waits for the backend to record the relayed notice.
        Program.waitUntil(() -> notices.size() > sent);
        // The relay is sent by the teacher, user 1001, to the single chosen person, 3001.
        assertEquals("1001", notices.get(sent).getAsJsonObject().get("send_uid").getAsString());
        assertEquals("[\"3001\"]", notices.get(sent).getAsJsonObject().get("recipients").toString());
        // The menu is opened again before its last action is used.
        swipeLeft(list, row);
        ViewGroup menu = (ViewGroup) row.getChildAt(1);
        // un-collect is the last of the row's actions
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !StartProgram.texts(list).contains("运动会报名");
            }
        });
        // Checks the app's local notice manager, not the backend, for the cleared collected flag.
        assertEquals(false, WhistleApplication.getInstance2().noticeManagerRef.findNotice("502").isCollected());
    }

    /** 李明's notice tab after the server sent him the messages of this kind. */
    private ViewGroup receivedAfterPush(String kind, String msgId, String entry) throws Exception {
        // Defaults the account to the student.
        return receivedAfterPush("20230002", kind, msgId, entry);
    }

    /** The user's notice tab after the server sent them the messages of this kind. */
    private ViewGroup receivedAfterPush(String studentNumber, String kind, String msgId, String entry) throws Exception {
        // Stored in the field, so a test can return to this main screen after leaving it.
        main = login(studentNumber);
        main.findViewById(R.id.tab_notice).performClick();
        // Pushed only after the tab is open, so the list must update while it is shown.
        send(studentNumber, kind, msgId);
        ViewGroup list = (ViewGroup) main.findViewById(R.id.notice_list_history);
        // For system and app messages, `entry` is the category row's label rather than a message's
        // text.
        waitForText(list, entry);
        return list;
    }

    @Test
    public void aSystemMessageOpensFromItsEntryAndLeadsToTheReviewedApp() throws Exception {
        ViewGroup list = receivedAfterPush("sys_msg_id", "601", "系统消息");
        // A system message opens the system message list, not a detail page.
        row(list, "系统消息").findViewById(R.id.container).performClick();
        SystemMessagesActivity messages = Program.next(SystemMessagesActivity.class);
        ViewGroup rows = (ViewGroup) messages.findViewById(R.id.rv_message_list);
        waitForText(rows, "您的应用评价已通过审核。");
        // The message's content view leads to the reviewed app. `getNextStartedActivity` reports
        // the started intent without running the app detail activity.
        rows.getChildAt(0).findViewById(R.id.content_view).performClick();
        Intent opened = shadowOf(messages).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The reviewed app's id in the backend's records is "a1".
        assertEquals("a1", opened.getStringExtra("app_id"));
    }

    @Test
    public void anAppMessageOpensFromItsEntry() throws Exception {
        ViewGroup list = receivedAfterPush("app_msg_id", "701", "应用消息");
        row(list, "应用消息").findViewById(R.id.container).performClick();
        AppMessageListActivity messages = Program.next(AppMessageListActivity.class);
        final ListView rows = (ListView) messages.findViewById(R.id.lv_app_msg_list);
        waitForText(rows, "课表更新");
        assertTrue(StartProgram.texts(rows).contains("课程表"));
        // a pull asks for what was missed and lets go once the answer is in
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 1000, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 1000, 0));
        // The header is found by the list's refreshing text while it is still showing.
        final View pulled = Program.find(rows, messages.getString(R.string.list_refreshing));
        // A header height of 0 means it has collapsed again, which the comment above ties to the
        // answer having come in.
        Program.waitUntil(() -> pulled.getLayoutParams().height == 0);
        View row = row(rows, "课表更新");
        // Position is converted from child index as in the sent list.
        rows.performItemClick(row, rows.getFirstVisiblePosition() + rows.indexOfChild(row), 0);
        AppMessageDetailActivity detail = Program.next(AppMessageDetailActivity.class);
        assertTrue(StartProgram.texts(detail.findViewById(android.R.id.content)).contains("本周五下午的物理课改到周四上午。"));
    }

    @Test
    public void anAppMessageOfAnUnknownAppIsListedAndNotified() throws Exception {
        // Without an "app_id" the message belongs to no known app.
        serverNotice("701").remove("app_id");
        receivedAfterPush("app_msg_id", "701", "应用消息");
        // It must still be listed, which `receivedAfterPush` waits for, and posted as a
        // notification under its id 701.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notification(701) != null;
            }
        });
    }

    @Test
    public void cancellingAMessageThatIsNotListedLeavesTheAppsMessages() throws Exception {
        row(receivedAfterPush("app_msg_id", "701", "应用消息"), "应用消息").findViewById(R.id.container).performClick();
        AppMessageListActivity messages = Program.next(AppMessageListActivity.class);
        ListView rows = (ListView) messages.findViewById(R.id.lv_app_msg_list);
        waitForText(rows, "课表更新");
        // Cancels an id that is in no list. The action string is the app's own.
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_app_msg_is_canceled", "no-such-message");
        // Runs the main looper so the broadcast is delivered before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StartProgram.texts(rows).contains("课表更新"));
        // The list keeps its row, and the activity stays open.
        assertFalse(messages.isFinishing());
    }

    @Test
    public void tappingTheNotificationOfANoticeOpensIt() throws Exception {
        receivedAfterPush("msg_id", "502", "运动会报名");
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notification(502) != null;
            }
        });
        Notification notification = notification(502);
        // The notification's tap intent is one for `StatusBarManager`, read from the pending
        // intent's shadow.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Starts that service with the tap intent, flags 0 and start id 1, standing in for what
        // the system would do on a tap.
        Robolectric.buildService(StatusBarManager.class, tap).create().startCommand(0, 1);
        NoticeDetailActivity detail = Program.next(NoticeDetailActivity.class);
        waitForText(detail.findViewById(R.id.notice_content), "秋季运动会开始报名。");
    }

    @Test
    public void anAttachmentIsDownloadedAndOpened() throws Exception {
        // The file content is UTF-8 text, compared byte for byte after the download.
        byte[] rooms = "一班 101，二班 102".getBytes(StandardCharsets.UTF_8);
        // The first file of 501 is pointed at the uploaded copy, so the download fetches these
        // bytes from the backend.
        serverNotice("501").getAsJsonObject("msg_content").getAsJsonArray("file").get(0).getAsJsonObject()
                .addProperty("path", upload("exam-rooms.txt", rooms));
        NoticeDetailActivity detail = openReceived("期中考试安排", "501");
        View file = detail.findViewById(R.id.notice_detail_file1);
        // The file row shows the attachment's display name, which differs from the uploaded name.
        waitForText(file, "考场安排.txt");
        file.performClick();
        // The first line of the file's popup menu starts the download activity.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_first_line).performClick();
        final DownloadFileActivity download = Program.next(DownloadFileActivity.class);
        // The download activity finishes once it has handed the file on.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return download.isFinishing();
            }
        });
        Intent open = shadowOf(download).getNextStartedActivity();
        // The saved file is passed on with an `ACTION_VIEW` intent.
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The saved name is built by `appendPostfix` from the display name and the msg id "501".
        File saved = new File(WhistleUtils.getDownloadsPath(), WhistleUtils.appendPostfix("考场安排.txt", "501"));
        assertArrayEquals(rooms, Files.readAllBytes(saved.toPath()));
    }

    /** A file put on the stand-in as the app uploads one; its URL. */
    private String upload(String name, byte[] content) throws Exception {
        // Posts one multipart part to the backend's upload endpoint.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/upload").openConnection();
        connection.setDoOutput(true);
        // The boundary is "part". Each delimiter line below is that boundary with "--" in front,
        // and the closing one also ends in "--".
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
        try (OutputStream out = connection.getOutputStream()) {
            // The part has only a `Content-Disposition` header naming field "file" and the file
            // name, followed by a blank line.
            out.write(("--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(content);
            // A CRLF ends the content before the closing delimiter.
            out.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // The backend answers with JSON whose "file_url" is where the file can be fetched.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .get("file_url").getAsString();
        }
    }

    @Test
    public void aNoticeItsSenderDeletedClosesWithATip() throws Exception {
        ViewGroup list = receivedAfterPush("msg_id", "501", "期中考试安排");
        // Set only after the row is listed, so the deletion is met when the detail loads, not
        // while the list is filled.
        serverNotice("501").addProperty("deleted", 1);
        row(list, "期中考试安排").findViewById(R.id.container).performClick();
        NoticeDetailActivity detail = Program.next(NoticeDetailActivity.class);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The tip is a dialog, so the wait is for a dialog that is showing.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("该通知已被删除", ((TextView) tip.findViewById(R.id.msg)).getText().toString());
        tip.findViewById(R.id.ok).performClick();
        // Confirming the tip closes the detail.
        assertTrue(detail.isFinishing());
    }

    /** 张老师's read detail of his notice with this title, opened from his sent list. */
    private static SendedNoticeDetailActivity openSent(String title) throws Exception {
        // Each call logs in the teacher again and opens the sent list.
        ListView list = sentListOfTheTeacher();
        waitForText(list, title);
        View row = row(list, title);
        // The adapter position is computed as in the other sent-list clicks.
        list.performItemClick(row, list.getFirstVisiblePosition() + list.indexOfChild(row), 0);
        return Program.next(SendedNoticeDetailActivity.class);
    }

    /** The SMS button of the read detail's unread tab, once it shows this text. */
    private static TextView smsButton(final SendedNoticeDetailActivity detail, final String text) throws Exception {
        // A one-element array lets the anonymous `Callable` hand the found button out.
        final TextView[] button = new TextView[1];
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each child of the pager is one page. Only a shown button whose text contains the
                // wanted words counts, so a hidden page or an earlier state of the button is
                // passed over.
                ViewGroup pages = (ViewGroup) detail.findViewById(R.id.vp);
                for (int i = 0; i < pages.getChildCount(); i++) {
                    TextView sms = (TextView) pages.getChildAt(i).findViewById(R.id.tv_sms_btn);
                    if (sms != null && sms.isShown() && sms.getText().toString().contains(text)) {
                        button[0] = sms;
                    }
                }
                // When more than one page matches, the last match found is kept.
                return button[0] != null;
            }
        });
        return button[0];
    }

    /** The notice's SMS copy, sent this many seconds after it (time_type 0) or at this time (1). */
    private void smsCopy(String msgId, int timeType, long sendTime) {
        // For type 0, a send time of 600 means ten minutes after the notice. For type 1 it is an
        // absolute time in Unix seconds.
        JsonObject sms = new JsonObject();
        sms.addProperty("time_type", timeType);
        sms.addProperty("send_time", sendTime);
        sms.addProperty("content", "请查看运动会报名通知");
        // Attached to the notice record, from which the read detail learns about the SMS.
        serverNotice(msgId).add("sms_content", sms);
    }

    @Test
    public void theSmsOfUnreadReceiversThatFailedAreListed() throws Exception {
        // Ten minutes after the notice; the button shown is the one for the failure list.
        smsCopy("502", 0, 600);
        SendedNoticeDetailActivity detail = openSent("运动会报名");
        // The button's text first offers the failure list.
        final TextView sms = smsButton(detail, "查看短信发送失败名单");
        sms.performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After the click the button offers the unread list instead, which shows the
                // failure list is now displayed.
                return sms.getText().toString().equals("查看未读通知名单");
            }
        });
        // The tab holding the list is three parents above the button.
        View tab = (View) sms.getParent().getParent().getParent();
        assertTrue(StartProgram.texts(tab).contains("共1人"));
        // 李明 had not read it and has no phone number
        assertTrue(StartProgram.texts(row((ViewGroup) tab.findViewById(R.id.lv), "李明")).contains("短信失败"));
    }

    @Test
    public void anSmsNotYetSentIsCancelled() throws Exception {
        // One hour from now, in seconds since the epoch, so the SMS is still waiting to be sent
        // and can be cancelled.
        smsCopy("502", 1, System.currentTimeMillis() / 1000L + 3600);
        SendedNoticeDetailActivity detail = openSent("运动会报名");
        // A waiting SMS shows its button with the "send later" wording.
        final TextView sms = smsButton(detail, "后发送短信");
        sms.performClick();
        // The dialog's right button confirms the cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !sms.isShown();
            }
        });
        // The backend records the cancel as `sms_cancel` = 1.
        assertEquals(1, serverNotice("502").get("sms_cancel").getAsInt());
    }

    /** 李明's answer to the receipt notice 501: the second option, with a note. */
    private void answered(String note) {
        // Option id "1" is the same option the student's third radio child records in the receipt
        // test.
        JsonObject receipt = new JsonObject();
        receipt.addProperty("user_id", "1002");
        receipt.addProperty("receipt_opt", "1");
        receipt.addProperty("receipt_opt_info", note);
        // Appended straight to the backend's receipts of 501, with no request from the app.
        serverNotice("501").getAsJsonArray("receipts").add(receipt);
    }

    @Test
    public void theAnswersAreMailedAsASheet() throws Exception {
        answered("生病");
        SendedNoticeDetailActivity detail = openSent("期中考试安排");
        ((ViewGroup) detail.rightView).getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // an address that isn't one is refused before anything is sent
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("teacher@");
        dialog.findViewById(R.id.btn_export).performClick();
        // The toast reports the bad format, and the dialog stays open.
        assertEquals("格式不正确", ShadowToast.getTextOfLatestToast());
        // a person takes a moment to type it again, longer than the button's double-tap guard
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("teacher@example.com");
        dialog.findViewById(R.id.btn_export).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The dialog closes once the export request has gone through.
                return !dialog.isShowing();
            }
        });
        // The backend records each mail. This is the first and only one.
        JsonObject mail = backend.state().getAsJsonArray("mails").get(0).getAsJsonObject();
        assertEquals("teacher@example.com", mail.get("to").getAsString());
        JsonObject row = mail.getAsJsonArray("rows").get(0).getAsJsonObject();
        // One row per answer: the user's name, the option's label and the note.
        assertEquals("李明 请假 生病", row.get("name").getAsString() + " " + row.get("option").getAsString()
                + " " + row.get("note").getAsString());
    }

    @Test
    public void theReceiversWhoChoseAnOptionAreListedWithTheirNotes() throws Exception {
        answered("生病");
        // The list is read as the teacher, so the teacher must be logged in first.
        login("20230001");
        // Opened directly with the extras the list needs: the msg id, the option's label and id,
        // and its index.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NoticeReceiptReplyListActivity.class)
                .putExtra("INTENT_RECEIPT_REPLY_MSG_ID", "501")
                .putExtra("INTENT_RECEIPT_REPLY_RECEIPT_OPT", "请假")
                .putExtra("INTENT_RECEIPT_REPLY_RECEIPT_OPT_ID", "1")
                .putExtra("INTENT_RECEIPT_REPLY_INDEX", 1);
        // `setup()` drives the activity through create, start and resume.
        NoticeReceiptReplyListActivity replies = Robolectric.buildActivity(NoticeReceiptReplyListActivity.class, open)
                .setup().get();
        ViewGroup list = (ViewGroup) replies.findViewById(android.R.id.content);
        waitForText(list, "生病");
        // The header shows the index plus one before the label, so index 1 shows as "2:" before
        // the option.
        assertTrue(StartProgram.texts(replies.getWindow().getDecorView()).contains("2:请假"));
        // The rows sit in the first `ListView` under the content view.
        row(findList(list), "李明").findViewById(R.id.container).performClick();
        Intent user = shadowOf(replies).getNextStartedActivity();
        assertEquals(UserDetailInfoActivity.class.getName(), user.getComponent().getClassName());
        // The started intent carries the whole user as a serializable `UserBean`.
        assertEquals("李明", ((UserBean) user.getSerializableExtra("user")).getName());
    }

    /** The first list under this view. */
    private static ListView findList(View view) {
        // Depth-first, in child order. A `ListView` is returned before any of its own children are
        // searched.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        // Null when no `ListView` lies under the view.
        return null;
    }

    /** The phone's calendar: no calendar until one is added, then the events and reminders put in. */
    public static class PhoneCalendar extends ContentProvider {
        /**
         * Rows are kept in insertion order, so the first calendar, event and reminder each get id
         * 1.
         */
        final List<ContentValues> calendars = new ArrayList<>();
        final List<ContentValues> events = new ArrayList<>();
        final List<ContentValues> reminders = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "name"});
            for (int i = 0; i < calendars.size(); i++) {
                // Ids start at 1 to match the ids that `insert` hands out.
                rows.addRow(new Object[]{i + 1, calendars.get(i).getAsString("name")});
            }
            return rows;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Chosen by path prefix. Anything that is neither a calendar nor an event path goes
            // into the reminders.
            List<ContentValues> table = uri.getPath().startsWith("/calendars") ? calendars
                    : uri.getPath().startsWith("/events") ? events : reminders;
            table.add(values);
            // The new row's id is the table's size after the add, so the first event comes back as
            // `.../events/1`.
            return Uri.parse("content://com.android.calendar" + uri.getPath() + "/" + table.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Deletes and updates change nothing and report no rows.
         */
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
    public void aNoticeGoesIntoThePhoneCalendarWithTheChosenReminder() throws Exception {
        // Registers the provider under the calendar authority, so the app's calendar writes land
        // in it.
        PhoneCalendar calendar = Robolectric.setupContentProvider(PhoneCalendar.class, "com.android.calendar");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // Rounds now down to a whole minute, then adds 1440 minutes. For a current time of
        // 1,000,000,123 ms that is 16666 minutes, plus 1440 gives 18106 minutes, which is
        // 1,086,360,000 ms.
        long tomorrow = (System.currentTimeMillis() / 60000L + 24 * 60) * 60000L;
        // The whole-minute value is set as the notice's time and is later expected back unchanged
        // as the event start.
        serverNotice("502").getAsJsonObject("msg_content").addProperty("time", tomorrow);
        NoticeDetailActivity detail = openReceived("运动会报名", "502");
        waitForText(detail.findViewById(R.id.notice_content), "秋季运动会开始报名。");
        detail.findViewById(R.id.btn_notice_detail_add_calendar).performClick();
        AddAgendaActivity agenda = Program.next(AddAgendaActivity.class);
        // The location field is filled in from the notice.
        assertEquals("操场", ((EditText) agenda.findViewById(R.id.et_agenda_location)).getText().toString());

        agenda.findViewById(R.id.rl_agenda_remind).performClick();
        // The reminder picker is started for a result. It is then built here by hand, since
        // Robolectric does not run it.
        Intent pick = shadowOf(agenda).getNextStartedActivityForResult().intent;
        AgendaRemindTimeActivity remind = Robolectric.buildActivity(AgendaRemindTimeActivity.class, pick).setup().get();
        ListView times = findList(remind.getWindow().getDecorView());
        // The reminder choice is found by its text among the laid-out rows.
        for (int i = 0; i < times.getChildCount(); i++) {
            if (StartProgram.texts(times.getChildAt(i)).contains("提前15分钟")) {
                times.performItemClick(times.getChildAt(i), times.getFirstVisiblePosition() + i, 0);
            }
        }
        // Passes the picker's result back to the agenda screen as the system would.
        shadowOf(agenda).receiveResult(pick, shadowOf(remind).getResultCode(), shadowOf(remind).getResultIntent());
        assertTrue(StartProgram.texts(agenda.findViewById(R.id.tv_agenda_remind_time)).contains("提前15分钟"));

        // The title's right view saves the event.
        agenda.rightView.performClick();
        assertEquals("已添加到日历", ShadowToast.getTextOfLatestToast());
        ContentValues event = calendar.events.get(0);
        assertEquals("运动会报名", event.getAsString("title"));
        // the phone had no calendar: the event goes into the one added for it
        assertEquals("1", event.getAsString("calendar_id"));
        assertEquals(tomorrow, (long) event.getAsLong("dtstart"));
        assertEquals(15, (int) calendar.reminders.get(0).getAsInteger("minutes"));
        // The reminder points at event 1, the id returned by `insert`.
        assertEquals(1L, (long) calendar.reminders.get(0).getAsLong("event_id"));
    }

    @Test
    public void theReceiptGuideHasThreePagesAndClosesOnlyByItsButton() throws Exception {
        // Opened with the receipt-guide flag set to 1.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), NoticeMarkReceiptGuideActivity.class)
                .putExtra("key__notice_receipt_guide_flag", 1);
        NoticeMarkReceiptGuideActivity guide = Robolectric.buildActivity(NoticeMarkReceiptGuideActivity.class, open)
                .setup().get();
        assertEquals(3, ((ViewPager) guide.findViewById(R.id.guide_pager)).getAdapter().getCount());
        // Back alone does not close this guide.
        guide.onBackPressed();
        assertTrue(!guide.isFinishing());
        guide.findViewById(R.id.btn_close).performClick();
        assertTrue(guide.isFinishing());

        // Without the flag the guide has two pages, and its third banner is not shown.
        NoticeMarkReceiptGuideActivity mark = Robolectric.buildActivity(NoticeMarkReceiptGuideActivity.class).setup().get();
        assertEquals(2, ((ViewPager) mark.findViewById(R.id.guide_pager)).getAdapter().getCount());
        assertTrue(!mark.findViewById(R.id.banner_third).isShown());
    }

    @Test
    public void theNoticeTabShowsItsGuideOnce() throws Exception {
        MainActivity main = login("20230001");
        main.findViewById(R.id.tab_notice).performClick();
        // The first visit to the notice tab shows the guide in a popup.
        PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(guide.isShowing());
        ImageView image = (ImageView) guide.getContentView().findViewById(R.id.iv_popup_user_guide);
        // The popup's image must come from the notice guide drawable.
        assertEquals(R.drawable.bg_popup_guide_notice, shadowOf(image.getDrawable()).getCreatedFromResId());
        guide.dismiss();
        main.findViewById(R.id.tab_mine).performClick();
        main.findViewById(R.id.tab_notice).performClick();
        PopupWindow latest = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // On a second visit, either no new popup was made or any new one is not showing.
        assertTrue(latest == guide || !latest.isShowing());
    }

    @Test
    public void aNoticeMarkedReadBySwipeLosesItsUnreadDot() throws Exception {
        final ViewGroup list = receivedAfterPush("msg_id", "502", "运动会报名");
        final ViewGroup row = row(list, "运动会报名");
        // A freshly pushed notice shows its unread dot.
        assertTrue(row.findViewById(R.id.unread_no).isShown());
        swipeLeft(list, row);
        // The swipe menu holds a mark-read action.
        row.findViewById(R.id.notice_item_set_read).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row is looked up again on each poll, because the list may rebind its rows.
                return !row(list, "运动会报名").findViewById(R.id.unread_no).isShown();
            }
        });
        // The app's local notice manager must also record the notice as read.
        assertTrue(WhistleApplication.getInstance2().noticeManagerRef.findNotice("502").isRead());
    }

    /**
     * A pull on the list: the refresh listener the spinner calls once it has settled (Robolectric
     * doesn't run the spinner's animation, at whose end the pull calls it).
     */
    private static void pullDown(SwipeRefreshLayout layout) throws Exception {
        // Reads the support library's private `mListener` field by reflection. A
        // `SwipeRefreshLayout` without that field makes this throw `NoSuchFieldException`.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Switched to refreshing first, so the layout is in the same state the pull would leave it
        // in when the listener runs.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void systemMessagesAreDeletedByALongPressAndNewOnesComeOnAPull() throws Exception {
        ViewGroup list = receivedAfterPush("sys_msg_id", "601", "系统消息");
        row(list, "系统消息").findViewById(R.id.container).performClick();
        SystemMessagesActivity messages = Program.next(SystemMessagesActivity.class);
        final ViewGroup rows = (ViewGroup) messages.findViewById(R.id.rv_message_list);
        waitForText(rows, "您的应用评价已通过审核。");
        // A long press on the content view opens the delete popup.
        rows.getChildAt(0).findViewById(R.id.content_view).performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_delete).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !StartProgram.texts(rows).contains("您的应用评价已通过审核。");
            }
        });

        // the server has another one for 李明, which no push announced
        JsonObject newer = serverNotice("601").deepCopy();
        newer.addProperty("msg_id", "602");
        // Only the first line of the message changes, so the new row can be told apart.
        newer.getAsJsonObject("msg_content").getAsJsonArray("message").set(0, new JsonPrimitive("您的应用已上架。"));
        backend.state().getAsJsonArray("notices").add(newer);
        // The id is queued with no push, so only the pull can bring the message in.
        backend.user("20230002").getAsJsonObject("pending").getAsJsonArray("sys_msg_id").add("602");
        // The layout is found by id and driven through `pullDown`.
        pullDown((SwipeRefreshLayout) messages.findViewById(R.id.refresh_layout));
        waitForText(rows, "您的应用已上架。");
    }

    @Test
    public void anAppMessageIsDeletedBySwipeAndCountsAsRead() throws Exception {
        ViewGroup list = receivedAfterPush("app_msg_id", "701", "应用消息");
        row(list, "应用消息").findViewById(R.id.container).performClick();
        AppMessageListActivity messages = Program.next(AppMessageListActivity.class);
        final ListView rows = (ListView) messages.findViewById(R.id.lv_app_msg_list);
        waitForText(rows, "课表更新");
        ViewGroup row = row(rows, "课表更新");
        swipeLeft(rows, row);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Deletion both removes the row and reports the message read as user 1002, so both
                // are awaited together.
                return !StartProgram.texts(rows).contains("课表更新")
                        && serverNotice("701").getAsJsonArray("read_by").contains(new JsonPrimitive("1002"));
            }
        });
        // The local manager no longer holds the message's detail.
        assertEquals(null, WhistleApplication.getInstance2().noticeManagerRef.getAppMessageDetail("701"));
    }

    @Test
    public void theAppMessagesTitleButtonManagesSubscriptionsOrEntersTheApp() throws Exception {
        ViewGroup list = receivedAfterPush("app_msg_id", "701", "应用消息");
        row(list, "应用消息").findViewById(R.id.container).performClick();
        AppMessageListActivity all = Program.next(AppMessageListActivity.class);
        // When no single app is given, the title button reads as a manage button and opens
        // subscription management.
        assertEquals("管理", ((TextView) ((TitleBarActivity) all).rightView).getText().toString());
        ((TitleBarActivity) all).rightView.performClick();
        Program.next(SubscriptionManageActivity.class);

        // one app's messages, opened with the app
        AppBean app = WhistleUtils.gson.fromJson(backend.state().getAsJsonArray("apps").get(0), AppBean.class);
        // Passing one app as the extra gives that app's list.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AppMessageListActivity.class).putExtra("app", app);
        AppMessageListActivity one = Robolectric.buildActivity(AppMessageListActivity.class, open).setup().get();
        // For a single app the title button enters the app instead.
        assertEquals("进入应用", ((TextView) ((TitleBarActivity) one).rightView).getText().toString());
        ((TitleBarActivity) one).rightView.performClick();
        Intent detail = shadowOf(one).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The app detail is opened for the given app's id, "a1".
        assertEquals("a1", detail.getStringExtra("app_id"));
    }
}
