/*
 * Shows and manages message notifications bound to an external service account: it loads the
 * service's QR code, name and bind state, lets the user unbind, copy an auth code and open another
 * app, save the QR image, and open the system notification settings. loadServiceInfo fills the
 * panels from the server. requestAuthCode sends the last stored code and saves the code that comes
 * back. It shows that code in six boxes and starts a countdown whose finish requests a new code,
 * so the cycle repeats until the timer is cancelled, at the latest in onDestroy.
 */
package com.prirarix.whistle.module.setting.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.swipeback.SwipeBackPresenter;
import com.prirarix.baselib.swipeback.SwipeBackView;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.AuthCodeBean;
import com.prirarix.whistle.common.entity.WxServiceBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.utils.CallbackCountDownTimer;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.FileUtils;
import com.prirarix.whistle.common.utils.IntentHelper;
import com.prirarix.whistle.common.utils.NotificationUtils;
import com.prirarix.whistle.common.utils.ValueCallback2;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;

public class NoticeSettingActivity extends SwipeBackActivity<SwipeBackView, SwipeBackPresenter<SwipeBackView>> {

    private View unbindButton;
    private View noticeSettingItem;
    private TextView noticeOpenText;
    private ImageView qrcodeImage;
    private TextView step1Text;
    TextView step2Text;
    private TextView unbindTipsText;
    /**
     * successHidePanel and successPanel are switched as a pair from the bind state, so after a
     * load exactly one of them is visible.
     */
    View successHidePanel;
    View successPanel;
    View codeProgressPanel;
    View getAuthCodeButton;

    ProgressBar authCodeProgress;
    /**
     * Lifetime in seconds sent with the latest code; remainingSeconds counts it down by one per
     * timer tick and drives both the progress bar and the countdown text.
     */
    int authCodeTime;
    int remainingSeconds;
    TextView countDownText;
    /**
     * Seeded from preferences before each request and then replaced by the server's trimmed code;
     * this is the value the copy button puts on the clipboard.
     */
    String authCode;
    String serviceName;
    String qrcodeUrl;
    /**
     * Only one timer is kept: each new code cancels the previous timer before creating another,
     * and onDestroy cancels the last one.
     */
    CallbackCountDownTimer countDownTimer;

    /**
     * Six fixed boxes, one character each; they are inflated and added in onCreate, so
     * requestAuthCode depends on onCreate having run.
     */
    TextView[] authCodeViews = new TextView[6];

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIphoneTitle("消息通知");
        setContentView(R.layout.activity_notice_setting_layout);
        LinearLayout authCodeContainer = $(R.id.auth_code_container);

        // 初始化验证码控件
        for (int i = 0; i < authCodeViews.length; i++) {
            // Inflated with a null parent, so the layout params are set explicitly: a 40dp square
            // with 7dp left and right margins, giving each box 54dp of row width.
            authCodeViews[i] = (TextView) LayoutInflater.from(this).inflate(R.layout.item_wx_service_auth_code_layout, null);
            // 设置 item 布局
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(UiUtils.dpToPx(this, 40.0F), UiUtils.dpToPx(this, 40.0F));
            itemParams.setMargins(UiUtils.dpToPx(this, 7.0F), 0, UiUtils.dpToPx(this, 7.0F), 0);
            authCodeViews[i].setLayoutParams(itemParams);
            authCodeContainer.addView(authCodeViews[i]);
        }
        authCodeProgress = $(R.id.auth_code_progressbar);
        countDownText = $(R.id.count_down_text);
        codeProgressPanel = $(R.id.code_progress_panel);

        qrcodeImage = $(R.id.wx_service_qrcode);

        step1Text = $(R.id.tv_step1);
        step2Text = $(R.id.tv_step2);
        unbindTipsText = $(R.id.unbind_tips);

        successPanel = $(R.id.success_panel);
        successHidePanel = $(R.id.success_hide_panel);
        noticeOpenText = $(R.id.flag_notice_open);

        unbindButton = $(R.id.btn_unbind);
        getAuthCodeButton = $(R.id.btn_get_auth_code);
        noticeSettingItem = $(R.id.notice_setting);

        // Unbind runs a network check, then a confirmation dialog naming the service, then the
        // request; on success the service info is reloaded without the loading view, so the panels
        // show the unbound state.
        unbindButton.setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                if (!WhistleUtils.checkNetworkWithToast((Context) NoticeSettingActivity.this)) {
                    return;
                }
                WhistleUtils.showCenterDialogText(NoticeSettingActivity.this, "提示", "您确定不再从【" + serviceName + "】接收新消息通知吗", "确定",
                        "取消", false, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WhistleHttpApi.getInstance().unbindService
                                        (new DefaultResponseListener() {
                                            @Override
                                            public void onSuccess(final HttpResponse2 response) {
                                                showToast("解绑成功！");
                                                // The reload runs only on KITKAT or later; on older
                                                // versions the toast still shows but the panels stay
                                                // as they were.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                    loadServiceInfo(false);
                                                }
                                                // super.onSuccess is called after the local
                                                // handling, the same order used in loadServiceInfo.
                                                super.onSuccess(response);
                                            }
                                        });
                            }
                        }, null, 0);
            }
        });
        noticeSettingItem.setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                // Opens this app's page in system settings; onResume refreshes the on/off label
                // when the user returns.
                IntentHelper.openAppSettings(NoticeSettingActivity.this, application.getPackageName());
            }
        });

        $(R.id.btn_copy_auth_code).setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip is built at tap time from the current authCode, but it is written to
                // the clipboard only if the user confirms the dialog; if the clipboard service is
                // null, a failure toast shows instead of the dialog.
                final ClipData clipData = ClipData.newPlainText("Label", authCode);
                if (cm != null) {
                    WhistleUtils.showCenterDialogText(NoticeSettingActivity.this, "提示", "“微哨”想要打开“微信”", "确定",
                            "取消", false, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    cm.setPrimaryClip(clipData);
                                    // A failure to launch the other app is caught and reported by
                                    // toast; the code stays on the clipboard either way.
                                    try {
                                        IntentHelper.launchWechat(NoticeSettingActivity.this);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        showToast("未找到相应程序，请重试");
                                    }
                                }
                            }, null, 0);
                } else {
                    showToast("复制失败");
                }
            }
        });
        $(R.id.btn_save_qr_image).setOnClickListener(new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                // Does nothing until loadServiceInfo has set qrcodeUrl, or if the server returned
                // an empty URL.
                if (!TextUtils.isEmpty(qrcodeUrl)) {
                    FileUtils.saveImage(qrcodeUrl, NoticeSettingActivity.this, new ValueCallback2() {
                        @Override
                        public void onValue(Object response) {
                            // The callback value is taken as a file path: non-empty means saved,
                            // and the file is passed to scanImageFile before the success toast.
                            String filePath = (String) response;
                            if (!TextUtils.isEmpty(filePath)) {
                                WhistleUtils.scanImageFile(NoticeSettingActivity.this, filePath);
                                showToast("保存成功！");
                            } else {
                                showToast("保存失败！");
                            }
                        }
                    });
                }
            }
        });

        getAuthCodeButton.setOnClickListener(new ContinuousClickListener() {
            @Override
            public void onContinuousClick(View v) {
                requestAuthCode(NoticeSettingActivity.this);
            }
        });
        // Runs only after every view has been looked up, because the response callback writes into
        // them; the first load passes false, while a retry from the loading view passes true.
        loadServiceInfo(false);
        setLoadingViewListener(new WhistleLoadingView.ActionListener() {
            @Override
            public void onRetryClick() {
                loadServiceInfo(true);
            }

            @Override
            public void onEmptyClick(View view) {

            }
        });
    }

    /**
     * Fetches the QR code info; a null data field skips every view update but still reaches
     * super.onSuccess.
     */
    final void loadServiceInfo(boolean showLoading) {
        WhistleHttpApi.getInstance().getQRCode(new DefaultResponseListener(actLoadingView, showLoading) {
            @Override
            public void onSuccess(HttpResponse2 response) {
                if (response.data != null) {
                    WxServiceBean bean = ((DataObject<WxServiceBean>) response.data).getData();
                    ImageLoaderUtils.displayImage(qrcodeImage, bean.getQrcode());

                    serviceName = bean.getName();
                    qrcodeUrl = bean.getQrcode();

                    // With an empty name, the three hint texts keep whatever the layout gave them.
                    if (!TextUtils.isEmpty(serviceName)) {
                        step1Text.setText(getResources().getString(R.string.hint_setting_bind_wx_service_step1, serviceName));
                        step2Text.setText(getResources().getString(R.string.hint_setting_bind_wx_service_step2, serviceName));
                        unbindTipsText.setText(getResources().getString(R.string.hint_setting_message_unbind_tips, serviceName));
                    }
                    // Bind state decides the two panels, but the button visibility set here is
                    // then overridden by isCode_display below, so a bound service with
                    // code_display true still shows the button.
                    if (bean.hasBind()) {
                        successHidePanel.setVisibility(View.GONE);
                        successPanel.setVisibility(View.VISIBLE);
                        getAuthCodeButton.setVisibility(View.GONE);
                    } else {
                        successHidePanel.setVisibility(View.VISIBLE);
                        successPanel.setVisibility(View.GONE);
                        getAuthCodeButton.setVisibility(View.VISIBLE);
                    }

                    if (bean.isCode_display()) {
                        getAuthCodeButton.setVisibility(View.VISIBLE);
                    } else {
                        getAuthCodeButton.setVisibility(View.GONE);
                        // When codes are hidden, the step two text is replaced with a variant that
                        // takes no name, overriding the text set above.
                        step2Text.setText(R.string.hint_setting_bind_wx_service_step2_1);
                    }
                }
                super.onSuccess(response);
            }

            @Override
            public void onFailure(HttpResponse2 response) {
                super.onFailure(response);
            }
        });
    }

    /**
     * Static and given the activity explicitly, so the timer's onFinish2 can call it again with
     * the same activity.
     */
    private static void requestAuthCode(final NoticeSettingActivity activity) {
        if (!WhistleUtils.checkNetworkWithToast((Context) activity)) {
            return;
        }
        // Sends the previously stored code, or an empty string when none was saved; the server's
        // answer then replaces the stored value.
        String authCode = PreferenceUtils.getString("sp_key_wx_service_auth_code", "");
        activity.authCode = authCode;

        WhistleHttpApi.getInstance()
                .useAuthCode(authCode, new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse2 response) {
                        if (response.data != null) {
                            DataObject<AuthCodeBean> dataObject = (DataObject<AuthCodeBean>) response.data;
                            AuthCodeBean bean = dataObject.getData();
                            activity.authCodeTime = bean.getTime();
                            // Trimmed before it is stored, copied or displayed, so surrounding
                            // spaces never reach the boxes.
                            String authCode = bean.getRcode().trim();

                            PreferenceUtils.putString("sp_key_wx_service_auth_code", authCode);
                            activity.authCode = authCode;
                            // Capped at the six boxes: a code "AB12CD34" fills them with A, B, 1,
                            // 2, C, D, and a four-character code fills only the first four.
                            int length = (authCode.length() > 6) ? 6 : authCode.length();
                            for (int i = 0; i < length; i++) {
                                activity.authCodeViews[i].setText(String.valueOf(authCode.charAt(i)));
                            }

                            // Cancelled before the destroyed check, so a repeated request stops
                            // the old timer even when no new one is started.
                            if (activity.countDownTimer != null) {
                                activity.countDownTimer.cancel();
                            }
                            // Returning here also ends the request and countdown cycle once the
                            // activity is gone.
                            if (activity.isDestroyed()) {
                                return;
                            }
                            activity.remainingSeconds = activity.authCodeTime;

                            final SpannableStringBuilder builder = new SpannableStringBuilder();
                            final ForegroundColorSpan span = new ForegroundColorSpan(activity.getResources().getColor(R.color.app_theme_color));
                            // Duration in milliseconds is 88 plus the code lifetime; for example,
                            // a time of 60 gives 60088 ms.
                            activity.countDownTimer = new CallbackCountDownTimer(88 + activity.authCodeTime * 1000, new CallbackCountDownTimer.CountDownListener() {
                                @Override
                                public void onTick2(long l) {
                                    // Each tick lowers the count by one before showing it; values
                                    // below zero are skipped, so the progress bar and text stop at
                                    // zero.
                                    activity.remainingSeconds--;
                                    if (activity.remainingSeconds >= 0) {
                                        activity.authCodeProgress.setProgress(activity.remainingSeconds);

                                        String content = activity.getResources().getString(R.string.auth_code_count_down_text, String.valueOf(activity.remainingSeconds));
                                        builder.clear();
                                        builder.append(content);
                                        // Colours the text from index 4 up to, but not including,
                                        // the last character, so the formatted string must have at
                                        // least five characters; the builder and span are reused
                                        // across ticks, and clear() drops the previous text and
                                        // span first.
                                        builder.setSpan(span, 4, content.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        activity.countDownText.setText(builder);
                                    }

                                }

                                // 倒计时结束后重新获取验证码
                                @Override
                                public void onFinish2() {
                                    // Requesting again stores and shows the new code and replaces
                                    // this timer with a fresh one.
                                    requestAuthCode(activity);
                                }
                            });
                            activity.countDownTimer.start();
                            // Switches the screen to countdown mode: new step two text, the button
                            // hidden and the progress panel shown.
                            activity.step2Text.setText(activity.getResources().getString(R.string.hint_setting_bind_wx_service_step2x, activity.serviceName));
                            activity.getAuthCodeButton.setVisibility(View.GONE);
                            activity.codeProgressPanel.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the label reflects changes made in system settings while the
        // user was away.
        if (NotificationUtils.isNotificationEnabled(this)) {
            noticeOpenText.setText("已开启");
        } else {
            noticeOpenText.setText("已关闭");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops the countdown and the onFinish2 call that would request another
        // code for this activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
