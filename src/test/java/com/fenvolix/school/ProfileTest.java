package com.fenvolix.school;

import android.content.Intent;
import android.widget.ListView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.widget.ContactInputView;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.prirarix.whistle.module.myinfo.view.EditContactActivity;
import com.prirarix.whistle.module.myinfo.view.UserInfoEditActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My info: the personal page from the "mine" tab, and editing the contact details.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Program.start();
    }

    /** The "mine" tab's 个人资料 entry, as a user taps it. */
    private UserInfoEditActivity openMyInfo() throws Exception {
        MainActivity main = Program.loginAs("示范中学", "20230001", "123456");
        main.findViewById(R.id.tab_mine).performClick();
        final ListView mine = (ListView) main.findViewById(R.id.lv_mine);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mine.getChildCount() > 0;
            }
        });
        for (int i = 0; i < mine.getChildCount(); i++) {
            if (StartProgram.texts(mine.getChildAt(i)).contains("个人资料")) {
                mine.performItemClick(mine.getChildAt(i), i, i);
            }
        }
        return Program.next(UserInfoEditActivity.class);
    }

    @Test
    public void personalPageShowsTheUser() throws Exception {
        List<String> texts = StartProgram.texts(openMyInfo().findViewById(android.R.id.content));
        assertTrue(texts.toString(), texts.contains("张老师"));
        assertTrue(texts.toString(), texts.contains("20230001"));
    }

    @Test
    public void editedContactDetailsAreCheckedAndSaved() throws Exception {
        UserInfoEditActivity info = openMyInfo();
        info.findViewById(R.id.btn_edit_contact).performClick();
        Intent edit = shadowOf(info).getNextStartedActivityForResult().intent;
        final EditContactActivity editor = Robolectric.buildActivity(EditContactActivity.class, edit).setup().get();
        ContactInputView email = (ContactInputView) editor.findViewById(R.id.civ_email);

        email.setInputText("not-an-address");
        editor.rightView.performClick();
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        email.setInputText("teacher@demo.example");
        editor.rightView.performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return editor.isFinishing();
            }
        });
        assertEquals("teacher@demo.example", backend.user("20230001").get("email").getAsString());
    }
}
