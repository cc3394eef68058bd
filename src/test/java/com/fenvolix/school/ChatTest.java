package com.fenvolix.school;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.prirarix.whistle.R;
import com.prirarix.whistle.module.chat.view.ChatActivity;
import com.prirarix.whistle.module.chat.view.UserGroupDetailActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat: the chat tab, the chat screen, the message rows and the group screens, with the IM
 * stand-in delivering what another user sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private BackendServer backend;
    private String teacherJid;
    private String studentJid;

    @Before
    public void setUp() throws Exception {
        backend = Program.start();
        teacherJid = backend.user("20230001").get("jid").getAsString();
        studentJid = backend.user("20230002").get("jid").getAsString();
    }

    /** What the IM server does when another user sends: the message arrives at this device. */
    private static EMMessage deliver(String from, String to, EMMessage.ChatType type, String text) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom(from);
        message.setTo(to);
        message.setChatType(type);
        message.addBody(new EMTextMessageBody(text));
        EMClient.getInstance().chatManager().receiveMessages(Collections.singletonList(message));
        return message;
    }

    private static void waitFor(final View view, final String... texts) throws Exception {
        try {
            waitShown(view, texts);
        } catch (AssertionError e) {
            throw new AssertionError("shown: " + StartProgram.texts(view), e);
        }
    }

    private static void waitShown(final View view, final String... texts) throws Exception {
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> shown = StartProgram.texts(view);
                for (String text : texts) {
                    if (!shown.contains(text)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** The visible view showing exactly this text. */
    private static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The student on the chat tab, with a message from the teacher; the tab's row is tapped. */
    private ChatActivity openChatFromTheChatTab(String text) throws Exception {
        MainActivity main = Program.loginAs("示范中学", "20230002", "123456");
        main.findViewById(R.id.tab_chat).performClick();
        deliver(teacherJid, studentJid, EMMessage.ChatType.Chat, text);
        View content = main.findViewById(android.R.id.content);
        waitFor(content, "张老师", text, "1");
        content.findViewById(R.id.item_container).performClick();
        ChatActivity chat = Program.next(ChatActivity.class);
        waitFor(chat.findViewById(android.R.id.content), text);
        return chat;
    }

    @Test
    public void aTextFromTheTeacherShowsUnreadOnTheStudentsChatTabUntilMarkedRead() throws Exception {
        MainActivity main = Program.loginAs("示范中学", "20230002", "123456");
        main.findViewById(R.id.tab_chat).performClick();
        deliver(teacherJid, studentJid, EMMessage.ChatType.Chat, "明天交作业");
        View content = main.findViewById(android.R.id.content);
        waitFor(content, "张老师", "明天交作业", "1");

        content.findViewById(R.id.notice_item_set_read).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, EMClient.getInstance().chatManager().getConversation(teacherJid).getUnreadMsgCount());
        assertFalse(StartProgram.texts(content).contains("1"));
    }

    @Test
    public void theChatScreenSendsTheTypedTextToTheOtherUser() throws Exception {
        ChatActivity chat = openChatFromTheChatTab("明天交作业");
        View content = chat.findViewById(android.R.id.content);
        EditText input = (EditText) ((ViewGroup) viewWithText(content, "发送").getParent()).getChildAt(0);
        input.setText("收到");
        viewWithText(content, "发送").performClick();
        waitFor(content, "明天交作业", "收到");

        EMMessage sent = EMClient.getInstance().chatManager().getConversation(teacherJid).getLastMessage();
        assertEquals("收到", ((EMTextMessageBody) sent.getBody()).getMessage());
        assertEquals(studentJid, sent.getFrom());
        assertEquals(EMMessage.Status.SUCCESS, sent.status());
    }

    @Test
    public void longPressingAMessageOffersDeleteWhichRemovesIt() throws Exception {
        ChatActivity chat = openChatFromTheChatTab("明天交作业");
        viewWithText(chat.findViewById(android.R.id.content), "明天交作业").performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_delete).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(null, EMClient.getInstance().chatManager().getConversation(teacherJid));
        assertFalse(StartProgram.texts(chat.findViewById(android.R.id.content)).contains("明天交作业"));
    }

    @Test
    public void aMessageNeedingANewerAppShowsTheUpdateHint() throws Exception {
        MainActivity main = Program.loginAs("示范中学", "20230002", "123456");
        main.findViewById(R.id.tab_chat).performClick();
        deliver(teacherJid, studentJid, EMMessage.ChatType.Chat, "旧版也能看").setAttribute("new_min_requirement", "{\"android\":\"5.3\"}");
        deliver(teacherJid, studentJid, EMMessage.ChatType.Chat, "新功能消息").setAttribute("min_requirement", "{\"android\":\"9.1\"}");
        View content = main.findViewById(android.R.id.content);
        waitFor(content, "张老师");
        content.findViewById(R.id.item_container).performClick();
        View chat = Program.next(ChatActivity.class).findViewById(android.R.id.content);
        waitFor(chat, "旧版也能看", "当前版本不支持此消息，请升级到最新版本");
        assertFalse(StartProgram.texts(chat).contains("新功能消息"));
    }

}
