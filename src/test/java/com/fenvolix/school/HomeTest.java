/*
 * Exercises the home tab, the app center, the two my-apps managers, the home cards and the
 * subscription screens under Robolectric on a tall screen, against a backend started again for
 * each test. Tests edit the backend's user records or its shared state to set up a case, log in,
 * drive views directly, and poll with Program.waitUntil until the shown texts or the backend state
 * match. Screens that no flow opens, and results of activities started for a result, are built or
 * returned through Robolectric by hand. Private listeners, drag helpers and popups are reached by
 * reflection, to act as a user's gesture would.
 */
package com.fenvolix.school;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.view.TitleBarActivity;
import com.prirarix.baselib.widget.SettingSwitch;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.widget.ADBanner.ADBannerView;
import com.prirarix.whistle.common.widget.SearchEditText;
import com.prirarix.whistle.common.widget.CardView.CardView;
import com.prirarix.whistle.module.browser.view.InnerBrowser;
import com.prirarix.whistle.common.utils.recycler.drag.ItemDragHelper;
import com.prirarix.whistle.module.appcenter.view.AppCenterActivity;
import com.prirarix.whistle.module.appcenter.view.AppCenterListFragment;
import com.prirarix.whistle.module.appcenter.view.AppCommentActivity;
import com.prirarix.whistle.module.appcenter.view.AppDetailActivity;
import com.prirarix.whistle.module.appcenter.view.AppManageActivity;
import com.prirarix.whistle.module.appcenter.view.CardManageActivity;
import com.prirarix.whistle.module.appcenter.view.CardSortActivity;
import com.prirarix.whistle.module.appcenter.view.MyAppActivity;
import com.prirarix.whistle.module.appcenter.view.MyAppListActivity;
import com.prirarix.whistle.module.appcenter.view.MyAppManageActivity;
import com.prirarix.whistle.module.appcenter.view.SubscriptionManageActivity;
import com.prirarix.whistle.module.appmsg.view.AppMessageListActivity;
import com.prirarix.whistle.module.contact.view.ContactsActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.prirarix.whistle.module.mainpage.view.MainPageView;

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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home tab, the app center, my apps, the home cards and the subscription accounts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class HomeTest {
    /**
     * The records and state read through this field are live objects. Edits made before login
     * change what the app loads, and the app's saves can be read back from them.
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

    /** Launcher, guide, the school picked on the login screen, and the user logged in. */
    private MainActivity logIn(String user) throws Exception {
        // Every test here uses the same school and password; only the user id changes.
        return Program.loginAs("示范中学", user, "123456");
    }

    private static void showing(final View view, final String text) throws Exception {
        // An anonymous-class form of the text poll that the later tests write as lambdas. The
        // parameters are final so the inner class can use them.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StartProgram.texts(view).contains(text);
            }
        });
    }

    /** Taps the view showing the text, or the nearest clickable view that holds it. */
    private static void tap(View root, String text) {
        // Unlike the gift tests' tap, this climbs to the nearest clickable view rather than one
        // with a listener. It then drains the main looper, so work posted by the click runs before
        // the caller checks anything.
        View view = Program.shown(root, text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** 张老师's home list with the app's card added, once the card shows the line. */
    private View homeWithCard(String appId, String line) throws Exception {
        // The card is added on the server before login, so the home's first fetch already includes
        // it. The order of the ids in cards is the order of the cards.
        backend.user("20230001").getAsJsonArray("cards").add(appId);
        View home = logIn("20230001").findViewById(R.id.lv_main);
        // Returns only once the card's content line shows, which means the card's data has been
        // fetched.
        showing(home, line);
        return home;
    }

    /** The app center, from the home tab's app store row. */
    private AppCenterActivity appCenter() throws Exception {
        MainActivity main = logIn("20230001");
        View home = main.findViewById(R.id.lv_main);
        showing(home, "我的应用");
        // The store row is found by id only after my apps shows, so the header holding it has been
        // laid out.
        home.findViewById(R.id.ll_item_main_app_store).performClick();
        AppCenterActivity center = Program.next(AppCenterActivity.class);
        // Waits for the scores app, so both apps are listed before the caller inspects their
        // order.
        showing(center.getWindow().getDecorView(), "成绩查询");
        return center;
    }

    @Test
    public void homeTabShowsMyAppsAndRecommendedApps() throws Exception {
        MainActivity main = logIn("20230001");
        View home = main.findViewById(R.id.lv_main);
        showing(home, "课程表");
        showing(home, "成绩查询");
        List<String> texts = StartProgram.texts(home);
        // The order of texts in the flattened view tree is taken as the order on screen. The
        // scores app sits under the recommended heading and the timetable app under my apps, so
        // user 20230001 owns a1 but not a2.
        assertTrue(texts.toString(), texts.indexOf("推荐应用") < texts.indexOf("成绩查询"));
        assertTrue(texts.toString(), texts.indexOf("我的应用") < texts.indexOf("课程表"));
    }

    @Test
    public void openingAnAppFromMyAppsCountsTowardsItsPopularity() throws Exception {
        MainActivity main = logIn("20230001");
        View home = main.findViewById(R.id.lv_main);
        showing(home, "课程表");
        tap(home, "课程表");
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Polls the server's stats until the popularity of a1 reaches 321, its value after
                // this single open.
                return state().getAsJsonObject("app_stats").getAsJsonObject("a1").get("popularity").getAsInt() == 321;
            }
        });
    }

    @Test
    public void homeCardShowsTheDataAtTheAppsCardUrl() throws Exception {
        // The helper's wait is the whole check, since the line exists only in the data served at
        // the card's URL.
        homeWithCard("a1", "今日课程：语文、数学、英语");
    }

    @Test
    public void collectingARecommendedAppAddsItToMyApps() throws Exception {
        MainActivity main = logIn("20230001");
        View home = main.findViewById(R.id.lv_main);
        showing(home, "成绩查询");
        // The recommended row's add button collects a2, which must then appear in the user's
        // collection on the server.
        home.findViewById(R.id.btn_recommend_app_add).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.user("20230001").getAsJsonArray("collection").toString().contains("a2");
            }
        });
    }

    @Test
    public void appCenterListsTheAppsByPopularity() throws Exception {
        List<String> texts = StartProgram.texts(appCenter().getWindow().getDecorView());
        // In the center's default order, a1 comes before a2.
        assertTrue(texts.toString(), texts.indexOf("课程表") < texts.indexOf("成绩查询"));
    }

    @Test
    public void appDetailShowsTheCommentsAndTakesANewOne() throws Exception {
        tap(appCenter().getWindow().getDecorView(), "成绩查询");
        AppDetailActivity detail = Program.next(AppDetailActivity.class);
        // The provider name is awaited before the pager switches to its second page, the comments.
        showing(detail.getWindow().getDecorView(), "教务处");
        ((ViewPager) detail.findViewById(R.id.fragment_container)).setCurrentItem(1);
        detail.findViewById(R.id.app_user_comment).performClick();
        final AppCommentActivity comment = Program.next(AppCommentActivity.class);
        ((RatingBar) comment.findViewById(R.id.comment_ratingBar)).setRating(5);
        ((EditText) comment.findViewById(R.id.comment_content_et)).setText("成绩出得很快");
        // The button is found by the text of the commit string resource, which is what the button
        // shows.
        tap(comment.getWindow().getDecorView(), comment.getString(R.string.commit));
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return comment.isFinishing();
            }
        });
        // The detail started the comment screen for a result. Its recorded intent and the
        // comment's result code are handed back, with no data, so that the detail reloads the
        // comment list.
        Intent started = shadowOf(detail).getNextStartedActivityForResult().intent;
        shadowOf(detail).receiveResult(started, shadowOf(comment).getResultCode(), null);
        showing(detail.findViewById(R.id.app_comment_list), "成绩出得很快");
    }

    @Test
    public void anAppSwitchedOffMeanwhileSaysSoOnItsDetail() throws Exception {
        AppCenterActivity center = appCenter();
        // Entry 1 of apps is the scores app tapped next. It is closed on the server after the
        // center has listed it, so only the detail's own fetch can see the change.
        state().getAsJsonArray("apps").get(1).getAsJsonObject().addProperty("status", "closed");
        tap(center.getWindow().getDecorView(), "成绩查询");
        Program.next(AppDetailActivity.class);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only the most recent dialog is polled, because the message appears after the
                // detail's data arrives.
                return dialog != null && StartProgram.texts(dialog.getWindow().getDecorView()).contains("该应用已停用或已从应用中心移除");
            }
        });
    }

    @Test
    public void cardManagerAddsACard() throws Exception {
        CardManageActivity manage = openCardManager(logIn("20230001"));
        showing(manage.getWindow().getDecorView(), "课程表");
        // a1 is not yet a card here, so the button adds it.
        manage.findViewById(R.id.btn_card_add).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.user("20230001").getAsJsonArray("cards").toString().contains("a1");
            }
        });
    }

    @Test
    public void searchFindsAnAppAfterTypingAndCollectsItFromTheRow() throws Exception {
        AppCenterActivity center = appCenter();
        // The title bar's right button opens search in the app center.
        center.rightView.performClick();
        ((EditText) center.findViewById(R.id.item_search_et)).setText("成绩");
        final View results = center.findViewById(R.id.fm_search_lv_result);
        showing(results, "成绩查询");
        // The results are filtered: typing 成绩 must leave the timetable app out.
        assertFalse(StartProgram.texts(results).contains("课程表"));
        // findViewById returns the first add icon under the results, which belongs to the only
        // result row.
        results.findViewById(R.id.app_add_icon).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.user("20230001").getAsJsonArray("collection").toString().contains("a2");
            }
        });
        // Enter right after typing searches what was typed
        EditText search = (EditText) center.findViewById(R.id.item_search_et);
        search.setText("课程");
        // Only a key-down event is sent. The results must then switch to the timetable app, which
        // shows that the search used the newly typed text.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        showing(results, "课程表");
    }

    /** Pulls the home list down, as a user does to refresh it; returns its spinner. */
    private static SwipeRefreshLayout pullToRefresh(MainActivity main) throws Exception {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.vsf_refresh);
        // SwipeRefreshLayout has no getter for its listener, so it is read from the private
        // mListener field. setRefreshing shows the spinner first, as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        return refresh;
    }

    @Test
    public void pullToRefreshReloadsTheSectionsTheServerNames() throws Exception {
        MainActivity main = logIn("20230001");
        final ListView home = (ListView) main.findViewById(R.id.lv_main);
        showing(home, "成绩查询");
        // nothing changed: the spinner stops all the same
        SwipeRefreshLayout first = pullToRefresh(main);
        // With nothing changed on the server, the reload still stops the spinner and keeps the
        // recommended section.
        Program.waitUntil(() -> !first.isRefreshing());
        assertTrue(StartProgram.texts(home).contains("推荐应用"));
        // the user collects the app on another device
        backend.user("20230001").getAsJsonArray("collection").add("a2");
        // A change time a minute ahead marks the list as changed, so the next refresh reloads the
        // sections from the server.
        state().getAsJsonObject("changed").addProperty("list", System.currentTimeMillis() + 60000);
        final SwipeRefreshLayout refresh = pullToRefresh(main);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Once a2 is collected the recommended section disappears, while a2 itself stays
                // on the home under my apps.
                return !refresh.isRefreshing() && !StartProgram.texts(home).contains("推荐应用");
            }
        });
        assertTrue(StartProgram.texts(home).contains("成绩查询"));
    }

    @Test
    public void myAppsManagerTakesAnAppOutOfTheHomeBlockAndSaves() throws Exception {
        MainActivity main = logIn("20230001");
        View home = main.findViewById(R.id.lv_main);
        showing(home, "应用中心");
        tap(home, "应用中心");
        MyAppListActivity list = Program.next(MyAppListActivity.class);
        showing(list.getWindow().getDecorView(), "课程表");
        list.rightView.performClick();
        MyAppManageActivity manage = Program.next(MyAppManageActivity.class);
        // Dismisses the hint dialog the manager shows when it opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_know).performClick();
        RecyclerView top = (RecyclerView) manage.findViewById(R.id.recyclerView_top);
        showing(top, "课程表");
        // Tapping a1 in the top block takes it out of the block.
        tap(top, "课程表");
        ((TitleBarActivity) manage).rightView.performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return state().getAsJsonObject("main").has("1001");
            }
        });
        // The block is saved under user id 1001 as an empty list. a1 stays in the collection; it
        // only leaves the home block.
        assertEquals("[]", state().getAsJsonObject("main").get("1001").toString());
        assertTrue(backend.user("20230001").getAsJsonArray("collection").toString().contains("a1"));
        // saved, the manager closes and the home shows the block as saved
        Program.waitUntil(manage::isFinishing);
        Program.waitUntil(() -> !StartProgram.texts(home).contains("课程表"));
    }

    @Test
    public void cardSortSavesTheDraggedOrder() throws Exception {
        // Cards a1 and then a2 are set before login, so the sort screen starts with a1 above a2.
        backend.user("20230001").getAsJsonArray("cards").add("a1");
        backend.user("20230001").getAsJsonArray("cards").add("a2");
        final CardManageActivity manage = cardManager(logIn("20230001"));
        ((TitleBarActivity) manage).rightView.performClick();
        CardSortActivity sort = Program.next(CardSortActivity.class);
        RecyclerView rows = (RecyclerView) sort.findViewById(R.id.rv_card_drag);
        showing(rows, "成绩查询");
        // the second card dragged by its handle above the first
        Field helper = CardSortActivity.class.getDeclaredField("touchHelper");
        // The drag helper is private, so reflection opens it. Its callback's onMove is then called
        // with the holders at adapter positions 2 and 1, which is what a drag from the handle
        // does.
        helper.setAccessible(true);
        ((ItemDragHelper) helper.get(sort)).callback.onMove(rows,
                rows.findViewHolderForAdapterPosition(2), rows.findViewHolderForAdapterPosition(1));
        // Saving sends the new order, which must read a2 then a1 on the server.
        sort.rightView.performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.user("20230001").getAsJsonArray("cards").toString().equals("[\"a2\",\"a1\"]");
            }
        });
        // the manager reloads the cards in the saved order
        Program.waitUntil(() -> {
            // The card manager that opened the sort reloads its cards and lists a2 before a1.
            List<String> texts = StartProgram.texts(manage.getWindow().getDecorView());
            return texts.contains("课程表") && texts.indexOf("成绩查询") < texts.indexOf("课程表");
        });
    }

    @Test
    public void morePopupOffersNoticeChatScanAndContacts() throws Exception {
        MainActivity main = logIn("20230001");
        showing(main.findViewById(R.id.lv_main), "我的应用");
        main.findViewById(R.id.main_title_right_panel).performClick();
        // The popup is kept in a private field of the main page fragment, which is the first
        // fragment of the activity.
        Field field = MainPageView.class.getDeclaredField("morePopup");
        field.setAccessible(true);
        PopupWindow more = (PopupWindow) field.get(main.getSupportFragmentManager().getFragments().get(0));
        assertTrue(more.isShowing());
        View popup = more.getContentView();
        // With publishing allowed, all four entries show.
        assertTrue(StartProgram.texts(popup).containsAll(Arrays.asList("发通知", "发起聊天", "扫一扫", "通讯录")));
        popup.findViewById(R.id.ll_start_contacts).performClick();
        Program.next(ContactsActivity.class);
    }

    @Test
    public void morePopupLeavesOutPublishingOnceTheRefreshFindsNoAuthority() throws Exception {
        MainActivity main = logIn("20230001");
        showing(main.findViewById(R.id.lv_main), "我的应用");
        // The authority flag is dropped only after the home has loaded, so only a later refresh
        // can see it.
        backend.user("20230001").getAsJsonObject("authority").addProperty("flag", 0);
        // the refresh 1.5 s after the start
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // The application-wide canSendNotice turns false once the refresh reads flag 0. The popup
        // reads this value when it opens.
        Program.waitUntil(() -> !WhistleApplication.getInstance2().canSendNotice);
        main.findViewById(R.id.main_title_right_panel).performClick();
        Field field = MainPageView.class.getDeclaredField("morePopup");
        field.setAccessible(true);
        View popup = ((PopupWindow) field.get(main.getSupportFragmentManager().getFragments().get(0))).getContentView();
        // The notice entry is hidden with GONE rather than removed.
        assertEquals(View.GONE, popup.findViewById(R.id.ll_send_notice).getVisibility());
    }

    /**
     * The manager of the older my-apps screen, with 成绩查询 collected beside 课程表. Nothing in the
     * program opens that screen: it is started as the system would.
     */
    private AppManageActivity olderAppManager() throws Exception {
        // a2 is collected after a1, so the older screen lists both apps, a1 first.
        backend.user("20230001").getAsJsonArray("collection").add("a2");
        logIn("20230001");
        // Built with no intent; it loads the apps of the user who is logged in.
        MyAppActivity mine = Robolectric.buildActivity(MyAppActivity.class).setup().get();
        showing(mine.getWindow().getDecorView(), "成绩查询");
        mine.rightView.performClick();
        return Program.next(AppManageActivity.class);
    }

    @Test
    public void olderMyAppsScreenRemovesAnAppAndSaves() throws Exception {
        AppManageActivity manage = olderAppManager();
        RecyclerView rows = (RecyclerView) manage.findViewById(R.id.rv_service_drag);
        showing(rows, "课程表");
        tap(rows, "课程表");
        // The removal shows in the list at once, before any save.
        assertFalse(StartProgram.texts(rows).contains("课程表"));
        ((TitleBarActivity) manage).rightView.performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // After saving, the collection holds only a2.
                return backend.user("20230001").getAsJsonArray("collection").toString().equals("[\"a2\"]");
            }
        });
    }

    @Test
    public void subscriptionManagerListsAccountsAndFollowsOne() throws Exception {
        logIn("20230001");
        // the notice tab's app-message entry opens this list, whose manage button leads on
        AppMessageListActivity messages = Robolectric.buildActivity(AppMessageListActivity.class).setup().get();
        ((TitleBarActivity) messages).rightView.performClick();
        // The message list's right title button opens the subscription manager.
        SubscriptionManageActivity subscriptions = Program.next(SubscriptionManageActivity.class);
        View list = subscriptions.findViewById(R.id.subscription_lv);
        showing(list, "校园广播站");
        // The first add button in the list follows the first account, s1.
        list.findViewById(R.id.add_subscription).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return state().getAsJsonObject("follows").toString().contains("s1");
            }
        });
        // leaving tells the app center how many accounts are new to the user: 校园广播站 is
        final Intent[] told = new Intent[1];
        // The receiver is registered just before finish, so it catches only the broadcast sent on
        // leaving. Idling the looper delivers that broadcast.
        BroadcastUtils.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = intent;
            }
        }, "com.prirarix.whistle.action_app_center_new_app_count");
        subscriptions.finish();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The extra is read as a Serializable and compared with the boxed Integer 1.
        assertEquals(1, told[0].getSerializableExtra("data"));
    }

    /** The first card on the home tab. */
    private static CardView card(View view) {
        // A depth-first search in child order that returns the first CardView found, or null if
        // the tree holds none.
        if (view instanceof CardView) {
            return (CardView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CardView found = card(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private JsonObject cardTab(String appId, int tab) {
        // Reads one tab's data from the server's card data. The test uses it to learn which course
        // the timetable tab should show today.
        return state().getAsJsonObject("card_data").getAsJsonObject(appId).getAsJsonArray("tabs").get(tab).getAsJsonObject();
    }

    @Test
    public void timetableCardShowsTextCalendarTableAndScrollTabs() throws Exception {
        CardView card = card(homeWithCard("a1", "今日课程：语文、数学、英语"));
        assertTrue(StartProgram.texts(card).contains("1"));
        // Expanding the card swaps the toggle's label to 收起.
        tap(card, "展开");
        showing(card, "收起");
        tap(card, "本周");
        java.time.LocalDate today = java.time.LocalDate.now();
        // The timetable is keyed by ISO day number, 1 for Monday through 7 for Sunday. Reading
        // today's first course from it lets the test pass on any day it runs.
        String course = cardTab("a1", 1).getAsJsonObject("timetable")
                .getAsJsonArray(String.valueOf(today.getDayOfWeek().getValue()))
                .get(0).getAsJsonObject().get("name").getAsString();
        showing(card, course);
        // The calendar shows today's date as year, month and day joined by 年, 月 and 日, with no
        // zero padding.
        showing(card, today.getYear() + "年" + today.getMonthValue() + "月" + today.getDayOfMonth() + "日");
        tap(card, "课表");
        showing(card, "第一节");
        // The table tab shows weekday headers, period labels and course names.
        assertTrue(StartProgram.texts(card).containsAll(Arrays.asList("周一", "语文", "物理")));
        tap(card, "教室");
        showing(card, "实验楼301");
        // Switching to the room tab replaces the table, so the period label goes away.
        assertFalse(StartProgram.texts(card).contains("第一节"));
    }

    @Test
    public void scoresCardShowsPictureTextDataAndAppTabs() throws Exception {
        CardView card = card(homeWithCard("a2", "期中考试成绩已发布"));
        // The text tab of the scores card shows both its link entries.
        assertTrue(StartProgram.texts(card).containsAll(Arrays.asList("补考安排", "查成绩")));
        tap(card, "统计");
        showing(card, "86.5");
        assertTrue(StartProgram.texts(card).contains("班级排名"));
        // the apps tab lists the user's own apps
        backend.user("20230001").getAsJsonArray("collection").add("a2");
        tap(card, "常用");
        showing(card, "课程表");
        assertTrue(StartProgram.texts(card).contains("成绩查询"));
    }

    @Test
    public void cardMenuHidesTheCardFromHome() throws Exception {
        final View home = homeWithCard("a1", "今日课程：语文、数学、英语");
        card(home).findViewById(R.id.iv_card_menu).performClick();
        // Robolectric's application shadow keeps the popup shown last. The card's menu offers card
        // management, while the recommended menu checked later does not.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(StartProgram.texts(menu.getContentView()).contains("卡片管理"));
        tap(menu.getContentView(), "暂时隐藏");
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Hiding the card empties the user's card list on the server and removes the
                // card's line from the home.
                return backend.user("20230001").getAsJsonArray("cards").size() == 0
                        && !StartProgram.texts(home).contains("今日课程：语文、数学、英语");
            }
        });
    }

    @Test
    public void cardPreviewShowsTheCardAndAddsIt() throws Exception {
        CardManageActivity manage = cardManager(logIn("20230001"));
        tap(manage.getWindow().getDecorView(), "成绩查询");
        // Tapping a listed app in the card manager opens a popup with a preview of its card.
        View preview = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        showing(preview, "期中考试成绩已发布");
        final TextView add = (TextView) preview.findViewById(R.id.btn_card_pre_add);
        assertEquals("添加卡片", add.getText().toString());
        add.performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions must hold: the server stores a2 as a card, and the button label
                // changes to 已添加.
                return backend.user("20230001").getAsJsonArray("cards").toString().contains("a2")
                        && "已添加".equals(add.getText().toString());
            }
        });
    }

    @Test
    public void webAppOpensSignedOnInTheBrowserAndIsRecentlyUsed() throws Exception {
        backend.user("20230001").getAsJsonArray("collection").add("a2");
        MainActivity main = logIn("20230001");
        View home = main.findViewById(R.id.lv_main);
        showing(home, "成绩查询");
        tap(home, "成绩查询");
        InnerBrowser browser = Program.next(InnerBrowser.class);
        String url = browser.getIntent().getStringExtra("url");
        JsonObject user = backend.user("20230001");
        // The browser URL is the app's sign-on address on the backend. It carries the user's
        // verify token and school domain as query values.
        assertTrue(url, url.startsWith(backend.url() + "/sso/scores?"));
        assertTrue(url, url.contains("verify=" + user.get("verify").getAsString()));
        assertTrue(url, url.contains("domain=" + user.get("school").getAsString()));
        // Fetching that URL returns the app's page, which names the app.
        assertTrue(Program.fetch(url).contains("成绩查询"));
        tap(home, "应用中心");
        MyAppListActivity list = Program.next(MyAppListActivity.class);
        showing(list.getWindow().getDecorView(), "最近使用");
        List<String> texts = StartProgram.texts(list.getWindow().getDecorView());
        // The first entry under recently used is the app that was just opened.
        assertEquals(texts.toString(), "成绩查询", texts.get(texts.indexOf("最近使用") + 1));
    }

    @Test
    public void appCenterSortsByTimeAndFiltersByCategory() throws Exception {
        AppCenterActivity center = appCenter();
        final View lists = center.findViewById(R.id.service_list_container);
        // Sorting by time puts a2 before a1.
        tap(center.getWindow().getDecorView(), "按时间");
        Program.waitUntil(() -> {
            List<String> texts = StartProgram.texts(lists);
            return texts.contains("课程表") && texts.indexOf("成绩查询") < texts.indexOf("课程表");
        });
        center.findViewById(R.id.category_service_life).performClick();
        // The life category holds neither app; the study category brings back a1.
        Program.waitUntil(() -> !StartProgram.texts(lists).contains("课程表"));
        assertFalse(StartProgram.texts(lists).contains("成绩查询"));
        center.findViewById(R.id.category_service_study).performClick();
        showing(lists, "课程表");
        // the chosen category tapped again reloads it and leaves its tabs working; the reload ends
        // first, as its reply would otherwise race the tab's
        Fragment byTime = center.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().findFragmentByTag("time");
        // The time list's dataLoaded flag is read by reflection and polled, so the reload has
        // finished before the third tab is tapped.
        Field loaded = AppCenterListFragment.class.getDeclaredField("dataLoaded");
        loaded.setAccessible(true);
        center.findViewById(R.id.category_service_study).performClick();
        Program.waitUntil(() -> loaded.getBoolean(byTime));
        ((RadioGroup) center.findViewById(R.id.text_tab_container)).getChildAt(2).performClick();
        // The third text tab shows a list without a1.
        Program.waitUntil(() -> !StartProgram.texts(lists).contains("课程表"));
    }

    @Test
    public void appCenterLoadsTheNextTwentyAtTheBottomAndRanksEveryRow() throws Exception {
        // Adds 21 copies of the first app, b01 to b21, with popularity from 99 down to 79, so
        // there are more apps than one page holds and b21 ranks lowest.
        for (int i = 1; i <= 21; i++) {
            // %02d pads the number to two digits, giving b01 through b21.
            String id = String.format("b%02d", i);
            JsonObject app = state().getAsJsonArray("apps").get(0).getAsJsonObject().deepCopy();
            app.addProperty("app_id", id);
            app.addProperty("app_name", "应用" + id);
            state().getAsJsonArray("apps").add(app);
            JsonObject stats = state().getAsJsonObject("app_stats").getAsJsonObject("a1").deepCopy();
            stats.addProperty("popularity", 100 - i);
            state().getAsJsonObject("app_stats").add(id, stats);
        }
        final RecyclerView rows = (RecyclerView) appCenter().findViewById(R.id.app_lv);
        // a page of twenty and the footer
        Program.waitUntil(() -> rows.getAdapter().getItemCount() == 21);
        rows.scrollToPosition(20);
        Program.waitUntil(() -> ((LinearLayoutManager) rows.getLayoutManager()).findLastVisibleItemPosition() == 20);
        Method scrollState = RecyclerView.class.getDeclaredMethod("setScrollState", int.class);
        scrollState.setAccessible(true);
        // After scrolling to the footer, the private scroll state is set to dragging and then to
        // idle. The list reacts to that as a drag ending at the bottom and loads the next page.
        scrollState.invoke(rows, RecyclerView.SCROLL_STATE_DRAGGING);
        scrollState.invoke(rows, RecyclerView.SCROLL_STATE_IDLE);
        // The remaining three apps arrive, so 23 rows plus the footer make 24 items.
        Program.waitUntil(() -> rows.getAdapter().getItemCount() == 24);
        // Row 2 shows the top icon. Row 22 holds b21, shows its rank as text (23, its position
        // plus one) and hides the icon.
        assertEquals(View.VISIBLE, row(rows, 2).findViewById(R.id.iv_top).getVisibility());
        View last = row(rows, 22);
        assertEquals("应用b21", ((TextView) last.findViewById(R.id.app_name)).getText().toString());
        assertEquals("23", ((TextView) last.findViewById(R.id.tv_top)).getText().toString());
        assertEquals(View.GONE, last.findViewById(R.id.iv_top).getVisibility());
    }

    /** The list's row at the position, as its adapter binds it. */
    private static View row(RecyclerView rows, int position) {
        // Creates and binds a new holder instead of reading a laid-out child, so rows that are off
        // screen can be checked too.
        RecyclerView.Adapter adapter = rows.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void appDetailSubscribesOpensTheAppAndItsRecentMessages() throws Exception {
        tap(appCenter().getWindow().getDecorView(), "成绩查询");
        AppDetailActivity detail = Program.next(AppDetailActivity.class);
        showing(detail.getWindow().getDecorView(), "教务处");
        SettingSwitch subscribe = (SettingSwitch) detail.findViewById(R.id.btn_msg_switch);
        // a2 starts unsubscribed. Tapping once adds it to the server's follows, and tapping again
        // removes it.
        assertFalse(subscribe.switchButton.isChecked());
        subscribe.switchButton.performClick();
        Program.waitUntil(() -> state().getAsJsonObject("follows").toString().contains("a2"));
        subscribe.switchButton.performClick();
        Program.waitUntil(() -> !state().getAsJsonObject("follows").toString().contains("a2"));
        detail.findViewById(R.id.btn_recent_msg).performClick();
        AppMessageListActivity messages = Program.next(AppMessageListActivity.class);
        // The message list receives the fromAppDetail extra set to true.
        assertTrue(messages.getIntent().getBooleanExtra("fromAppDetail", false));
        detail.findViewById(R.id.app_open_btn).performClick();
        assertTrue(Program.next(InnerBrowser.class).getIntent().getStringExtra("url").startsWith(backend.url() + "/sso/scores?"));
    }

    @Test
    public void commentingTwiceIsRefusedAsAlreadyCommented() throws Exception {
        tap(appCenter().getWindow().getDecorView(), "课程表");
        AppDetailActivity detail = Program.next(AppDetailActivity.class);
        ((ViewPager) detail.findViewById(R.id.fragment_container)).setCurrentItem(1);
        showing(detail.findViewById(R.id.app_comment_list), "查课很方便");
        detail.findViewById(R.id.app_user_comment).performClick();
        final AppCommentActivity comment = Program.next(AppCommentActivity.class);
        // meanwhile the same user comments on another phone
        JsonObject other = new JsonObject();
        // user_id 1001 is the logged-in user, so the server already holds a comment from that user
        // when the second comment is sent.
        other.addProperty("user_id", "1001");
        other.addProperty("score", 3);
        other.addProperty("comment", "还行");
        other.addProperty("reply_info", "");
        other.addProperty("add_time", "1793579500");
        state().getAsJsonObject("comments").getAsJsonArray("a1").add(other);
        ((RatingBar) comment.findViewById(R.id.comment_ratingBar)).setRating(5);
        ((EditText) comment.findViewById(R.id.comment_content_et)).setText("查课很方便");
        tap(comment.getWindow().getDecorView(), comment.getString(R.string.commit));
        Program.waitUntil(() -> comment.isFinishing());
        assertEquals("您已评论过此应用", ShadowToast.getTextOfLatestToast());
        // The server refuses the second comment. The screen still finishes and shows the refusal
        // toast, and the list of a1 keeps the two comments it holds.
        assertEquals(2, state().getAsJsonObject("comments").getAsJsonArray("a1").size());
    }

    @Test
    public void aHomeWithNoAppsOfItsOwnTakesTheNewAppDotChange() throws Exception {
        // Replaces the collection with an empty array, so my apps has nothing of its own.
        backend.user("20230001").add("collection", new JsonArray());
        MainActivity main = logIn("20230001");
        View home = main.findViewById(R.id.lv_main);
        showing(home, "推荐应用");
        // Raising the new-app flag must leave the recommended section in place.
        WhistleApplication.getInstance2().friendManagerRef.setHasNewApp(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(StartProgram.texts(home).contains("推荐应用"));
    }

    @Test
    public void recommendedAppsMenuHidesTheSection() throws Exception {
        MainActivity main = logIn("20230001");
        final View home = main.findViewById(R.id.lv_main);
        showing(home, "推荐应用");
        home.findViewById(R.id.iv_recommend_app_menu).performClick();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Unlike the card menu, the recommended menu has no card management entry.
        assertFalse(StartProgram.texts(menu).contains("卡片管理"));
        tap(menu, "暂时隐藏（当有新推荐时将再次显示）");
        Program.waitUntil(() -> !StartProgram.texts(home).contains("推荐应用"));
        assertTrue(StartProgram.texts(home).contains("课程表"));
        // the school publishes 成绩查询 anew: the next refresh shows the section again
        state().getAsJsonObject("app_stats").getAsJsonObject("a2").addProperty("cs_mtime", System.currentTimeMillis() / 1000 + 1);
        state().getAsJsonObject("changed").addProperty("list", System.currentTimeMillis() + 60000);
        pullToRefresh(main);
        showing(home, "推荐应用");
    }

    @Test
    public void cardManagerRemovesACard() throws Exception {
        backend.user("20230001").getAsJsonArray("cards").add("a1");
        CardManageActivity manage = cardManager(logIn("20230001"));
        // The button starts selected because a1 is already a card, so clicking it removes the
        // card.
        assertTrue(manage.findViewById(R.id.btn_card_add).isSelected());
        manage.findViewById(R.id.btn_card_add).performClick();
        Program.waitUntil(() -> backend.user("20230001").getAsJsonArray("cards").size() == 0);
    }

    @Test
    public void homeHeaderShowsTheSchoolsTitleAndTurnsItsGallery() throws Exception {
        JsonObject school = state().getAsJsonArray("schools").get(0).getAsJsonObject();
        // Sets the school's header to the logo mode with welcome words, and adds one gallery item
        // that links to a news page on the backend.
        school.getAsJsonObject("config").add("ex_field", JsonParser.parseString("{\"school_top_flag\": \"schoollogo\","
                + " \"school_top_url\": {\"schoollogo\": {\"img\": \"\", \"words\": \"示范中学欢迎你\"}}}"));
        final String link = backend.url() + "/news/1";
        JsonObject news = new JsonObject();
        news.addProperty("img_url", "");
        news.addProperty("link_url", link);
        school.getAsJsonArray("gallery").add(news);
        MainActivity main = logIn("20230001");
        showing(main.getWindow().getDecorView(), "示范中学欢迎你");
        final ADBannerView banner = (ADBannerView) main.findViewById(R.id.ad_banner);
        // Waits for two pages in the gallery and for the banner to turn to index 1.
        Program.waitUntil(() -> banner.getAdapter().getCount() == 2 && banner.getCurrentItem() == 1);
        for (int i = 0; i < banner.getChildCount(); i++) {
            // Clicks every banner child that has a listener. The browser opened next must carry
            // the news link.
            if (banner.getChildAt(i).hasOnClickListeners()) {
                banner.getChildAt(i).performClick();
            }
        }
        assertEquals(link, Program.next(InnerBrowser.class).getIntent().getStringExtra("url"));
    }

    @Test
    public void homeRefreshesTheUsersOwnInfoShortlyAfterStart() throws Exception {
        logIn("20230001");
        // changed by the school meanwhile
        backend.user("20230001").addProperty("name", "李明远");
        // The name changes without any user action, through the refresh that runs after start.
        Program.waitUntil(() -> "李明远".equals(WhistleApplication.getInstance2().getCurrentUser().getName()));
    }

    /** The card manager, from the footer under the home cards. */
    private CardManageActivity cardManager(MainActivity main) throws Exception {
        CardManageActivity manage = openCardManager(main);
        showing(manage.getWindow().getDecorView(), "成绩查询");
        return manage;
    }

    /** Scrolls the home list to the footer, which comes once the cards are in, and taps it. */
    private static CardManageActivity openCardManager(MainActivity main) throws Exception {
        ListView home = (ListView) main.findViewById(R.id.lv_main);
        showing(home, "我的应用");
        // The footer appears only after the cards load. Each poll therefore scrolls to the current
        // last item, drains the looper and looks for the footer again.
        Program.waitUntil(() -> {
            home.setSelection(home.getAdapter().getCount() - 1);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return home.findViewById(R.id.ll_main_manager_card) != null;
        });
        home.findViewById(R.id.ll_main_manager_card).performClick();
        return Program.next(CardManageActivity.class);
    }

    @Test
    public void cardManagerSearchFindsACardAndAddsIt() throws Exception {
        CardManageActivity manage = cardManager(logIn("20230001"));
        SearchEditText search = (SearchEditText) manage.findViewById(R.id.fm_search_et);
        // The edit text is clicked before typing, as a user would focus it.
        search.editText.performClick();
        search.editText.setText("成绩");
        View results = manage.findViewById(R.id.fm_search_lv_result);
        showing(results, "成绩查询");
        assertFalse(StartProgram.texts(results).contains("课程表"));
        // The only result row's add button adds a2 as a card.
        results.findViewById(R.id.btn_card_add).performClick();
        Program.waitUntil(() -> backend.user("20230001").getAsJsonArray("cards").toString().contains("a2"));
    }

    @Test
    public void subscriptionSearchFindsAnAccountAndOpensItsDetail() throws Exception {
        logIn("20230001");
        // Built directly, because the notice tab's entry is not driven here.
        AppMessageListActivity messages = Robolectric.buildActivity(AppMessageListActivity.class).setup().get();
        ((TitleBarActivity) messages).rightView.performClick();
        SubscriptionManageActivity subscriptions = Program.next(SubscriptionManageActivity.class);
        showing(subscriptions.findViewById(R.id.subscription_lv), "校园广播站");
        SearchEditText search = (SearchEditText) subscriptions.findViewById(R.id.fm_search_et);
        search.editText.performClick();
        search.editText.setText("广播");
        View results = subscriptions.findViewById(R.id.fm_search_lv_result);
        showing(results, "校园广播站");
        tap(results, "校园广播站");
        AppDetailActivity detail = Program.next(AppDetailActivity.class);
        // The account's detail shows its provider.
        showing(detail.getWindow().getDecorView(), "团委");
    }

    @Test
    public void myAppsManagerAsksBeforeDiscardingChanges() throws Exception {
        MainActivity main = logIn("20230001");
        View home = main.findViewById(R.id.lv_main);
        showing(home, "应用中心");
        tap(home, "应用中心");
        MyAppListActivity list = Program.next(MyAppListActivity.class);
        showing(list.getWindow().getDecorView(), "课程表");
        list.rightView.performClick();
        final MyAppManageActivity manage = Program.next(MyAppManageActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_know).performClick();
        RecyclerView top = (RecyclerView) manage.findViewById(R.id.recyclerView_top);
        showing(top, "课程表");
        tap(top, "课程表");
        // Going back with an unsaved change asks for confirmation instead of closing.
        manage.onBackPressed();
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(StartProgram.texts(confirm).contains("当前页面已发生变更，\n确定放弃修改吗"));
        tap(confirm, "确定");
        Program.waitUntil(() -> manage.isFinishing());
        // Confirming discards the change, so nothing is saved under user 1001.
        assertFalse(state().getAsJsonObject("main").has("1001"));
    }

    @Test
    public void olderMyAppsScreenSavesTheDraggedOrder() throws Exception {
        AppManageActivity manage = olderAppManager();
        RecyclerView rows = (RecyclerView) manage.findViewById(R.id.rv_service_drag);
        showing(rows, "成绩查询");
        // the second app dragged before the first (the hint above them is row 0)
        Field helper = AppManageActivity.class.getDeclaredField("dragHelper");
        // Reflection opens the private drag helper. onMove with the holders at positions 2 and 1
        // moves a2 ahead of a1.
        helper.setAccessible(true);
        ((ItemDragHelper) helper.get(manage)).callback.onMove(rows,
                rows.findViewHolderForAdapterPosition(2), rows.findViewHolderForAdapterPosition(1));
        ((TitleBarActivity) manage).rightView.performClick();
        Program.waitUntil(() -> backend.user("20230001").getAsJsonArray("collection").toString().equals("[\"a2\",\"a1\"]"));
    }

    /** The stand-in's whole state, for what no user record holds. */
    private JsonObject state() {
        // Returns the live state object: tests add and change its entries and read back what the
        // app saved.
        return backend.state();
    }
}
