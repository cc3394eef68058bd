package com.fenvolix.school;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvolix.school.activity.NoticeReceiptActivity;
import com.google.gson.JsonObject;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.entity.OrgUserBean;
import com.prirarix.whistle.common.widget.CountEditText;
import com.prirarix.whistle.module.contact.view.SelectUserActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.prirarix.whistle.module.notice.view.NoticePublishActivity;
import com.prirarix.whistle.module.notice.view.NoticeSendSucceededActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.util.Base64;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Publishing notices: compose and send, receivers, receipt and SMS options, the draft, and what
 * follows the send.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Program.start();
    }

    /** Logs the user in from the launcher as StartTest does, up to the main screen. */
    private MainActivity login(String user) throws Exception {
        return Program.loginAs("示范中学", user, "123456");
    }

    /** The home page's "more" popup, then its publish entry; waits until Send is offered. */
    private NoticePublishActivity openPublish(MainActivity main) throws Exception {
        main.findViewById(R.id.main_title_right_panel).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_send_notice).performClick();
        final NoticePublishActivity publish = Program.next(NoticePublishActivity.class);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(publish.getWindow().getDecorView(), "发送") != null;
            }
        });
        return publish;
    }

    /** The shown view whose text is the given one, or null. */
    private static View view(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = view(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The receiver picker, where the user ticks the named person and goes back. */
    private static void pickReceiver(NoticePublishActivity publish, String userId, String name) {
        publish.findViewById(R.id.add_btn).performClick();
        Intent picker = shadowOf(publish).getNextStartedActivityForResult().intent;
        assertEquals(SelectUserActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(4, picker.getIntExtra("JUMP_TO_SELECT_USER", 0));
        OrgUserBean person = new OrgUserBean();
        person.setUser_id(userId);
        person.setName(name);
        person.setSelected(true);
        shadowOf(publish).receiveResult(picker, -1, new Intent());
    }

    private static void type(NoticePublishActivity publish, String title, String body) {
        ((EditText) publish.findViewById(R.id.notice_title)).setText(title);
        ((EditText) publish.findViewById(R.id.notice_content_detail)).setText(body);
    }

    /** Sends, and returns the after-send screen. */
    private static NoticeSendSucceededActivity send(NoticePublishActivity publish) throws Exception {
        view(publish.getWindow().getDecorView(), "发送").performClick();
        NoticeSendSucceededActivity done = Program.next(NoticeSendSucceededActivity.class);
        assertTrue(publish.isFinishing());
        return done;
    }

    /** The notice as the stand-in stored and answered it, handed to the after-send screen. */
    private static NoticeBean sent(NoticePublishActivity publish) throws Exception {
        return (NoticeBean) send(publish).getIntent().getSerializableExtra("notice");
    }

    @Test
    public void aPublishedNoticeWaitsForItsReceiver() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        pickReceiver(publish, "1002", "李明");
        assertEquals("李明", ((TextView) publish.findViewById(R.id.receiver_count)).getText().toString());
        type(publish, "运动会通知", "周五下午举行运动会");
        NoticeBean notice = sent(publish);

        assertEquals("运动会通知", notice.getTitle());
        JsonObject pending = backend.user("20230002").getAsJsonObject("pending");
        assertEquals(notice.getMsg_id(), pending.getAsJsonArray("msg_id").get(0).getAsString());
    }

    @Test
    public void receiptOptionsGoOutWithTheNotice() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        pickReceiver(publish, "1002", "李明");
        type(publish, "家长会", "周六上午九点");
        publish.findViewById(R.id.tool_btn_set_mark_receipt).performClick();
        Intent open = shadowOf(publish).getNextStartedActivityForResult().intent;
        NoticeReceiptActivity receipt = Robolectric.buildActivity(NoticeReceiptActivity.class, open).setup().get();
        ((EditText) receipt.findViewById(R.id.et_receipt_title)).setText("是否参加");
        ((CountEditText) receipt.findViewById(R.id.cet1)).editText.setText("参加");
        ((CountEditText) receipt.findViewById(R.id.cet2)).editText.setText("不参加");
        view(receipt.getWindow().getDecorView(), "保存").performClick();
        shadowOf(publish).receiveResult(open, shadowOf(receipt).getResultCode(), shadowOf(receipt).getResultIntent());
        assertTrue(publish.findViewById(R.id.tool_btn_set_mark_receipt).isSelected());

        NoticeBean notice = sent(publish);
        assertEquals(2, notice.getIs_receipt());
        assertTrue(notice.getReceipt_opt_json(), notice.getReceipt_opt_json().contains("不参加"));
    }

    @Test
    public void theSmsCopyCarriesTheTitle() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        pickReceiver(publish, "1002", "李明");
        type(publish, "停水通知", "明天停水");
        ((CheckBox) publish.findViewById(R.id.cb_edit_sms)).setChecked(true);
        assertTrue(StartProgram.texts(publish.findViewById(R.id.tv_sms_time)).toString(),
                StartProgram.texts(publish.findViewById(R.id.tv_sms_time)).get(0).endsWith("发送"));

        NoticeBean notice = sent(publish);
        assertTrue(notice.getSms_content(), URLDecoder.decode(notice.getSms_content(), "UTF-8").contains("停水通知"));
    }

    @Test
    public void afterSendingTheLinkIsCopiedAndAnotherNoticeBegins() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        pickReceiver(publish, "1002", "李明");
        type(publish, "值日安排", "下周值日表");
        NoticeSendSucceededActivity done = send(publish);
        NoticeBean notice = (NoticeBean) done.getIntent().getSerializableExtra("notice");
        done.findViewById(R.id.btn_share_to_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) done.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        String params = new String(Base64.getUrlDecoder().decode(link.substring(link.indexOf("params=") + 7)), "UTF-8");
        assertTrue(params, params.contains("\"msgId\":\"" + notice.getMsg_id() + "\""));

        done.findViewById(R.id.btn_send_once_more).performClick();
        Program.next(NoticePublishActivity.class);
        assertTrue(done.isFinishing());
    }

    @Test
    public void aDraftComesBackWithItsReceivers() throws Exception {
        MainActivity main = login("20230001");
        NoticePublishActivity publish = openPublish(main);
        pickReceiver(publish, "1002", "李明");
        type(publish, "草稿标题", "草稿正文");
        publish.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.save_notice).performClick();
        final NoticePublishActivity first = publish;
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first.isFinishing();
            }
        });

        final NoticePublishActivity again = openPublish(main);
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "李明".equals(((TextView) again.findViewById(R.id.receiver_count)).getText().toString());
            }
        });
        assertEquals("草稿标题", ((EditText) again.findViewById(R.id.notice_title)).getText().toString());
        assertEquals("草稿正文", ((EditText) again.findViewById(R.id.notice_content_detail)).getText().toString());
    }

    @Test
    public void sendNeedsTitleBodyAndReceiversAndAWithdrawnOfficialRightSendsPlain() throws Exception {
        NoticePublishActivity publish = openPublish(login("20230001"));
        View sendButton = view(publish.getWindow().getDecorView(), "发送");
        type(publish, "", "正文");
        pickReceiver(publish, "1002", "李明");
        assertFalse(sendButton.isEnabled());
        type(publish, "标题", "");
        assertFalse(sendButton.isEnabled());
        type(publish, "标题", "正文");
        assertTrue(sendButton.isEnabled());

        // published as the school, while the stand-in withdraws that right
        publish.findViewById(R.id.tool_btn_set_advance).performClick();
        view(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "以学校官方身份发布").performClick();
        assertEquals(1, publish.authoritativeFlag);
        backend.user("20230001").getAsJsonObject("authority").addProperty("isAuthor", 0);
        sendButton.performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing()
                        && StartProgram.texts(dialog.getWindow().getDecorView()).contains("回执选项已变更，发送失败，请重新设置后再发送");
            }
        });
        assertEquals(0, publish.authoritativeFlag);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(0, sent(publish).getIs_authoritative());
    }
}
