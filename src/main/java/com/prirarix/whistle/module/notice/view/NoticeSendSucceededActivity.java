/*
 * Screen shown after a notice is sent, offering to send another notice, share it or copy its link,
 * and optionally to save the receivers. onCreate hides the default title bar, wires every button
 * to onClick, and reads the notice, image path and receiver flag from the intent; the share link
 * is built from the notice's msg id. onClick dispatches on view id. The three share buttons go
 * through shareToPlatform, each with its own platform name.
 */
package com.prirarix.whistle.module.notice.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.NoticeBean;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.util.HashMap;

public class NoticeSendSucceededActivity extends IphoneTitleBarActivity implements View.OnClickListener {

    private Context context;
    private NoticeBean notice;
    private String title;
    private String shareDesc;
    private String shareText;
    private String shareLink;
    private String imagePath;
    private String logTag = NoticeSendSucceededActivity.class.getSimpleName();
    private String receiverJson;
    /**
     * Set from INTENT_CAN_SAVE_RECEIVER; receiverJson is read only when this is true and is what
     * the save dialog receives.
     */
    private boolean canSaveReceiver;
    private View saveReceiverButton;

    /**
     * Platform names passed as the last argument to WhistleUtils.share.
     */
    private final String qqPlatform = "QQ";
    private final String wechatPlatform = "Wechat";
    private final String wechatMomentsPlatform = "WechatMoments";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        getIphoneTitleView().setVisibility(View.GONE);
        setContentView(R.layout.notice_send_succed_activity_layout);
        findViewById(R.id.btn_right).setOnClickListener(this);
        findViewById(R.id.btn_send_once_more).setOnClickListener(this);
        findViewById(R.id.btn_share_to_qq).setOnClickListener(this);
        findViewById(R.id.btn_share_to_wechat).setOnClickListener(this);
        findViewById(R.id.btn_share_to_cfriends).setOnClickListener(this);
        findViewById(R.id.btn_share_to_link).setOnClickListener(this);
        saveReceiverButton = findViewById(R.id.btn_save_receiver);
        saveReceiverButton.setOnClickListener(this);

        // The intent must carry a NoticeBean under "notice", because its title and msg id are read
        // right away.
        notice = (NoticeBean) getIntent().getSerializableExtra("notice");
        title = notice.getTitle();
        shareLink = WhistleUtils.getNoticeShareUrl(notice.getMsg_id());
        imagePath = getIntent().getStringExtra("picPath");
        canSaveReceiver = getIntent().getBooleanExtra("INTENT_CAN_SAVE_RECEIVER", false);
        // The save-receiver button is made visible only when the caller allows saving.
        if (canSaveReceiver) {
            saveReceiverButton.setVisibility(View.VISIBLE);
            receiverJson = getIntent().getStringExtra("INTENT_JSON_RECEIVER");
        }
        AppLogger.debug(logTag, "set image path : " + imagePath);

        shareText = getString(R.string.share_text);
        AppLogger.debug(logTag, "constructor shareUrl : " + imagePath);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_right:
                finish();
                break;
            case R.id.btn_send_once_more:
                // Finishing after starting the publish screen means Back from there does not
                // return here.
                context.startActivity(new Intent(context, NoticePublishActivity.class));
                finish();
                break;
            case R.id.btn_share_to_qq: {
                shareToPlatform(qqPlatform);
            }
            break;
            case R.id.btn_share_to_wechat: {
                shareToPlatform(wechatPlatform);
            }
            break;
            case R.id.btn_share_to_cfriends: {
                shareToPlatform(wechatMomentsPlatform);
            }
            break;
            case R.id.btn_share_to_link:
                // Copies the share URL built in onCreate and confirms with a toast.
                WhistleUtils.copyToClipboard(context, shareLink);
                ToastUtils.show(context, R.string.copy_succeed);
                break;
            case R.id.btn_save_receiver:
                // The dialog is given the receiver JSON read in onCreate.
                ReceiptEmailDialog dialog = new ReceiptEmailDialog(receiverJson);
                dialog.show(getFragmentManager(), "saveGroup");
                break;
        }
    }

    private void shareToPlatform(String platform) {
        // Passes the notice title, share link, share text and image path; the listener only logs
        // the outcome, so cancel, success and failure look the same to the user.
        WhistleUtils.share(context, title, shareLink, shareText, imagePath, shareDesc, new PlatformActionListener() {
            @Override
            public void onCancel(Platform platformTemp, int arg1) {
                // 取消
                AppLogger.debug("zzzz", "zzzzzzzzone key share cancel");
            }

            @Override
            public void onComplete(Platform platformTemp, int arg1, HashMap<String, Object> arg2) {
                AppLogger.debug("zzzz", "zzzzzzzzone key share complete");
            }

            @Override
            public void onError(Platform platformTemp, int arg1, Throwable paramThrowable) {
                AppLogger.debug("zzzz", "zzzzzzzzone key share error + platform" + platformTemp + "  throwable--" + paramThrowable);
                // Errors go only to the log; nothing is shown on screen.
                paramThrowable.printStackTrace();
            }
        }, platform);
    }

}
