/*
 * Robolectric tests that drive the app's chat features end to end by clicking views found through
 * their shown text, with a fresh backend started before each test and stopped after it. Messages
 * from other users are injected through EMClient's chat manager by deliver, deliverFile and
 * deliverVoice. The backend's JSON state (the im_groups and im_offline arrays) is read and edited
 * directly to change groups or to inspect queued messages. The helpers build on each other:
 * studentsChatTab logs in and opens the chat tab, chatTabWith adds a teacher message to it, and
 * openRow taps the row and waits for the ChatActivity. Every wait on shown text goes through
 * waitFor, so a failure reports what the screen actually showed.
 */
package com.fenvolix.school;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.os.Environment;
import android.widget.ListView;

import com.google.common.io.ByteStreams;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prirarix.whistle.module.login.view.LoginActivity;
import com.prirarix.whistle.module.mainpage.menu.MainPageItem;
import com.prirarix.whistle.module.notice.view.AttachmentSelectActivity;
import com.prirarix.whistle.module.setting.view.SettingActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.prirarix.baselib.util.LogPaths;
import com.prirarix.baselib.widget.SettingSwitch;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.utils.VoicePlayer;
import com.prirarix.whistle.module.album.view.AlbumPreviewActivity;
import com.prirarix.whistle.module.browser.view.OpenFileActivity;
import com.prirarix.whistle.module.chat.view.ChatActivity;
import com.prirarix.whistle.module.chat.view.ChatGroupNameActivity;
import com.prirarix.whistle.module.contact.view.ContactsActivity;
import com.prirarix.whistle.module.contact.view.UserDetailInfoActivity;
import com.prirarix.whistle.module.chat.view.PickAtUserActivity;
import com.prirarix.whistle.module.chat.view.UserGroupDetailActivity;
import com.prirarix.whistle.module.chat.view.UserGroupMemberListActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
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
    /**
     * Handle returned by Program.start; url() is the base for uploads and file links, and state()
     * exposes the JSON that tests read and modify.
     */
    private BackendServer backend;
    /**
     * Looked up in setUp from the account number, so it is only valid after setUp has run; most
     * deliveries use the teacher as sender.
     */
    private String teacherJid;
    private String studentJid;

    @Before
    public void setUp() throws Exception {
        // A new backend for each test keeps edits to groups and offline queues from carrying over
        // into the next test.
        backend = Program.start();
        // Each user record carries its IM id under the jid key.
        teacherJid = backend.user("20230001").get("jid").getAsString();
        studentJid = backend.user("20230002").get("jid").getAsString();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones, so the next test's start finds nothing
        // left running.
        Program.stop();
    }

    /** What the IM server does when another user sends: the message arrives at this device. */
    private static EMMessage deliver(String from, String to, EMMessage.ChatType type, String text) {
        // For a single chat the conversation is later found under the sender's jid
        // (getConversation(teacherJid)); for a group chat it is found under the group id passed as
        // to.
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom(from);
        message.setTo(to);
        message.setChatType(type);
        message.addBody(new EMTextMessageBody(text));
        // The message goes in as a one-element batch through the same receiveMessages entry point
        // as any incoming batch; it is returned so callers can set attributes on it or check it
        // later.
        EMClient.getInstance().chatManager().receiveMessages(Collections.singletonList(message));
        return message;
    }

    /**
     * Wraps waitShown, and on failure rethrows with the list of texts the view shows at that
     * moment, keeping the original error as the cause.
     */
    private static void waitFor(final View view, final String... texts) throws Exception {
        try {
            waitShown(view, texts);
        } catch (AssertionError e) {
            throw new AssertionError("shown: " + StartProgram.texts(view), e);
        }
    }

    /**
     * The condition holds only when every requested text equals a whole entry of texts(view); "1"
     * does not match "12", and with no texts it holds at once.
     */
    private static void waitShown(final View view, final String... texts) throws Exception {
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Recollected on each call, so later UI updates under the same root are seen.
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

    /** 李明 logged in, on his chat tab. */
    private static View studentsChatTab() throws Exception {
        // Logs in as the student account with school, account number and password, and gets the
        // resulting main screen.
        MainActivity main = Program.loginAs("示范中学", "20230002", "123456");
        // The chat tab has to be selected first so the conversation list is under the returned
        // root.
        main.findViewById(R.id.tab_chat).performClick();
        // Later deliveries update views below this same root, so callers can keep it and poll it.
        return main.findViewById(android.R.id.content);
    }

    /** Taps the chat tab's conversation row; the chat opens showing the text. */
    private static ChatActivity openRow(View tab, String text) throws Exception {
        // findViewById returns the first row in traversal order; with several conversations that
        // is the top one, which the ordering test shows is the newest.
        tab.findViewById(R.id.item_container).performClick();
        ChatActivity chat = Program.next(ChatActivity.class);
        // Returns only once the chat has loaded the given message.
        waitFor(chat.findViewById(android.R.id.content), text);
        return chat;
    }

    /** The student's chat tab, once the message from the teacher shows on it unread. */
    private View chatTabWith(String text) throws Exception {
        View content = studentsChatTab();
        deliver(teacherJid, studentJid, EMMessage.ChatType.Chat, text);
        // "1" is the unread badge for the single delivered message; waiting for it makes sure the
        // tab has counted the message before the test acts.
        waitFor(content, "张老师", text, "1");
        return content;
    }

    /** The student on the chat tab, with a message from the teacher; the tab's row is tapped. */
    private ChatActivity openChatFromTheChatTab(String text) throws Exception {
        return openRow(chatTabWith(text), text);
    }

    /** The student on the chat tab, with a message in the class group; the group chat is opened. */
    private ChatActivity openGroupChatFromTheChatTab() throws Exception {
        View content = studentsChatTab();
        // The recipient is the group id, so the message lands in the group conversation rather
        // than the teacher's one-to-one chat.
        deliver(teacherJid, "g_demo_c23", EMMessage.ChatType.GroupChat, "家长会改到周五");
        // The row shows the group name; the message text itself is checked inside the chat by
        // openRow.
        waitFor(content, "初二(3)班家校群");
        return openRow(content, "家长会改到周五");
    }

    @Test
    public void aTextFromTheTeacherShowsUnreadOnTheStudentsChatTabUntilMarkedRead() throws Exception {
        View content = chatTabWith("明天交作业");
        // The row's mark-read action.
        content.findViewById(R.id.notice_item_set_read).performClick();
        // Runs the UI work the click posted before the assertions look at it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, EMClient.getInstance().chatManager().getConversation(teacherJid).getUnreadMsgCount());
        // The badge is gone when no shown text is exactly "1".
        assertFalse(StartProgram.texts(content).contains("1"));
    }

    @Test
    public void theChatScreenSendsTheTypedTextToTheOtherUser() throws Exception {
        ChatActivity chat = openChatFromTheChatTab("明天交作业");
        View content = chat.findViewById(android.R.id.content);
        // The input is found as the first child of the send button's parent, so it depends on that
        // layout order; inputOf uses the same lookup.
        EditText input = (EditText) ((ViewGroup) Program.shown(content, "发送").getParent()).getChildAt(0);
        input.setText("收到");
        Program.shown(content, "发送").performClick();
        waitFor(content, "明天交作业", "收到");

        // The teacher's conversation holds both directions, so its last message is the reply just
        // sent.
        EMMessage sent = EMClient.getInstance().chatManager().getConversation(teacherJid).getLastMessage();
        assertEquals("收到", ((EMTextMessageBody) sent.getBody()).getMessage());
        assertEquals(studentJid, sent.getFrom());
        // SUCCESS shows the send went through against the backend, not just that the message was
        // added locally.
        assertEquals(EMMessage.Status.SUCCESS, sent.status());
    }

    @Test
    public void longPressingAMessageOffersCopyAndDelete() throws Exception {
        ChatActivity chat = openChatFromTheChatTab("明天交作业");
        Program.shown(chat.findViewById(android.R.id.content), "明天交作业").performLongClick();
        // The copy item sits in the popup that the long press opened; the latest popup of the
        // application is that one.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("明天交作业", clipboard.getText().toString());

        // A second long press opens a new popup, so getLatestPopupWindow returns the menu that
        // holds the delete item.
        Program.shown(chat.findViewById(android.R.id.content), "明天交作业").performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_delete).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Deleting the only message leaves no conversation at all: getConversation returns null
        // rather than an empty one.
        assertEquals(null, EMClient.getInstance().chatManager().getConversation(teacherJid));
        assertFalse(StartProgram.texts(chat.findViewById(android.R.id.content)).contains("明天交作业"));
    }

    @Test
    public void aMessageNeedingANewerAppShowsTheUpdateHint() throws Exception {
        View content = studentsChatTab();
        // The attributes are set on the returned message after it was handed to receiveMessages;
        // the test expects this message to show its own text and the next one to be replaced by
        // the update hint.
        deliver(teacherJid, studentJid, EMMessage.ChatType.Chat, "旧版也能看").setAttribute("new_min_requirement", "{\"android\":\"5.3\"}");
        deliver(teacherJid, studentJid, EMMessage.ChatType.Chat, "新功能消息").setAttribute("min_requirement", "{\"android\":\"9.1\"}");
        waitFor(content, "张老师");
        content.findViewById(R.id.item_container).performClick();
        View chat = Program.next(ChatActivity.class).findViewById(android.R.id.content);
        waitFor(chat, "旧版也能看", "当前版本不支持此消息，请升级到最新版本");
        // The text of the message with min_requirement must not appear anywhere in the chat.
        assertFalse(StartProgram.texts(chat).contains("新功能消息"));
    }

    @Test
    public void theGroupDetailShowsTheMembersAndItsSwitchMutesTheGroup() throws Exception {
        ChatActivity chat = openGroupChatFromTheChatTab();
        // Searched in the decor view rather than the content view, so a button in the title bar is
        // found as well.
        Program.shown(chat.getWindow().getDecorView(), "群详情").performClick();
        UserGroupDetailActivity detail = Program.next(UserGroupDetailActivity.class);
        View content = detail.findViewById(android.R.id.content);
        // The footer shows the member count, five for this group.
        waitFor(content, "初二(3)班家校群", "张老师", "王老师", "赵小红", "李爸爸", "全部成员(5)");

        // The first SettingSwitch on the screen is the mute switch; its inner switchButton field
        // is clicked, not the row.
        SettingSwitch mute = (SettingSwitch) detail.findViewById(R.id.setting_item_switch);
        mute.switchButton.performClick();
        // Mute is applied through imSettingManager, so the test waits for it to report the group
        // as rejected.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WhistleApplication.getInstance2().imSettingManager.isGroupRejected("g_demo_c23");
            }
        });
        // The mute setting is also stored in preferences, in the string set under rejectGroup.
        assertTrue(PreferenceUtils.getStringSet("rejectGroup", null).contains("g_demo_c23"));

        detail.findViewById(R.id.ll_chat_group_name).performClick();
        // The group name screen opens showing the current name.
        waitFor(Program.next(ChatGroupNameActivity.class).findViewById(android.R.id.content), "初二(3)班家校群");
        detail.findViewById(R.id.act_user_group_detail_btn_chat).performClick();
        // The chat button opens a chat for the group, passing its id in the uid extra.
        assertEquals("g_demo_c23", Program.next(ChatActivity.class).getIntent().getStringExtra("uid"));

        // a tall screen, so that all five rows are on it
        RuntimeEnvironment.setQualifiers("+h1200dp");
        // setQualifiers applies to activities created after it, which is why it is set just before
        // the member list screen is started.
        detail.findViewById(R.id.footer_user_group_detail_ll_all_member).performClick();
        View members = Program.next(UserGroupMemberListActivity.class).findViewById(android.R.id.content);
        waitFor(members, "群成员(5)", "张老师");
        // This second wait includes the logged-in student, whom the @ picker leaves out but the
        // full member list shows.
        waitFor(members, "赵小红", "李爸爸", "李明");
    }

    /** Types "@" in the chat's input, picks the member in the picker and hands its result back. */
    private static void mention(ChatActivity chat, EditText input, String name) throws Exception {
        // Appending the @ alone is enough to start the picker; nothing else is typed.
        input.getText().append("@");
        PickAtUserActivity picker = Program.next(PickAtUserActivity.class);
        View content = picker.findViewById(android.R.id.content);
        waitFor(content, name);
        // The picker leaves out the logged-in student.
        assertFalse(StartProgram.texts(content).contains("李明"));
        ((View) Program.shown(content, name).getParent().getParent()).performClick();
        // Choosing a member finishes the picker with a result.
        assertTrue(picker.isFinishing());
        // Robolectric does not pass results back on its own; receiveResult gives the chat the
        // picker's result code and intent, with the picker's starting intent as the request.
        shadowOf(chat).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Lets the chat insert the mention before the test reads the input.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void anAtInAGroupPicksAMemberWhoseMentionBackspaceRemovesWhole() throws Exception {
        ChatActivity chat = openGroupChatFromTheChatTab();
        View content = chat.findViewById(android.R.id.content);
        EditText input = (EditText) ((ViewGroup) Program.shown(content, "发送").getParent()).getChildAt(0);
        mention(chat, input, "王老师");
        // The mention is @ plus the name, ended by U+200E (left-to-right mark), which marks where
        // the mention stops.
        assertEquals("@王老师\u200e", input.getText().toString());
        // One delete key press removes the whole mention, not just its last character.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("", input.getText().toString());

        mention(chat, input, "赵小红");
        input.getText().append("请来一下");
        Program.shown(content, "发送").performClick();
        EMMessage sent = EMClient.getInstance().chatManager().getConversation("g_demo_c23").getLastMessage();
        // em_at_list carries a JSON array of the mentioned members' jids; 3002_demo is the jid the
        // picked member has in these tests.
        assertEquals("[\"3002_demo\"]", sent.getStringAttribute("em_at_list", null));

        // a long press on the teacher's head mentions him, a tap opens his card
        View head = content.findViewById(R.id.chv_head);
        // The only message in the chat is the teacher's, so the first head view found is his.
        head.performLongClick();
        // Only the shape of the mention is checked: it starts with @ and ends with the marker.
        assertTrue(input.getText().toString().startsWith("@") && input.getText().toString().endsWith("\u200e"));
        head.performClick();
        Intent card = shadowOf(chat).getNextStartedActivity();
        assertEquals(UserDetailInfoActivity.class.getName(), card.getComponent().getClassName());
        // The card receives the user as a serialized UserBean under the user extra.
        assertEquals(teacherJid, ((UserBean) card.getSerializableExtra("user")).getJid());
    }

    /**
     * Walks up the parents until it reaches the bubble view; the given view must lie inside a
     * bubble, otherwise the walk runs past the root and throws.
     */
    private static View bubbleOf(View view) {
        return view.getId() == R.id.bubble ? view : bubbleOf((View) view.getParent());
    }

    /** A file the teacher sent: file_path on the backend, made at the given time. */
    private EMMessage deliverFile(String name, String path, long createTime) {
        // The body text is the file label; the attributes that follow are what turn it into a file
        // message (msg_type 1).
        EMMessage message = deliver(teacherJid, studentJid, EMMessage.ChatType.Chat, "[文件]" + name);
        message.setAttribute("msg_type", 1);
        message.setAttribute("file_name", name);
        // file_path is a full URL under the backend's /files/ route; a path never uploaded gives a
        // link that does not resolve.
        message.setAttribute("file_path", backend.url() + "/files/" + path);
        // 2048 bytes is what the confirm dialog shows as 2.00KB.
        message.setAttribute("file_size", 2048L);
        message.setAttribute("file_type", "pdf");
        // The creation time is what the expiry rule is checked against.
        message.setAttribute("file_create_time", createTime);
        return message;
    }

    /** 李明's chat with 张老师, opened from the chat tab once the homework file 张老师 sent him is in. */
    private ChatActivity chatWithTheHomeworkFile() throws Exception {
        View tab = studentsChatTab();
        // upload returns the path the backend stored the file under; the current time keeps the
        // file within the limit.
        deliverFile("作业要求.txt", upload("homework.txt", "第三章习题"), System.currentTimeMillis());
        waitFor(tab, "张老师");
        return openRow(tab, "作业要求.txt");
    }

    @Test
    public void aFileOlderThanTheSchoolsLimitOrGoneFromTheServerIsExpired() throws Exception {
        View tab = studentsChatTab();
        // One day in milliseconds, 86,400,000, computed as a long.
        long day = 24L * 60 * 60 * 1000;
        // Eight days old, past the limit this test expects; the path was never uploaded either.
        deliverFile("旧课件.pdf", "1/old.pdf", System.currentTimeMillis() - 8 * day);
        // One day old, so within the limit, but 1/gone.pdf does not exist on the backend; final so
        // the callable below can read it.
        final EMMessage gone = deliverFile("新课件.pdf", "1/gone.pdf", System.currentTimeMillis() - day);
        waitFor(tab, "张老师");
        tab.findViewById(R.id.item_container).performClick();
        View content = Program.next(ChatActivity.class).findViewById(android.R.id.content);
        waitFor(content, "旧课件.pdf", "新课件.pdf");

        bubbleOf(Program.shown(content, "旧课件.pdf")).performClick();
        // The dialog's second text is its message; the first is taken to be the title.
        assertEquals("文件已过期，无法下载", StartProgram.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(1));
        // Dismissed so the next getLatestDialog returns the dialog the next tap opens.
        ShadowDialog.getLatestDialog().dismiss();

        // on mobile data the download waits for the size to be confirmed
        bubbleOf(Program.shown(content, "新课件.pdf")).performClick();
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The assertion message lists the dialog's texts for a failing run.
        assertTrue(StartProgram.texts(confirm).toString(), StartProgram.texts(confirm).contains("文件大小：2.00KB"));
        confirm.findViewById(R.id.ok).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the download state attribute reaches 3, read with 0 as the default
                // while it is unset.
                return gone.getIntAttribute("file_download_state", 0) == 3;
            }
        });
        // A failed download ends in the same expired-file message as the old file.
        assertTrue(StartProgram.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("文件已过期，无法下载"));
    }

    @Test
    public void aPhotoFromTheCameraIsSentAndItsTapOpensThePreview() throws Exception {
        // Granted before the chat opens so taking a photo raises no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ChatActivity chat = openChatFromTheChatTab("拍一下黑板");
        View content = chat.findViewById(android.R.id.content);
        Program.shown(content, "+").performClick();
        Program.shown(content, "拍照").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // the camera app writes the photo where it was asked to
        Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The app asks for a photo through the standard capture action, naming the output file in
        // EXTRA_OUTPUT.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The test writes where the app asked: the file name is the last segment of the
        // EXTRA_OUTPUT URI, placed in DCIM/Camera under the storage root.
        File photo = new File(LogPaths.getStorageRoot() + "/DCIM/Camera",
                ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        // A 64 by 48 bitmap saved as JPEG at quality 90 gives a real image file the app can read.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with null data, as a camera that was given EXTRA_OUTPUT returns, so the app
        // has to read the file it named.
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        EMMessage sent = EMClient.getInstance().chatManager().getConversation(teacherJid).getLastMessage();
        assertEquals(EMMessage.Type.IMAGE, sent.getType());
        // The sent image points at the photo file itself as its local URL.
        assertEquals(photo.getPath(), ((EMImageMessageBody) sent.getBody()).getLocalUrl());
        assertEquals(EMMessage.Status.SUCCESS, sent.status());

        // The tap goes to the bubble that holds the image.
        bubbleOf(content.findViewById(R.id.image)).performClick();
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(AlbumPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview receives its images as a string list under imageList, which must include the
        // photo's path.
        assertTrue(preview.getStringArrayListExtra("imageList").contains(photo.getPath()));
    }

    /** A voice clip the teacher sent, with its file here and the length the player will see. */
    private EMMessage deliverVoice(String name, int seconds) throws Exception {
        // An empty file is enough, because ShadowMediaPlayer takes the clip's length from the
        // registered media info instead of reading it.
        File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        new FileOutputStream(clip).close();
        // Registers a duration of seconds × 1000 ms with no preparation delay, so playback ends
        // after that much looper time: 2000 ms for the first clip below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.VOICE);
        message.setFrom(teacherJid);
        message.setTo(studentJid);
        // The body carries the length in seconds that the bubble shows, e.g. 2".
        message.addBody(new EMVoiceMessageBody(clip, seconds));
        EMClient.getInstance().chatManager().receiveMessages(Collections.singletonList(message));
        return message;
    }

    @Test
    public void tappingAVoiceMessagePlaysItAndThenTheUnheardOnesAfterIt() throws Exception {
        View tab = studentsChatTab();
        EMMessage first = deliverVoice("first.amr", 2);
        EMMessage second = deliverVoice("second.amr", 5);
        waitFor(tab, "张老师");
        tab.findViewById(R.id.item_container).performClick();
        View content = Program.next(ChatActivity.class).findViewById(android.R.id.content);
        // Each clip shows its length in seconds followed by a double quote.
        waitFor(content, "2\"", "5\"");

        bubbleOf(Program.shown(content, "2\"")).performClick();
        // VoicePlayer exposes the message being played through the static field currentMsgId.
        assertEquals(first.getMsgId(), VoicePlayer.currentMsgId);
        assertTrue(first.isListened());
        // 2500 ms is past the first clip's 2000 ms, so it has ended and the unheard second clip
        // has started.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(second.getMsgId(), VoicePlayer.currentMsgId);
        // 5500 ms is past the second clip's 5000 ms, and nothing unheard follows it, so playback
        // stops and the id is null.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals(null, VoicePlayer.currentMsgId);
        assertTrue(second.isListened());

        // the long-press menu switches playing from the earpiece to the speaker
        bubbleOf(Program.shown(content, "2\"")).performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_voice_model_change_tv).performClick();
        // After the menu item is tapped, imSettingManager no longer reports earpiece mode.
        assertFalse(WhistleApplication.getInstance2().imSettingManager.isHeadPhoneModel());
    }

    @Test
    public void aStudentRemovedFromTheGroupIsToldAndItsScreensClose() throws Exception {
        final ChatActivity chat = openGroupChatFromTheChatTab();
        // meanwhile the group's owner takes the student out of the class group
        for (JsonElement group : backend.state().getAsJsonArray("im_groups")) {
            // JsonArray.remove takes out the first equal element, here the student's jid, in every
            // group.
            group.getAsJsonObject().getAsJsonArray("members").remove(new JsonPrimitive(studentJid));
        }
        // Opening the group detail makes the app look up the group, where it finds the student no
        // longer listed.
        Program.shown(chat.getWindow().getDecorView(), "群详情").performClick();
        final UserGroupDetailActivity detail = Program.next(UserGroupDetailActivity.class);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the detail screen and the chat underneath it must close.
                return detail.isFinishing() && chat.isFinishing();
            }
        });
        assertTrue(ShadowToast.showedToast("你已被移出群组初二(3)班家校群"));
        // The group is also gone from the local group manager.
        assertEquals(null, EMClient.getInstance().groupManager().getGroup("g_demo_c23"));
    }

    @Test
    public void theChatTabListsTheNewestFirstDeletesASwipedRowAndOpensTheContacts() throws Exception {
        View content = studentsChatTab();
        deliver(teacherJid, studentJid, EMMessage.ChatType.Chat, "明天交作业");
        // A 10 ms pause gives the second message a later time, so the order of the two rows is
        // fixed.
        Thread.sleep(10);
        deliver("3001_demo", studentJid, EMMessage.ChatType.Chat, "下午开会");
        waitFor(content, "王老师", "张老师");
        List<String> shown = StartProgram.texts(content);
        // The newer conversation comes first; the message lists the shown texts if it does not.
        assertTrue(shown.toString(), shown.indexOf("王老师") < shown.indexOf("张老师"));

        // The first delete action found belongs to the top row, which is the newer conversation
        // with 3001_demo.
        content.findViewById(R.id.notice_item_delete).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, EMClient.getInstance().chatManager().getConversation("3001_demo"));
        assertFalse(StartProgram.texts(content).contains("王老师"));
        assertTrue(StartProgram.texts(content).contains("张老师"));

        Program.shown(content, "通讯录").performClick();
        // Program.next confirms the contacts screen was started.
        Program.next(ContactsActivity.class);
    }

    @Test
    public void scrollingToTheEndOfTheChatTabShowsTheNextPageOfConversations() throws Exception {
        View content = studentsChatTab();
        for (int i = 0; i < 50; i++) {
            // Fifty different senders, 8100_demo to 8149_demo, so fifty separate conversations.
            deliver((8100 + i) + "_demo", studentJid, EMMessage.ChatType.Chat, "第" + i + "条");
        }
        final ListView list = (ListView) content.findViewById(R.id.conversation_list);
        // Header and footer rows are counted by the adapter, so they are subtracted to count
        // conversations only.
        final int rows = list.getHeaderViewsCount() + list.getFooterViewsCount();
        // The first page shows 45 of the 50 conversations.
        Program.waitUntil(() -> list.getAdapter().getCount() - rows == 45);
        // scrolled to its end, the list loads the next page
        for (int i = 0; i < 20; i++) {
            // Twenty scrolls of the list's own height reach its end.
            list.scrollListBy(list.getHeight());
        }
        // The next page adds the remaining five, giving all 50.
        Program.waitUntil(() -> list.getAdapter().getCount() - rows == 50);
    }

    /** What the sender's upload leaves on the backend: the file, at the path the reply names. */
    private String upload(String name, String content) throws Exception {
        // setDoOutput makes this a POST; the body is built by hand as multipart with the boundary
        // XyZ.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/upload").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = connection.getOutputStream()) {
            // A single part named file with the given filename and the raw text as content, closed
            // by the final --XyZ-- boundary.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n"
                    + content + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // The reply is JSON whose uri field is the stored path that deliverFile appends after
            // /files/.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().get("uri").getAsString();
        }
    }

    @Test
    public void aReceivedFileIsDownloadedAfterTheSizeConfirmAndOpened() throws Exception {
        View content = chatWithTheHomeworkFile().findViewById(android.R.id.content);

        bubbleOf(Program.shown(content, "作业要求.txt")).performClick();
        // Confirms the size dialog that the file tap opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        OpenFileActivity opened = Program.next(OpenFileActivity.class);
        String path = opened.getIntent().getStringExtra("filePath");
        // The downloaded file holds exactly the uploaded text.
        assertEquals("第三章习题", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        EMMessage file = EMClient.getInstance().chatManager().getConversation(teacherJid).getLastMessage();
        // After the download the message records download state 1 and the local path that was
        // opened.
        assertEquals(1, file.getIntAttribute("file_download_state", 0));
        assertEquals(path, file.getStringAttribute("file_local_path", null));
    }

    /** The input of a chat screen and its send button. */
    private static EditText inputOf(Activity chat) {
        return (EditText) ((ViewGroup) Program.shown(chat.findViewById(android.R.id.content), "发送").getParent()).getChildAt(0);
    }

    /**
     * Sets the text and taps send without waiting; tests read the send status right after.
     */
    private static void send(Activity chat, String text) {
        inputOf(chat).setText(text);
        Program.shown(chat.findViewById(android.R.id.content), "发送").performClick();
    }

    /** Taps the shown text, or the clickable view it is in. */
    private static void tap(View root, String text) throws Exception {
        // Waits for the text first, so the view can be found.
        waitFor(root, text);
        // a person takes a moment between taps, longer than the lists' double-tap guards
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View found = Program.shown(root, text);
        // Climbs to the nearest clickable ancestor; the text must sit inside one, otherwise the
        // climb runs past the root.
        while (!found.isClickable()) {
            found = (View) found.getParent();
        }
        found.performClick();
    }

    /** The row of an org list that shows the person, with its message icon. */
    private static View messageIconOf(View screen, String name) throws Exception {
        // Climbs from the shown name until a view whose subtree contains a message icon is
        // reached, taken to be the row, and returns that icon.
        waitFor(screen, name);
        View row = Program.shown(screen, name);
        while (row.findViewById(R.id.iv_item_org_tree_msg) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.iv_item_org_tree_msg);
    }

    /** The chat screen the program starts next, kept with its controller so it can be closed. */
    private static ActivityController<ChatActivity> nextChat() throws Exception {
        // A one-element array lets the lambda store the intent it found.
        final Intent[] started = new Intent[1];
        Program.waitUntil(() -> {
            // Each call takes one intent off the queue of started activities; intents for other
            // screens are dropped.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && ChatActivity.class.getName().equals(intent.getComponent().getClassName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        // Builds a new ChatActivity from that intent and runs it through create, start and resume;
        // the controller lets a test drive pause, stop and destroy later.
        return Robolectric.buildActivity(ChatActivity.class, started[0]).setup();
    }

    /** What the IM server keeps for the receiver until their device fetches it. */
    private List<JsonObject> keptFor(String receiver) {
        // Filters the backend's offline queue by receiver, keeping array order, so get(0) is the
        // receiver's first kept entry.
        List<JsonObject> kept = new ArrayList<>();
        for (JsonElement element : backend.state().getAsJsonArray("im_offline")) {
            if (receiver.equals(element.getAsJsonObject().get("receiver").getAsString())) {
                kept.add(element.getAsJsonObject());
            }
        }
        return kept;
    }

    /**
     * Depth-first search that skips any view that is not VISIBLE together with its whole subtree,
     * unlike findViewById, which would also return hidden copies of a view in other rows.
     */
    private static View visibleWithId(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visibleWithId(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The chat's file picker, opened from its "+" panel and showing the PDFs on the phone. */
    private static AttachmentSelectActivity pdfPicker(View content) throws Exception {
        Program.shown(content, "+").performClick();
        Program.shown(content, "文件").performClick();
        final AttachmentSelectActivity picker = Program.next(AttachmentSelectActivity.class);
        // Waits until loading has finished and the PDF count is no longer "0", so the PDF list has
        // something in it.
        Program.waitUntil(() -> picker.findViewById(R.id.loading_view).getVisibility() != View.VISIBLE
                && !"0".equals(((TextView) picker.findViewById(R.id.pdf_count)).getText().toString()));
        // Switches the picker to its PDF list.
        picker.findViewById(R.id.select_pdf).performClick();
        return picker;
    }

    /** Taps the row of the file in the file picker's list, once the list shows it. */
    private static void tick(AttachmentSelectActivity picker, String name) throws Exception {
        // Each row is built fresh from the adapter with no view to reuse and clicked through its
        // layout_body; while the list is missing the condition returns false.
        Program.waitUntil(() -> {
            ListView list = (ListView) picker.findViewById(R.id.lv);
            // The list != null check keeps the loop from running until the list exists.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (StartProgram.texts(row).contains(name)) {
                    row.findViewById(R.id.layout_body).performClick();
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aFileChosenInTheChatIsUploadedAndSentAsAFileMessage() throws Exception {
        // A small file starting with a PDF header, placed under Documents on external storage so
        // the picker finds it.
        File plan = new File(Environment.getExternalStorageDirectory(), "Documents/路线图.pdf");
        plan.getParentFile().mkdirs();
        Files.write(plan.toPath(), "%PDF-1.4 route".getBytes(StandardCharsets.UTF_8));
        ChatActivity chat = openChatFromTheChatTab("发一下路线");
        View content = chat.findViewById(android.R.id.content);
        final AttachmentSelectActivity picker = pdfPicker(content);
        tick(picker, "路线图.pdf");
        picker.findViewById(R.id.confirm_btn).performClick();
        // The picker finishes once the chosen file has been handed back.
        Program.waitUntil(picker::isFinishing);
        waitFor(content, "路线图.pdf");

        EMMessage sent = EMClient.getInstance().chatManager().getConversation(teacherJid).getLastMessage();
        assertEquals(1, sent.getIntAttribute("msg_type", 0));
        assertEquals(plan.getPath(), sent.getStringAttribute("file_local_path", null));
        assertEquals(EMMessage.Status.SUCCESS, sent.status());
        // Downloading the message's file_path gives back the original bytes, which shows the
        // upload took place.
        try (InputStream in = new URL(sent.getStringAttribute("file_path", null)).openStream()) {
            assertEquals("%PDF-1.4 route", new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
        }
        // The teacher is not logged in on this device, so the backend keeps the message for him,
        // with the file label as its content.
        assertEquals("[文件]路线图.pdf", keptFor(teacherJid).get(0).get("content").getAsString());
    }

    @Test
    public void aFileChosenAfterOneThatFailedToUploadIsTheOneSent() throws Exception {
        File gone = new File(Environment.getExternalStorageDirectory(), "Documents/旧计划.pdf");
        File plan = new File(gone.getParentFile(), "路线图.pdf");
        gone.getParentFile().mkdirs();
        Files.write(gone.toPath(), "%PDF-1.4 old".getBytes(StandardCharsets.UTF_8));
        Files.write(plan.toPath(), "%PDF-1.4 route".getBytes(StandardCharsets.UTF_8));
        ChatActivity chat = openChatFromTheChatTab("发一下路线");
        View content = chat.findViewById(android.R.id.content);
        final AttachmentSelectActivity picker = pdfPicker(content);
        // The chosen file is deleted before confirming, so its upload fails.
        tick(picker, "旧计划.pdf");
        assertTrue(gone.delete());
        picker.findViewById(R.id.confirm_btn).performClick();

        // the failed one is let go and the other chosen in its place
        tick(picker, "旧计划.pdf");
        tick(picker, "路线图.pdf");
        picker.findViewById(R.id.confirm_btn).performClick();
        Program.waitUntil(picker::isFinishing);
        waitFor(content, "路线图.pdf");
        assertEquals(plan.getPath(), EMClient.getInstance().chatManager().getConversation(teacherJid).getLastMessage()
                .getStringAttribute("file_local_path", null));
    }

    @Test
    public void aTextTheTeacherSendsReachesTheStudentsChatTabUnread() throws Exception {
        // This test starts as the teacher account.
        MainActivity main = Program.loginAs("示范中学", "20230001", "123456");
        main.findViewById(R.id.tab_chat).performClick();
        Program.shown(main.findViewById(android.R.id.content), "通讯录").performClick();
        View contacts = Program.next(ContactsActivity.class).findViewById(android.R.id.content);
        tap(contacts, "高一年级");
        tap(contacts, "高一(1)班");
        messageIconOf(contacts, "李明").performClick();
        ChatActivity chat = Program.next(ChatActivity.class);
        send(chat, "明天交作业");
        // The teacher's conversation with the student is keyed by the student's jid.
        assertEquals(EMMessage.Status.SUCCESS, EMClient.getInstance().chatManager().getConversation(studentJid).getLastMessage().status());
        // a classmate who is in the org tree only is a receiver too: the message waits for her
        messageIconOf(contacts, "赵小红").performClick();
        send(Program.next(ChatActivity.class), "明天交作业");
        assertEquals(EMMessage.Status.SUCCESS, EMClient.getInstance().chatManager().getConversation("3002_demo").getLastMessage().status());
        // The classmate is offline, so her copy waits in the backend's queue.
        assertEquals("明天交作业", keptFor("3002_demo").get(0).get("content").getAsString());

        // the teacher logs out, the student logs in on this phone
        main.findViewById(R.id.tab_mine).performClick();
        ListView mine = (ListView) main.findViewById(R.id.lv_mine);
        // Finds the settings entry by its title and clicks it with its own position as both
        // position and id.
        for (int i = 0; i < mine.getAdapter().getCount(); i++) {
            if ("设置".equals(((MainPageItem) mine.getAdapter().getItem(i)).title)) {
                mine.performItemClick(mine.getAdapter().getView(i, null, mine), i, i);
            }
        }
        SettingActivity setting = Program.next(SettingActivity.class);
        // Waits a second before the next tap, as tap does.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        setting.findViewById(R.id.setting_app_quit).performClick();
        Program.typeLogin(Program.next(LoginActivity.class), "20230002", "123456");
        MainActivity student = Program.next(MainActivity.class);
        student.findViewById(R.id.tab_chat).performClick();
        View tab = student.findViewById(android.R.id.content);
        // The waiting message has not reached the student yet, since the chat server has not
        // handed it over.
        assertFalse(StartProgram.texts(tab).contains("明天交作业"));

        // the first chat the student opens logs in to the chat server, which hands over what waits
        Program.shown(tab, "通讯录").performClick();
        View studentContacts = Program.next(ContactsActivity.class).findViewById(android.R.id.content);
        tap(studentContacts, "高一(1)班");
        // Any chat starts the chat server login; a chat with a classmate is enough to bring in the
        // teacher's message.
        messageIconOf(studentContacts, "赵小红").performClick();
        Program.next(ChatActivity.class);
        // The message appears on the tab under the teacher with an unread count of 1.
        waitFor(tab, "张老师", "明天交作业", "1");
        // Once handed over, nothing stays queued for the student.
        assertTrue(keptFor(studentJid).isEmpty());
    }

    @Test
    public void aGroupMessageThatAtsTheStudentMarksItsRowAndTheChatItOpens() throws Exception {
        View tab = chatTabWith("明天交作业");
        // opening a chat logs in to the chat server, which then delivers to this device
        tab.findViewById(R.id.item_container).performClick();
        // Only the chat server login from opening a chat is needed, so the chat is closed at once.
        Program.next(ChatActivity.class).finish();
        // Messages are only received once EMClient reports the student as the current user.
        Program.waitUntil(() -> studentJid.equals(EMClient.getInstance().getCurrentUser()));
        EMMessage at = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        at.setFrom(teacherJid);
        at.setTo("g_demo_c23");
        at.setChatType(EMMessage.ChatType.GroupChat);
        // The body starts with the mention and its marker, as a mention typed in the app would.
        at.addBody(new EMTextMessageBody("@李明\u200e请来一下"));
        at.setAttribute("em_at_list", "[\"" + studentJid + "\"]");
        EMClient.getInstance().chatManager().receiveMessages(Collections.singletonList(at));
        waitFor(tab, "初二(3)班家校群");
        // visibleWithId because other rows hold a hidden mention marker that findViewById could
        // return.
        assertTrue(visibleWithId(tab, R.id.mentioned) != null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The group row is now on top, so the first row found is it.
        tab.findViewById(R.id.item_container).performClick();
        // The chat opened from a row with a mention receives hasAtMeMsg as true.
        assertTrue(nextChat().get().getIntent().getBooleanExtra("hasAtMeMsg", false));
    }

    @Test
    public void aMessageTheServerRefusesShowsFailedAndIsResentFromItsDialog() throws Exception {
        ChatActivity chat = openGroupChatFromTheChatTab();
        // the group is closed to the student for now
        JsonArray members = backend.state().getAsJsonArray("im_groups").get(0).getAsJsonObject().getAsJsonArray("members");
        members.remove(new JsonPrimitive(studentJid));
        send(chat, "收到");
        EMMessage sent = EMClient.getInstance().chatManager().getConversation("g_demo_c23").getLastMessage();
        assertEquals(EMMessage.Status.FAIL, sent.status());
        // A refused message is not queued for anyone.
        assertTrue(keptFor(teacherJid).isEmpty());

        members.add(studentJid);
        // The student is back in the group before the resend.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The failed status icon is the visible msg_status view.
        visibleWithId(chat.findViewById(android.R.id.content), R.id.msg_status).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(StartProgram.texts(dialog).contains(chat.getString(R.string.confirm_resend)));
        dialog.findViewById(R.id.dialog_btn_right).performClick();
        // The resend updates the same message object to SUCCESS.
        assertEquals(EMMessage.Status.SUCCESS, sent.status());
        assertEquals("收到", keptFor(teacherJid).get(0).get("content").getAsString());
        // Checks the total kept entries across every receiver, not only the teacher's.
        assertEquals(4, backend.state().getAsJsonArray("im_offline").size());
    }

    @Test
    public void theDraftAndItsMentionAreKeptForTheConversationUntilItIsOpenedAgain() throws Exception {
        View tab = studentsChatTab();
        deliver(teacherJid, "g_demo_c23", EMMessage.ChatType.GroupChat, "家长会改到周五");
        waitFor(tab, "初二(3)班家校群");
        tab.findViewById(R.id.item_container).performClick();
        ActivityController<ChatActivity> first = nextChat();
        EditText input = inputOf(first.get());
        mention(first.get(), input, "赵小红");
        input.getText().append("请来一下");
        // Taking the first chat down to destroy is what stores the draft.
        first.pause().stop().destroy();
        // Drafts are stored per conversation under chat_draft_ plus its id; the teacher's
        // conversation keeps none.
        assertEquals("@赵小红\u200e请来一下", PreferenceUtils.getString("chat_draft_g_demo_c23", null));
        assertEquals("", PreferenceUtils.getString("chat_draft_" + teacherJid, ""));

        // Waits a second before tapping the row again, as tap does.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tab.findViewById(R.id.item_container).performClick();
        final ChatActivity again = nextChat().get();
        Program.waitUntil(() -> "@赵小红\u200e请来一下".equals(inputOf(again).getText().toString()));
        Program.shown(again.findViewById(android.R.id.content), "发送").performClick();
        EMMessage sent = EMClient.getInstance().chatManager().getConversation("g_demo_c23").getLastMessage();
        // The restored draft still carries its mention, so em_at_list names the picked member.
        assertEquals("[\"3002_demo\"]", sent.getStringAttribute("em_at_list", null));
    }

    @Test
    public void leavingDuringADownloadAsksFirstAndCancelsIt() throws Exception {
        ChatActivity chat = chatWithTheHomeworkFile();
        View content = chat.findViewById(android.R.id.content);

        bubbleOf(Program.shown(content, "作业要求.txt")).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // the screen hears that the download started, and nothing more yet
        long deadline = System.currentTimeMillis() + 15000;
        while (chat.callbacks.isEmpty() && System.currentTimeMillis() < deadline) {
            if (shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            }
        }
        // With a download running, back asks for confirmation instead of closing.
        chat.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.cancel).performClick();
        assertFalse(chat.isFinishing());

        // Confirming this time closes the chat and clears its callbacks, which cancels the
        // download.
        chat.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertTrue(chat.isFinishing());
        assertTrue(chat.callbacks.isEmpty());
    }

    @Test
    public void aFileIsForwardedToAGroupAndSharedOnceDownloaded() throws Exception {
        ChatActivity chat = chatWithTheHomeworkFile();
        View content = chat.findViewById(android.R.id.content);

        bubbleOf(Program.shown(content, "作业要求.txt")).performLongClick();
        // The reply item forwards the file by opening the contacts screen as a picker.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_item_reply).performClick();
        ContactsActivity contacts = Program.next(ContactsActivity.class);
        tap(contacts.findViewById(android.R.id.content), "初二(3)班家校群");
        // The confirm dialog names the chosen target.
        assertTrue(StartProgram.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("发送给：初二(3)班家校群"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        assertTrue(contacts.isFinishing());
        EMMessage copy = EMClient.getInstance().chatManager().getConversation("g_demo_c23").getLastMessage();
        assertEquals("作业要求.txt", copy.getStringAttribute("file_name", null));
        // The forwarded copy keeps the file attributes, and the teacher's queued copy carries the
        // file name in its attributes.
        assertTrue(keptFor(teacherJid).get(0).get("attributes").getAsString().contains("作业要求.txt"));

        // sharing waits for the download, then hands the file to the system's share sheet
        bubbleOf(Program.shown(content, "作业要求.txt")).performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_item_share).performClick();
        // The file has not been downloaded yet, so sharing shows this toast and the size dialog.
        assertEquals("需要下载完成后才能分享", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        final Intent[] shared = new Intent[1];
        // Drops started intents until a chooser appears and keeps the intent it wraps in
        // EXTRA_INTENT.
        Program.waitUntil(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                shared[0] = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            return shared[0] != null;
        });
        assertEquals(Intent.ACTION_SEND, shared[0].getAction());
    }
}
