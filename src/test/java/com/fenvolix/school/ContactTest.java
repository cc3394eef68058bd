package com.fenvolix.school;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.widget.SearchEditText;
import com.prirarix.whistle.module.chat.view.ChatActivity;
import com.prirarix.whistle.module.contact.view.ClassListActivity;
import com.prirarix.whistle.module.contact.view.ContactsActivity;
import com.prirarix.whistle.module.contact.view.CustomOrgListActivity;
import com.prirarix.whistle.module.contact.view.NoticeGroupDetailActivity;
import com.prirarix.whistle.module.contact.view.SelectUserActivity;
import com.prirarix.whistle.module.contact.view.MyClassListActivity;
import com.prirarix.whistle.module.contact.view.UserDetailInfoActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contacts: the address book, the user card, the receiver picker, custom groups and classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ContactTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Program.start();
    }

    /** Launcher, guide, the school chosen on the login screen, and login to the main screen. */
    private MainActivity login(String user) throws Exception {
        return Program.loginAs("示范中学", user, "123456");
    }

    /** Runs the looper until the view shows the text. */
    private static void waitFor(final View view, final String text) throws Exception {
        try {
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
        View found = find(root, text);
        while (!found.isClickable()) {
            found = (View) found.getParent();
        }
        found.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = find(((ViewGroup) view).getChildAt(i), text);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return StartProgram.texts(view).size() == 1 && StartProgram.texts(view).contains(text) ? view : null;
    }

    /** The address book from the home page's "more" popup. */
    private ContactsActivity openContacts() throws Exception {
        MainActivity main = login("20230001");
        main.findViewById(R.id.main_title_right_panel).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_start_contacts).performClick();
        return Program.next(ContactsActivity.class);
    }

    @Test
    public void addressBookShowsTheOrgTreeDrillsDownAndSearches() throws Exception {
        ContactsActivity contacts = openContacts();
        View screen = contacts.findViewById(android.R.id.content);
        waitFor(screen, "高一年级");
        assertTrue(StartProgram.texts(screen).containsAll(Arrays.asList("示范中学", "教务处")));

        click(screen, "高一年级");
        waitFor(screen, "高一(1)班");
        click(screen, "高一(1)班");
        waitFor(screen, "赵小红");
        assertTrue(StartProgram.texts(screen).contains("李明"));

        EditText search = ((SearchEditText) contacts.findViewById(R.id.fm_search_et)).editText;
        search.performClick();
        search.setText("王");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(contacts.findViewById(R.id.lv_search_result), "王老师");
    }

    @Test
    public void userCardShowsThePersonsRowsAndOpensAChat() throws Exception {
        ContactsActivity contacts = openContacts();
        View screen = contacts.findViewById(android.R.id.content);
        waitFor(screen, "教务处");
        click(screen, "教务处");
        waitFor(screen, "王老师");
        click(screen, "王老师");
        UserDetailInfoActivity card = Program.next(UserDetailInfoActivity.class);
        View cardScreen = card.findViewById(android.R.id.content);
        waitFor(cardScreen, "wang@demo.edu");
        assertTrue(StartProgram.texts(cardScreen).toString(), StartProgram.texts(cardScreen).containsAll(
                Arrays.asList("王老师", "示范中学-教务处（教务主任）", "010-62000001", "13800000001")));

        click(cardScreen, "聊天");
        assertEquals("3001_demo", Program.next(ChatActivity.class).getIntent().getStringExtra("uid"));
    }

    @Test
    public void myClassesListTeachersThenEachStudentWithParents() throws Exception {
        login("20230001");
        MyClassListActivity classes = Robolectric.buildActivity(MyClassListActivity.class).setup().get();
        waitFor(classes.findViewById(android.R.id.content), "高一(1)班");
        click(classes.findViewById(android.R.id.content), "高一(1)班");
        ClassListActivity members = Program.next(ClassListActivity.class);
        View screen = members.findViewById(android.R.id.content);
        waitFor(screen, "赵小红");
        List<String> texts = StartProgram.texts(screen);
        assertTrue(texts.toString(), texts.indexOf("王老师") < texts.indexOf("李明")
                && texts.indexOf("李明") < texts.indexOf("李明的爸爸") && texts.indexOf("李明的爸爸") < texts.indexOf("赵小红"));
    }

    @Test
    public void customGroupIsCreatedInThePickerAndOpensItsDetail() throws Exception {
        login("20230001");
        CustomOrgListActivity groups = Robolectric.buildActivity(CustomOrgListActivity.class).setup().get();
        waitFor(groups.findViewById(android.R.id.content), "创建");
        click(groups.findViewById(android.R.id.content), "创建");

        SelectUserActivity picker = Program.next(SelectUserActivity.class);
        View screen = picker.findViewById(android.R.id.content);
        waitFor(screen, "教务处");
        click(screen, "教务处");
        waitFor(screen, "王老师");
        ((View) find(screen, "王老师").getParent().getParent()).findViewById(R.id.cb_item).performClick();
        picker.findViewById(R.id.btn_act_select_user_ok).performClick();

        final NoticeGroupDetailActivity detail = Program.next(NoticeGroupDetailActivity.class);
        waitFor(detail.findViewById(android.R.id.content), "王老师");
        assertTrue(StartProgram.texts(detail.findViewById(android.R.id.content)).contains("自定义分组1"));

        ((ViewGroup) detail.findViewById(R.id.title_right_panel)).getChildAt(0).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.delete_group).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.del).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.isFinishing();
            }
        });
        assertEquals(11, shadowOf(detail).getResultCode());
    }
}
