/*
 * Drives the gift and points screens end to end under Robolectric, against a backend started
 * before each test and stopped after it. Each test logs in, reaches the gift home through the mine
 * tab, and then moves to the ledger, my gifts, the store or the gift detail. It then waits on the
 * texts shown or on the backend's state. Screens started for a result are built by hand from the
 * recorded intent, and their result is handed back through the shadow, because Robolectric records
 * such starts but does not run them.
 */
package com.fenvolix.school;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.module.contact.view.ContactsActivity;
import com.prirarix.whistle.module.gift.GiftDetailActivity;
import com.prirarix.whistle.module.gift.GiftHomeActivity;
import com.prirarix.whistle.module.gift.GiftIntroActivity;
import com.prirarix.whistle.module.gift.GiftStoreActivity;
import com.prirarix.whistle.module.gift.MyGiftsActivity;
import com.prirarix.whistle.module.gift.MyScoreActivity;
import com.prirarix.whistle.module.input.ContentInputActivity;
import com.prirarix.whistle.module.login.view.LoginActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.prirarix.whistle.module.welcome.view.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gifts and points, reached from the "mine" tab's 积分/礼物: the gift home, the points ledger, my
 * gifts, the store, and sending a gift.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftTest {
    /**
     * Returned by Program.start. Read only by the test that counts the sent gifts on the server.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Starts a new backend for every test, so points and gifts spent in one test are not seen
        // by the next.
        backend = Program.start();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, whether it passed or failed, so no test leaves the
        // program running.
        Program.stop();
    }

    /** 积分/礼物 opened from the main screen's "mine" tab. */
    private static GiftHomeActivity giftHome(MainActivity main) throws Exception {
        main.findViewById(R.id.tab_mine).performClick();
        ListView mine = (ListView) main.findViewById(R.id.lv_mine);
        // The mine list fills asynchronously, so the row's text is awaited first. Scanning the
        // children earlier could find no matching row and start nothing.
        waitFor(main, "积分/礼物");
        // Only laid-out children are scanned, and the row is matched by its text rather than its
        // position. Each row whose texts include the label is clicked.
        for (int i = 0; i < mine.getChildCount(); i++) {
            if (StartProgram.texts(mine.getChildAt(i)).contains("积分/礼物")) {
                mine.performItemClick(mine.getChildAt(i), i, i);
            }
        }
        return Program.next(GiftHomeActivity.class);
    }

    /** Taps the gift home's row: 0 the points, 1 my gifts, 2 the store. */
    private static void tapRow(GiftHomeActivity home, int row) {
        // Any one row's view is found by id. The loop below then climbs to the enclosing ListView,
        // so the wanted row can be picked by its index among the list's children.
        View item = home.findViewById(R.id.rl_item_gift_home);
        while (!(item.getParent() instanceof ListView)) {
            item = (View) item.getParent();
        }
        ((ViewGroup) item.getParent()).getChildAt(row).findViewById(R.id.rl_item_gift_home).performClick();
    }

    /** Runs the program until the screen shows all the texts. */
    private static void waitFor(Activity screen, String... texts) throws Exception {
        // Polls until every given text is present in the whole window at the same moment, so a
        // partly loaded screen keeps the wait going.
        Program.waitUntil(() -> StartProgram.texts(screen.getWindow().getDecorView()).containsAll(Arrays.asList(texts)));
    }

    /** Taps what shows the text: the row or button it is on. */
    private static void tap(Activity screen, String text) {
        // Finds the view that shows the text, then climbs to the first ancestor that has a click
        // listener, such as a list row or a button whose label sits in a child view.
        View view = Program.shown(screen.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    @Test
    public void giftHomeShowsTheScoreAndUnreadGiftsAndOpensTheIntro() throws Exception {
        GiftHomeActivity home = giftHome(Program.loginAs("示范中学", "20230002", "123456"));
        // For user 20230002 the gift home shows 15, the same score the store shows for this login,
        // beside the count of 1.
        waitFor(home, "15", "1");
        home.rightView.performClick();
        Program.next(GiftIntroActivity.class);
    }

    @Test
    public void pointsLedgerListsWhatTasksEarnedAndWhatGiftsCost() throws Exception {
        GiftHomeActivity home = giftHome(Program.loginAs("示范中学", "20230001", "123456"));
        // User 20230001 starts with 45 points. The store shows the same total before a 10-point
        // gift leaves 35.
        waitFor(home, "45");
        tapRow(home, 0);
        // turned, the screen is made again and still lists the income first
        MyScoreActivity ledger = Robolectric.buildActivity(MyScoreActivity.class, Program.next(MyScoreActivity.class).getIntent())
                .setup().recreate().get();
        // The ledger is rebuilt from its own launching intent and then recreated. The income rows
        // +10 and +20 must still show after that.
        waitFor(ledger, "+10", "每日使用轻应用", "+20");
        tap(ledger, "支出");
        // After switching to the expense tab, the ledger lists -5 for the flower, which is its
        // store price.
        waitFor(ledger, "鲜花)", "-5");
    }

    @Test
    public void aReceivedGiftOpensFromMyGiftsAndIsMarkedRead() throws Exception {
        GiftHomeActivity home = giftHome(Program.loginAs("示范中学", "20230002", "123456"));
        tapRow(home, 1);
        // turned, the screen is made again and still opens on the received gifts
        MyGiftsActivity gifts = Robolectric.buildActivity(MyGiftsActivity.class, Program.next(MyGiftsActivity.class).getIntent())
                .setup().recreate().get();
        waitFor(gifts, "鲜花", "张老师");
        // The row is reached by going up one level from the gift name's view. The unread icon is
        // looked up inside that row.
        View unread = ((View) Program.shown(gifts.getWindow().getDecorView(), "鲜花").getParent()).findViewById(R.id.icon_gift_new);
        assertEquals(View.VISIBLE, unread.getVisibility());

        // Opening the gift is what marks it read. The detail shows the sender, the message and a
        // return-gift button.
        tap(gifts, "鲜花");
        GiftDetailActivity detail = Program.next(GiftDetailActivity.class);
        waitFor(detail, "收到的礼物", "鲜花", "来自", "张老师", "李明，这学期进步很大", "回赠礼物");
        // The gift list is searched again on each poll, because the redrawn row may be a new view.
        // The icon turning GONE shows that the list picked up the read mark.
        Program.waitUntil(() -> ((View) Program.shown(gifts.getWindow().getDecorView(), "鲜花").getParent())
                .findViewById(R.id.icon_gift_new).getVisibility() == View.GONE);
    }

    @Test
    public void aSentGiftShowsUnderSentAndOpensForReadingOnly() throws Exception {
        GiftHomeActivity home = giftHome(Program.loginAs("示范中学", "20230001", "123456"));
        tapRow(home, 1);
        MyGiftsActivity gifts = Program.next(MyGiftsActivity.class);
        // This list opens on received gifts, so the sent tab is awaited and then tapped.
        waitFor(gifts, "送出的");
        tap(gifts, "送出的");
        waitFor(gifts, "鲜花", "李明");

        tap(gifts, "鲜花");
        GiftDetailActivity detail = Program.next(GiftDetailActivity.class);
        // A sent gift's detail shows its cost of 5 and its receiver instead of a sender.
        waitFor(detail, "送出的礼物", "鲜花", "5", "李明", "李明，这学期进步很大");
        // Program.shown returns null when no view shows the text. Neither the send button nor the
        // return-gift button may appear, so the detail can only be read.
        assertNull(Program.shown(detail.getWindow().getDecorView(), "赠送"));
        assertNull(Program.shown(detail.getWindow().getDecorView(), "回赠礼物"));
    }

    @Test
    public void theStoreRefusesAGiftAboveTheScoreAndOpensOneWithinIt() throws Exception {
        GiftHomeActivity home = giftHome(Program.loginAs("示范中学", "20230002", "123456"));
        tapRow(home, 2);
        GiftStoreActivity store = Program.next(GiftStoreActivity.class);
        // The score of 15 and all three prices (30, 10 and 5) are awaited together, so both taps
        // below act on a fully loaded store.
        waitFor(store, "15", "奖杯", "30", "蛋糕", "10", "鲜花", "5");

        tap(store, "奖杯");
        // The 30-point gift is above the 15-point score. It only raises a toast, and no activity
        // is started.
        assertEquals("积分不足", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(store).getNextStartedActivity());

        tap(store, "鲜花");
        // The 5-point gift fits the score, so the detail opens in sending mode with its default
        // message already filled in.
        waitFor(Program.next(GiftDetailActivity.class), "赠送礼物", "鲜花", "5", "送给", "送你一束花");
    }

    @Test
    public void aGiftSentToAnotherUserSpendsTheSendersPointsAndReachesTheReceiver() throws Exception {
        GiftHomeActivity home = giftHome(Program.loginAs("示范中学", "20230001", "123456"));
        tapRow(home, 2);
        GiftStoreActivity store = Program.next(GiftStoreActivity.class);
        waitFor(store, "45", "蛋糕");
        tap(store, "蛋糕");
        GiftDetailActivity detail = Program.next(GiftDetailActivity.class);

        // the receiver from the contacts
        detail.findViewById(R.id.ll_gift_detail_user).performClick();
        // Tapping the receiver row starts the contacts screen for a result. The test builds that
        // screen itself from the recorded intent.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        // Checks the start_for extra of 2 that the detail puts on the pick intent.
        assertEquals(2, pick.getIntExtra("start_for", -1));
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, pick).setup().get();
        // Taps the grade, then the class, then the person, waiting for each level to load before
        // tapping into it.
        for (String row : new String[]{"高一年级", "高一(1)班", "李明"}) {
            waitFor(contacts, row);
            tap(contacts, row);
        }
        // Returns the contacts screen's result code and intent to the detail, as the system would
        // on return.
        shadowOf(detail).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());

        // the words through the input screen
        tap(detail, "甜甜蜜蜜每一天");
        // Tapping the default message starts the input screen for a result, which is also built by
        // hand.
        Intent input = shadowOf(detail).getNextStartedActivityForResult().intent;
        ContentInputActivity words = Robolectric.buildActivity(ContentInputActivity.class, input).setup().get();
        ((EditText) words.findViewById(R.id.inputEt)).setText("生日快乐");
        tap(words, "完成");
        shadowOf(detail).receiveResult(input, shadowOf(words).getResultCode(), shadowOf(words).getResultIntent());
        // Both the chosen receiver and the typed message must show before sending.
        waitFor(detail, "李明", "生日快乐");

        tap(detail, "赠送");
        // After the server accepts the gift the detail finishes. The store still open below it
        // then shows 35, which is 45 less the 10-point cake.
        Program.waitUntil(() -> detail.isFinishing());
        waitFor(store, "35");

        // 张老师 logs out (as the settings' logout leaves it), 李明 logs in on this phone and finds it
        WhistleApplication.getInstance2().switchUser(null);
        // With the current user cleared, the restart brings up the welcome screen, which leads to
        // the login screen rather than the main screen.
        Program.restart();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Program.typeLogin(Program.next(LoginActivity.class), "20230002", "123456");
        tapRow(giftHome(Program.next(MainActivity.class)), 1);
        // The receiver's my gifts lists the new cake from the sender, next to the flower that was
        // already there.
        waitFor(Program.next(MyGiftsActivity.class), "蛋糕", "张老师", "鲜花");
    }

    @Test
    public void aSendTheScoreNoLongerCoversIsRefusedByTheServer() throws Exception {
        // 李明 returns a gift to 张老师 from two screens opened while 15 points covered both
        GiftHomeActivity home = giftHome(Program.loginAs("示范中学", "20230002", "123456"));
        tapRow(home, 1);
        MyGiftsActivity gifts = Program.next(MyGiftsActivity.class);
        waitFor(gifts, "鲜花");
        tap(gifts, "鲜花");
        GiftDetailActivity received = Program.next(GiftDetailActivity.class);
        waitFor(received, "回赠礼物");
        tap(received, "回赠礼物");
        GiftStoreActivity store = Program.next(GiftStoreActivity.class);
        waitFor(store, "15", "蛋糕");
        // The same store opens two details for the 10-point cake. Each one alone fits the score of
        // 15, but the two together do not.
        tap(store, "蛋糕");
        GiftDetailActivity first = Program.next(GiftDetailActivity.class);
        tap(store, "蛋糕");
        GiftDetailActivity second = Program.next(GiftDetailActivity.class);
        waitFor(second, "张老师", "甜甜蜜蜜每一天");

        // The first send succeeds and leaves 5 points, which no longer covers the second cake.
        tap(first, "赠送");
        Program.waitUntil(() -> first.isFinishing());
        // The toast count is taken before the second send, so the wait below ends only on a new
        // toast.
        int toasts = ShadowToast.shownToastCount();
        tap(second, "赠送");
        Program.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        // The refused detail stays open.
        assertEquals(false, second.isFinishing());
        // The server's sent list must hold exactly two entries, so the refused send added no
        // record.
        assertEquals(2, backend.state().getAsJsonArray("gifts_sent").size());
    }
}
