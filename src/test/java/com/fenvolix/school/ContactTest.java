/*
 * Robolectric tests drive the contacts, receiver-picker and custom-group screens end to end
 * against a local backend that setUp starts before every test and tearDown stops after it. A test
 * may edit the backend's JSON state before or during a flow, then walks from screen to screen with
 * Program.next and Program.returnTo, clicking views found by the single text they show. Waits poll
 * the main looper through Program.waitUntil and report what was actually on screen when they time
 * out. Results are checked on shown texts, on the shared ReceiverSelectionManager's built
 * selection JSON or encoded filters, and on what the backend state holds afterwards.
 */
package com.fenvolix.school;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;
import com.prirarix.whistle.common.utils.CheckBtnResID;
import com.prirarix.whistle.common.widget.SearchEditText;
import com.prirarix.whistle.module.chat.view.ChatActivity;
import com.prirarix.whistle.module.contact.view.ClassListActivity;
import com.prirarix.whistle.module.contact.view.ContactsActivity;
import com.prirarix.whistle.module.contact.view.CustomOrgListActivity;
import com.prirarix.whistle.module.contact.view.NoticeGroupDetailActivity;
import com.prirarix.whistle.module.contact.view.NoticeGroupListActivity;
import com.prirarix.whistle.module.contact.view.SelectFilterActivity;
import com.prirarix.whistle.module.contact.view.SelectUserActivity;
import com.prirarix.whistle.module.contact.view.MyClassListActivity;
import com.prirarix.whistle.module.contact.view.UserDetailInfoActivity;
import com.prirarix.whistle.module.input.ContentInputActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.prirarix.whistle.module.myinfo.view.UserInfoEditActivity;
import com.prirarix.whistle.module.notice.view.NoticeDetailActivity;
import com.prirarix.whistle.module.notice.view.NoticePublishActivity;
import com.prirarix.whistle.module.notice.view.SelectedUserActivity;
import com.prirarix.whistle.module.preview.view.HeadPreviewActivity;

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

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contacts: the address book, the user card, the receiver picker, custom groups and classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ContactTest {
    /**
     * Backend for the current test; its state() JSON is edited to set up cases and read back to
     * check what the app sent.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Started before every test, paired with the stop in tearDown.
        backend = Program.start();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after each test, whether it passed or failed.
        Program.stop();
    }

    /** Launcher, guide, the school chosen on the login screen, and login to the main screen. */
    private MainActivity login(String user) throws Exception {
        // Every call here passes the account 20230001; the school and password are fixed, so only
        // the account would differ.
        return Program.loginAs("示范中学", user, "123456");
    }

    /** Runs the looper until the view shows the text. */
    private static void waitFor(final View view, final String text) throws Exception {
        try {
            // Polls the condition while the looper runs. On timeout its AssertionError is replaced
            // by one that lists the texts actually on screen.
            Program.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return StartProgram.texts(view).contains(text);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError(text + " not in " + StartProgram.texts(view));
        }
    }

    /** Clicks the innermost visible view that shows exactly this text, or its clickable parent. */
    private static void click(View root, String text) {
        // find returns the deepest view whose only text matches. Labels are often plain TextViews
        // inside a clickable row, so the loop below climbs to the first clickable ancestor and
        // clicks that instead.
        View found = find(root, text);
        while (!found.isClickable()) {
            found = (View) found.getParent();
        }
        found.performClick();
    }

    /**
     * Depth-first search that tries the children before the view itself, so the innermost match
     * wins. Returns null when nothing under the view matches.
     */
    private static View find(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = find(((ViewGroup) view).getChildAt(i), text);
                if (inner != null) {
                    return inner;
                }
            }
        }
        // A view matches only when it shows exactly one text and that text is the one sought. For
        // example, a row showing a name and a phone number yields two texts and is skipped, while
        // its name label yields one and is returned.
        return StartProgram.texts(view).size() == 1 && StartProgram.texts(view).contains(text) ? view : null;
    }

    /** The address book from the home page's "more" popup. */
    private ContactsActivity openContacts() throws Exception {
        MainActivity main = login("20230001");
        // The title's right panel opens a popup, read back through Robolectric's latest popup
        // window; its contacts entry starts ContactsActivity.
        main.findViewById(R.id.main_title_right_panel).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_start_contacts).performClick();
        return Program.next(ContactsActivity.class);
    }

    @Test
    public void theAddressBookWithNoOneLoggedInShowsItsRetryInsteadOfLoading() throws Exception {
        // Built directly with no login first, so no session exists; the screen must offer 重新加载
        // rather than stay on its loading state.
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        assertTrue(StartProgram.texts(contacts.findViewById(android.R.id.content)).contains("重新加载"));
    }

    /** The notice publishing screen, from the home page's "more" popup. */
    private NoticePublishActivity openPublish() throws Exception {
        MainActivity main = login("20230001");
        // Same popup as openContacts, but its send-notice entry is clicked.
        main.findViewById(R.id.main_title_right_panel).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_send_notice).performClick();
        return Program.next(NoticePublishActivity.class);
    }

    /** Clicks the view the picker is opened with, and brings the picker up. */
    private static SelectUserActivity openPicker(Activity from, View button) throws Exception {
        // the buttons ignore a second tap within a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The idle above lets the one-second guard pass, so this click is accepted even right
        // after an earlier tap.
        button.performClick();
        return Program.next(SelectUserActivity.class);
    }

    private static int boxState(View level, String name) {
        // Runs pending main-looper work first, so the box shows its latest state before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the resource id the tick box's drawable was created from, which tests compare
        // with CheckBtnResID values.
        return shadowOf(Program.box(level, name).getDrawable()).getCreatedFromResId();
    }

    /** Waits for the picker's summary line of what is chosen to read so. */
    private static void summary(SelectUserActivity picker, final String expected) throws Exception {
        final TextView line = (TextView) picker.findViewById(R.id.tv_act_select_user_desc);
        try {
            Program.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Compares the whole line, so an expected empty string waits until nothing is
                    // chosen.
                    return expected.equals(line.getText().toString());
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("summary " + line.getText() + ", not " + expected);
        }
    }

    /** A custom group of 张老师's in the stand-in. */
    private void customGroup(String name, String[] orgs, String... users) {
        // Builds one group with the fixed group_id 1 and owner 1001. A second call reuses id 1
        // unless the caller changes it, as the rename test does.
        JsonObject group = new JsonObject();
        group.addProperty("group_id", "1");
        group.addProperty("group_name", name);
        group.addProperty("owner", "1001");
        JsonArray orgIds = new JsonArray();
        for (String org : orgs) {
            orgIds.add(org);
        }
        JsonArray userIds = new JsonArray();
        for (String user : users) {
            userIds.add(user);
        }
        group.add("org", orgIds);
        group.add("user", userIds);
        // Written straight into backend state, so the group is there the next time the app fetches
        // groups.
        backend.state().getAsJsonArray("custom_groups").add(group);
    }

    @Test
    public void addressBookShowsTheOrgTreeDrillsDownAndSearches() throws Exception {
        ContactsActivity contacts = openContacts();
        View screen = contacts.findViewById(android.R.id.content);
        // Waits for the tree's first load before checking the other top-level entries.
        waitFor(screen, "高一年级");
        assertTrue(StartProgram.texts(screen).containsAll(Arrays.asList("示范中学", "教务处")));

        // Each click drills one level down: grade, then class, then the class's members.
        click(screen, "高一年级");
        waitFor(screen, "高一(1)班");
        click(screen, "高一(1)班");
        waitFor(screen, "赵小红");
        assertTrue(StartProgram.texts(screen).contains("李明"));

        // The search runs on the Enter key, and its results land in their own list,
        // lv_search_result, apart from the tree.
        EditText search = ((SearchEditText) contacts.findViewById(R.id.fm_search_et)).editText;
        search.performClick();
        search.setText("王");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(contacts.findViewById(R.id.lv_search_result), "王老师");
    }

    @Test
    public void theOnlyOrgWithNothingUnderItStillShowsTheAddressBook() throws Exception {
        // the school's one top org, opened at once, has no departments and no members
        JsonArray orgs = backend.state().getAsJsonArray("orgs");
        // Walks backwards so that removing an entry does not shift the ones still to be checked;
        // only orgs whose parent_id is 0 are kept.
        for (int i = orgs.size() - 1; i >= 0; i--) {
            if (!orgs.get(i).getAsJsonObject().get("parent_id").getAsString().equals("0")) {
                orgs.remove(i);
            }
        }
        final View loading = openContacts().findViewById(R.id.act_contacts_list).findViewById(R.id.anan_loading);
        // Passes once the loading view leaves VISIBLE, which shows the empty org did not leave the
        // list loading.
        Program.waitUntil(() -> loading.getVisibility() != View.VISIBLE);
    }

    /** The address book opened at 教务处, once it shows the person. */
    private View officeInContacts(String person) throws Exception {
        View screen = openContacts().findViewById(android.R.id.content);
        // Waits for the top level before opening 教务处, then waits again for the person inside it.
        waitFor(screen, "教务处");
        click(screen, "教务处");
        waitFor(screen, person);
        return screen;
    }

    @Test
    public void userCardShowsThePersonsRowsAndOpensAChat() throws Exception {
        View screen = officeInContacts("王老师");
        click(screen, "王老师");
        UserDetailInfoActivity card = Program.next(UserDetailInfoActivity.class);
        View cardScreen = card.findViewById(android.R.id.content);
        // Waits on the email row before checking the other rows of the card.
        waitFor(cardScreen, "wang@demo.edu");
        assertTrue(StartProgram.texts(cardScreen).toString(), StartProgram.texts(cardScreen).containsAll(
                Arrays.asList("王老师", "示范中学-教务处（教务主任）", "010-62000001", "13800000001")));

        click(cardScreen, "聊天");
        // The chat is started with the person's id and the suffix _demo as its uid extra.
        assertEquals("3001_demo", Program.next(ChatActivity.class).getIntent().getStringExtra("uid"));
    }

    @Test
    public void myClassesListTeachersThenEachStudentWithParents() throws Exception {
        login("20230001");
        // Built directly after login, so it reads the session that login set up.
        MyClassListActivity classes = Robolectric.buildActivity(MyClassListActivity.class).setup().get();
        waitFor(classes.findViewById(android.R.id.content), "高一(1)班");
        click(classes.findViewById(android.R.id.content), "高一(1)班");
        ClassListActivity members = Program.next(ClassListActivity.class);
        View screen = members.findViewById(android.R.id.content);
        waitFor(screen, "赵小红");
        List<String> texts = StartProgram.texts(screen);
        // The indexOf order checks the layout: teachers first, then each student followed by that
        // student's parents, then the next student.
        assertTrue(texts.toString(), texts.indexOf("王老师") < texts.indexOf("李明")
                && texts.indexOf("李明") < texts.indexOf("李明的爸爸") && texts.indexOf("李明的爸爸") < texts.indexOf("赵小红"));
    }

    @Test
    public void customGroupIsCreatedInThePickerAndOpensItsDetail() throws Exception {
        login("20230001");
        CustomOrgListActivity groups = Robolectric.buildActivity(CustomOrgListActivity.class).setup().get();
        waitFor(groups.findViewById(android.R.id.content), "创建");
        // Create opens the receiver picker, not a name prompt.
        click(groups.findViewById(android.R.id.content), "创建");

        SelectUserActivity picker = Program.next(SelectUserActivity.class);
        View screen = picker.findViewById(android.R.id.content);
        waitFor(screen, "教务处");
        click(screen, "教务处");
        // Once the teacher is listed, the row's check box is reached two parents up from the name
        // label and ticked; OK then confirms.
        waitFor(screen, "王老师");
        ((View) find(screen, "王老师").getParent().getParent()).findViewById(R.id.cb_item).performClick();
        picker.findViewById(R.id.btn_act_select_user_ok).performClick();

        // With one teacher chosen, the group is created under the default name 自定义分组1 and its
        // detail opens.
        final NoticeGroupDetailActivity detail = Program.next(NoticeGroupDetailActivity.class);
        waitFor(detail.findViewById(android.R.id.content), "王老师");
        assertTrue(StartProgram.texts(detail.findViewById(android.R.id.content)).contains("自定义分组1"));

        ((ViewGroup) detail.findViewById(R.id.title_right_panel)).getChildAt(0).performClick();
        // The title menu is opened first, then its delete entry, then the confirm button in the
        // second popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.delete_group).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.del).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.isFinishing();
            }
        });
        // After the delete, the detail finishes with result code 11.
        assertEquals(11, shadowOf(detail).getResultCode());
    }

    @Test
    public void noticeReceiversArePickedForPublishingAndACancelledChangeIsRolledBack() throws Exception {
        NoticePublishActivity publish = openPublish();
        SelectUserActivity picker = openPicker(publish, publish.findViewById(R.id.add_btn));
        click(Program.level(picker, "教务处"), "教务处");
        // Program.level returns a picker level once it shows the given name, and Program.box
        // returns the tick box of that name's row.
        Program.box(Program.level(picker, "王老师"), "王老师").performClick();
        summary(picker, "1个人");
        picker.findViewById(R.id.btn_act_select_user_ok).performClick();
        // Resumes the publish screen once the picker is done.
        Program.returnTo(publish, picker);
        // A single receiver is shown by name, not as a count.
        assertEquals("王老师", ((TextView) publish.findViewById(R.id.receiver_count)).getText().toString());

        // the next visit unticks him, then closes and gives the change up: he stays a receiver
        picker = openPicker(publish, publish.findViewById(R.id.add_btn));
        click(Program.level(picker, "教务处"), "教务处");
        View office = Program.level(picker, "王老师");
        // Reopening the picker shows the earlier tick, taken from the shared selection.
        assertEquals(CheckBtnResID.CHECKED.getResId(), boxState(office, "王老师"));
        Program.box(office, "王老师").performClick();
        summary(picker, "");
        click(picker.getWindow().getDecorView(), "关闭");
        // Closing with an unsaved change asks for confirmation first; 确定 leaves and drops the
        // change.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        final SelectUserActivity closing = picker;
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return closing.isFinishing();
            }
        });
        Program.returnTo(publish, picker);
        assertEquals("王老师", ((TextView) publish.findViewById(R.id.receiver_count)).getText().toString());
        // The shared manager still holds the selection from before this visit: the single user
        // 3001.
        assertEquals("{\"user\":[\"3001\"]}", ReceiverSelectionManager.getInstance().buildSelectionJson());
    }

    @Test
    public void filterConditionsChosenInThePickerJoinTheSelection() throws Exception {
        NoticePublishActivity publish = openPublish();
        SelectUserActivity picker = openPicker(publish, publish.findViewById(R.id.add_btn));
        // Its result is not kept; the call only brings the picker's tree up to 教务处 before the
        // filter opens.
        Program.level(picker, "教务处");
        click(picker.getWindow().getDecorView(), "筛选");
        SelectFilterActivity filter = Program.next(SelectFilterActivity.class);
        waitFor(filter.findViewById(android.R.id.content), "男");
        ((CheckBox) find(filter.findViewById(android.R.id.content), "男")).performClick();
        filter.findViewById(R.id.btn_filter_save).performClick();
        // Saving closes the filter screen at once.
        assertTrue(filter.isFinishing());
        Program.returnTo(picker, filter);
        // Once a filter is set, the summary reads 筛选条件.
        summary(picker, "筛选条件");
        // The filters are held URL-encoded; decoded, they are one sex condition whose value lists
        // the key of the ticked option.
        assertEquals("[{\"field\":\"sex\",\"opt\":\"in\",\"value\":[\"boy\"]}]",
                java.net.URLDecoder.decode(ReceiverSelectionManager.getEncodedFilters(), "UTF-8"));
    }

    @Test
    public void aFilterFromAnOlderDraftThatTheServerNoLongerOffersIsLeftOut() throws Exception {
        NoticePublishActivity publish = openPublish();
        SelectUserActivity picker = openPicker(publish, publish.findViewById(R.id.add_btn));
        Program.level(picker, "教务处");
        // Loads a saved filter whose key the server no longer offers. Opening the filter screen
        // must still show the current options and must not close.
        ReceiverSelectionManager.getInstance().loadFilterItem("{\"sex\":[{\"key\":\"gone\",\"name\":\"旧\"}]}");
        click(picker.getWindow().getDecorView(), "筛选");
        SelectFilterActivity filter = Program.next(SelectFilterActivity.class);
        waitFor(filter.findViewById(android.R.id.content), "男");
        assertFalse(filter.isFinishing());
    }

    @Test
    public void aWholeClassTickedMemberByMemberOrAllAtOnceCountsUpToItsParents() throws Exception {
        // The group holds org 120 and user 3001, so it has members at two levels for the
        // part-checked state at the end.
        customGroup("年级组", new String[]{"120"}, "3001");
        NoticePublishActivity publish = openPublish();
        SelectUserActivity picker = openPicker(publish, publish.findViewById(R.id.add_btn));
        click(Program.level(picker, "年级组"), "年级组");
        click(Program.level(picker, "高一年级"), "高一年级");
        click(Program.level(picker, "高一(1)班"), "高一(1)班");
        // The class level, found by one of its students' names.
        View grade = Program.level(picker, "赵小红");

        // one of two: the class is part-chosen, its check-all stays off
        Program.box(grade, "李明").performClick();
        CheckBox all = (CheckBox) grade.findViewById(R.id.cb_item_check_all);
        assertFalse(all.isChecked());
        summary(picker, "1个人");

        // check-all over the part-chosen class: the class stands for its members, and as the only
        // child of the grade it makes the grade chosen too
        all.performClick();
        summary(picker, "1个组织");
        // Polled rather than read once, so the check waits until the built selection holds the org
        // entry.
        Program.waitUntil(() -> new JSONObject(ReceiverSelectionManager.getInstance().buildSelectionJson()).has("org"));
        JSONObject sent = new JSONObject(ReceiverSelectionManager.getInstance().buildSelectionJson());
        assertEquals("120", sent.getJSONArray("org").getJSONObject(0).getString("org"));
        // The chosen members are folded into the org, so no user list is sent.
        assertFalse(sent.has("user"));

        // back at the top, the group with one of its two members chosen shows part-checked
        picker.findViewById(R.id.act_select_user_exit).performClick();
        assertEquals(CheckBtnResID.CHECKED_PART.getResId(), boxState(Program.level(picker, "年级组"), "年级组"));
    }

    /** 张老师's 语文组, opened from his list of custom groups once it shows its member 王老师. */
    private NoticeGroupDetailActivity detailOfTheChineseGroup() throws Exception {
        login("20230001");
        CustomOrgListActivity groups = Robolectric.buildActivity(CustomOrgListActivity.class).setup().get();
        // Waits for the group the caller added with customGroup, then for its member 王老师 in the
        // detail.
        waitFor(groups.findViewById(android.R.id.content), "语文组");
        click(groups.findViewById(android.R.id.content), "语文组");
        NoticeGroupDetailActivity detail = Program.next(NoticeGroupDetailActivity.class);
        waitFor(detail.findViewById(android.R.id.content), "王老师");
        return detail;
    }

    @Test
    public void groupMembersAreAddedThroughThePickerAndRemovedInDeleteMode() throws Exception {
        customGroup("语文组", new String[0], "3001");
        NoticeGroupDetailActivity detail = detailOfTheChineseGroup();

        // add: the member list, its add button, the picker in its add-members mode
        click(detail.findViewById(android.R.id.content), "添加");
        NoticeGroupListActivity members = Program.next(NoticeGroupListActivity.class);
        waitFor(members.findViewById(android.R.id.content), "王老师");
        // The add button is found by its label anywhere in the window, title bar included.
        SelectUserActivity picker = openPicker(members, find(members.getWindow().getDecorView(), "添加"));
        // Program.pick opens 教务处, chooses 张老师 and confirms in one step.
        Program.pick(picker, "教务处", "张老师");
        final SelectUserActivity adding = picker;
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adding.isFinishing();
            }
        });
        // In add-members mode the picker finishes with result code 10.
        assertEquals(10, shadowOf(picker).getResultCode());
        // The new member is stored after the existing one.
        assertEquals("[\"3001\",\"1001\"]", backend.state().getAsJsonArray("custom_groups").get(0).getAsJsonObject().get("user").toString());
        Program.returnTo(members, picker);
        waitFor(members.findViewById(android.R.id.content), "张老师");
        // The member list is closed by hand and the detail resumed, and the next wait shows the
        // detail now lists the added member.
        members.finish();
        Program.returnTo(detail, members);

        // delete: tick 王老师 in the delete-mode list and delete him
        waitFor(detail.findViewById(android.R.id.content), "张老师");
        click(detail.findViewById(android.R.id.content), "删除");
        final NoticeGroupListActivity deleting = Program.next(NoticeGroupListActivity.class);
        // The same list activity opens in delete mode, titled 删除成员.
        assertTrue(StartProgram.texts(deleting.getWindow().getDecorView()).contains("删除成员"));
        waitFor(deleting.findViewById(android.R.id.content), "王老师");
        View delete = find(deleting.getWindow().getDecorView(), "删除");
        // Delete stays disabled until at least one row is ticked.
        assertFalse(delete.isEnabled());
        ListView list = (ListView) deleting.findViewById(R.id.common_swipe_list_lv);
        View row = (View) find(list, "王老师").getParent();
        // Climbs to the row that is a direct child of the list; that row is passed to
        // performItemClick together with its position.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        list.performItemClick(row, list.getPositionForView(row), 0);
        assertTrue(delete.isEnabled());
        delete.performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return deleting.isFinishing();
            }
        });
        // Only the member added earlier remains in the stored group.
        assertEquals("[\"1001\"]", backend.state().getAsJsonArray("custom_groups").get(0).getAsJsonObject().get("user").toString());
    }

    @Test
    public void aReceivedNoticeIsRelayedToThePickedReceivers() throws Exception {
        JsonObject sports = null;
        // Notice 502 is expected in the backend state; the edits below make it a notice from 李明 to
        // the logged-in teacher.
        for (JsonElement notice : backend.state().getAsJsonArray("notices")) {
            if (notice.getAsJsonObject().get("msg_id").getAsString().equals("502")) {
                sports = notice.getAsJsonObject();
            }
        }
        // 李明 sent it to 张老师
        sports.addProperty("send_uid", "1002");
        sports.getAsJsonArray("recipients").add("1001");
        JsonArray pending = new JsonArray();
        pending.add("502");
        // Marks 502 as pending for the account, so the fetch that the push triggers delivers it.
        backend.user("20230001").getAsJsonObject("pending").add("msg_id", pending);
        MainActivity main = login("20230001");
        main.findViewById(R.id.tab_notice).performClick();
        // the push that tells the program to fetch what waits for it
        Program.push("{}");
        View list = main.findViewById(R.id.notice_list_history);
        waitFor(list, "运动会报名");
        click(list, "运动会报名");
        NoticeDetailActivity detail = Program.next(NoticeDetailActivity.class);
        waitFor(detail.findViewById(android.R.id.content), "秋季运动会开始报名。");
        detail.findViewById(R.id.top_panel).findViewById(R.id.title_right_panel).performClick();
        // The title menu's relay entry opens the picker in relay mode, whose window shows 转发.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.relay_panel).performClick();

        final SelectUserActivity picker = Program.next(SelectUserActivity.class);
        assertTrue(StartProgram.texts(picker.getWindow().getDecorView()).contains("转发"));
        Program.pick(picker, "教务处", "王老师");
        // The relay is confirmed in the dialog the picker opens.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "转发");
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picker.isFinishing();
            }
        });
        final JsonArray notices = backend.state().getAsJsonArray("notices");
        // Counted before the detail resumes. The wait passes once a new notice is stored, and the
        // last notice is then taken as the relay.
        final int before = notices.size();
        Program.returnTo(detail, picker);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notices.size() > before;
            }
        });
        JsonObject relayed = notices.get(notices.size() - 1).getAsJsonObject();
        assertEquals("[\"3001\"]", relayed.get("recipients").toString());
        // The stored title is URL-encoded.
        assertEquals("运动会报名", java.net.URLDecoder.decode(relayed.get("title").getAsString(), "UTF-8"));
    }

    @Test
    public void aReceiverFoundBySearchInThePickerIsAmongTheSelected() throws Exception {
        NoticePublishActivity publish = openPublish();
        SelectUserActivity picker = openPicker(publish, publish.findViewById(R.id.add_btn));
        Program.level(picker, "教务处");
        EditText search = ((SearchEditText) picker.findViewById(R.id.fm_search_et)).editText;
        search.performClick();
        // the student numbers find teachers and students alike; only teachers bear the flag
        search.setText("2023000");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        View results = picker.findViewById(R.id.lv_search_result);
        waitFor(results, "赵小红");
        // Index 2 of getCompoundDrawables is the end drawable: the teacher's result row has one
        // and the student's has none.
        assertNotNull(((TextView) find(results, "王老师")).getCompoundDrawables()[2]);
        assertNull(((TextView) find(results, "赵小红")).getCompoundDrawables()[2]);
        Program.box(results, "赵小红").performClick();
        summary(picker, "1个人");

        // Opens the list of everything chosen so far, which must include the pick made from the
        // search results.
        picker.findViewById(R.id.ll_act_select_user_selected).performClick();
        SelectedUserActivity selected = Program.next(SelectedUserActivity.class);
        waitFor(selected.findViewById(android.R.id.content), "赵小红");
    }

    @Test
    public void aCustomGroupIsRenamedAndANoticeIsStartedForIt() throws Exception {
        customGroup("语文组", new String[0], "3001");
        final NoticeGroupDetailActivity detail = detailOfTheChineseGroup();

        detail.findViewById(R.id.ll_chat_group_name).performClick();
        final ContentInputActivity input = Program.next(ContentInputActivity.class);
        ((EditText) input.findViewById(R.id.inputEt)).setText("数学组");
        // Confirming the new name saves it and closes the input screen.
        click(input.getWindow().getDecorView(), "完成");
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return input.isFinishing();
            }
        });
        Program.returnTo(detail, input);
        // The detail shows the new name after it resumes.
        assertEquals("数学组", ((TextView) detail.findViewById(R.id.tv_chat_group_name)).getText().toString());
        JsonObject stored = backend.state().getAsJsonArray("custom_groups").get(0).getAsJsonObject();
        // The stored group name is URL-encoded.
        assertEquals("数学组", java.net.URLDecoder.decode(stored.get("group_name").getAsString(), "UTF-8"));

        // Lets a second pass, as in openPicker, so the notice button accepts the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        detail.findViewById(R.id.act_notice_group_detail_btn_notice).performClick();
        final NoticePublishActivity publish = Program.next(NoticePublishActivity.class);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The publish screen fills its receiver line with the group's name.
                return "数学组".equals(((TextView) publish.findViewById(R.id.receiver_count)).getText().toString());
            }
        });
        detail.finish();
        // Finishing the detail afterwards gives result code 12.
        assertEquals(12, shadowOf(detail).getResultCode());
    }

    @Test
    public void theOwnCardEditsTheProfileAndTheAvatarOpensItsPreview() throws Exception {
        View screen = officeInContacts("张老师");
        click(screen, "张老师");
        UserDetailInfoActivity card = Program.next(UserDetailInfoActivity.class);
        // This card is the logged-in teacher's own card, so it offers profile editing.
        waitFor(card.findViewById(android.R.id.content), "修改个人资料");
        click(card.findViewById(android.R.id.content), "修改个人资料");
        Program.next(UserInfoEditActivity.class);
        card.findViewById(R.id.card_personal_head).performClick();
        HeadPreviewActivity preview = Program.next(HeadPreviewActivity.class);
        // The avatar preview receives the user bean of id 1001, the logged-in account.
        assertEquals("1001", ((com.prirarix.whistle.common.entity.UserBean) preview.getIntent()
                .getSerializableExtra("user_info")).getUser_id());
    }

    @Test
    public void anAuthorityOpensTheOrgsItReachesAndSendsItsLabelWithThem() throws Exception {
        NoticePublishActivity publish = openPublish();
        SelectUserActivity picker = openPicker(publish, publish.findViewById(R.id.add_btn));
        // 年级通知 is an authority entry; opening it lists the orgs it reaches.
        click(Program.level(picker, "年级通知"), "年级通知");
        click(Program.level(picker, "高一年级"), "高一年级");
        View grade = Program.level(picker, "高一(1)班");
        // the grade's only class: the grade is chosen, not the authority above it
        Program.box(grade, "高一(1)班").performClick();
        summary(picker, "1个组织");
        JSONObject sent = new JSONObject(ReceiverSelectionManager.getInstance().buildSelectionJson());
        assertEquals("120", sent.getJSONArray("org").getJSONObject(0).getString("org"));
        // The org is sent together with the authority's label, student.
        assertEquals("student", sent.getJSONArray("org").getJSONObject(0).getString("auth"));
    }

    @Test
    public void aGroupNameTakenMeanwhileIsRefusedAndThePickerStaysOpen() throws Exception {
        login("20230001");
        CustomOrgListActivity groups = Robolectric.buildActivity(CustomOrgListActivity.class).setup().get();
        waitFor(groups.findViewById(android.R.id.content), "创建");
        // another device of 张老师's creates the group the default name would give
        customGroup("自定义分组1", new String[0], "3001");
        // The default name is now taken, so the create request after picking is refused with a
        // toast and the picker stays open.
        click(groups.findViewById(android.R.id.content), "创建");

        SelectUserActivity picker = Program.next(SelectUserActivity.class);
        Program.pick(picker, "教务处", "张老师");
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast("创建分组失败");
            }
        });
        assertFalse(picker.isFinishing());
        // Only the group added meanwhile exists; no second group was stored.
        assertEquals(1, backend.state().getAsJsonArray("custom_groups").size());
    }

    @Test
    public void aRenameToAnotherGroupsNameIsRefusedAndTheOldNameStays() throws Exception {
        customGroup("语文组", new String[0], "3001");
        customGroup("数学组", new String[0], "1001");
        // Gives the second group its own id, since customGroup always writes 1.
        backend.state().getAsJsonArray("custom_groups").get(1).getAsJsonObject().addProperty("group_id", "2");
        NoticeGroupDetailActivity detail = detailOfTheChineseGroup();

        detail.findViewById(R.id.ll_chat_group_name).performClick();
        ContentInputActivity input = Program.next(ContentInputActivity.class);
        ((EditText) input.findViewById(R.id.inputEt)).setText("数学组");
        click(input.getWindow().getDecorView(), "完成");
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast("修改失败");
            }
        });
        assertFalse(input.isFinishing());
        // The stored name of the first group is unchanged.
        assertEquals("语文组", backend.state().getAsJsonArray("custom_groups").get(0).getAsJsonObject().get("group_name").getAsString());
    }

    @Test
    public void aGroupDeletedElsewhereCannotBeDeletedAgainAndItsScreenStays() throws Exception {
        customGroup("语文组", new String[0], "3001");
        NoticeGroupDetailActivity detail = detailOfTheChineseGroup();
        // The group is removed only after the detail has shown it, so the delete that follows
        // targets a group the backend no longer has.
        backend.state().getAsJsonArray("custom_groups").remove(0);

        ((ViewGroup) detail.findViewById(R.id.title_right_panel)).getChildAt(0).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.delete_group).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.del).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast("删除失败");
            }
        });
        assertFalse(detail.isFinishing());
    }

    @Test
    public void aPersonGoneFromTheServerKeepsTheCardFromTheListAndSaysTheRefreshFailed() throws Exception {
        View screen = officeInContacts("王老师");
        // Drops the first people entry after the list has shown. The card then fails to refresh
        // its email and phone, but still shows the name it was opened with.
        backend.state().getAsJsonArray("people").remove(0);
        click(screen, "王老师");
        UserDetailInfoActivity card = Program.next(UserDetailInfoActivity.class);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast("邮箱电话更新失败，请重试");
            }
        });
        assertTrue(StartProgram.texts(card.findViewById(android.R.id.content)).contains("王老师"));
    }

    @Test
    public void aMemberSwipedAsideInTheMemberListIsDeleted() throws Exception {
        // This group also has org 121, which the member list shows by name next to the teachers.
        customGroup("语文组", new String[]{"121"}, "3001", "1001");
        NoticeGroupDetailActivity detail = detailOfTheChineseGroup();
        click(detail.findViewById(android.R.id.content), "添加");
        NoticeGroupListActivity members = Program.next(NoticeGroupListActivity.class);
        waitFor(members.findViewById(android.R.id.content), "王老师");
        // an org's row shows its name, as a teacher's does
        waitFor(members.findViewById(android.R.id.content), "高一(1)班");

        ListView list = (ListView) members.findViewById(R.id.common_swipe_list_lv);
        // Lets the list lay out its rows, so the row's top and height are set before the swipe is
        // computed.
        shadowOf(Looper.getMainLooper()).idle();
        View row = find(list, "王老师");
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        // The swipe runs along the row's vertical middle, from 10 px inside the right edge to 10
        // px from the left, in steps 10 ms apart.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, y, 0));
        // Lifting the finger leaves the row's hidden action shown; the first child of the row's
        // second child is tapped next.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10, y, 0));
        ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0).performClick();
        final NoticeGroupListActivity shown = members;
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !StartProgram.texts(shown.findViewById(android.R.id.content)).contains("王老师");
            }
        });
        // Only 1001 remains in the stored group.
        assertEquals("[\"1001\"]", backend.state().getAsJsonArray("custom_groups").get(0).getAsJsonObject().get("user").toString());
        // The other member is still listed after the delete.
        assertTrue(StartProgram.texts(members.findViewById(android.R.id.content)).contains("张老师"));
    }
}
