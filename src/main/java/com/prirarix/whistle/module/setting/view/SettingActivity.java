/*
 * Builds the settings screen with four labelled switches (sound, vibration, headphone mode and the
 * recommended-app option), a logout action and a notification-settings row. initView runs once
 * from onCreate, after the layout is set. It sets each switch from stored state, attaches a
 * listener that writes changes back, and caches the notification views. onResume refreshes that
 * notification row each time the screen comes back. Logout runs a network check, then a statistics
 * call, then application.logout2, and closes a loading dialog on both the confirm and cancel
 * paths.
 */
package com.prirarix.whistle.module.setting.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.StatisticClient;
import com.prirarix.whistle.common.manager.IMSettingManager;
import com.prirarix.whistle.common.manager.callback.ConfirmCallback;
import com.prirarix.whistle.common.utils.IntentHelper;
import com.prirarix.whistle.common.utils.NotificationUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.baselib.widget.SettingSwitch;
import com.prirarix.whistle.module.login.view.LoginActivity;

public class SettingActivity extends SwipeBackActivity {

    public static final String TAG = SettingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every findViewById lookup there depends
        // on it.
        setContentView(R.layout.setting_layout);

        setIphoneTitle(R.string.menu_settings);
        initView();
    }

    @Override
    protected View createLeftView() {
        return super.generateDefaultLeftView();
    }

    /**
     * Assigned in initView from the application, then read and written by the switch listeners
     * below.
     */
    IMSettingManager settingManager;

    private void initView() {
        settingManager = application.imSettingManager;
        View sound = findViewById(R.id.setting_voice);
        TextView textView = (TextView) sound.findViewById(R.id.setting_item_tv);
        textView.setText(R.string.setting_sound_remind);
        SettingSwitch settingSwitch = (SettingSwitch) sound.findViewById(R.id.setting_item_switch);
        // The checked state is set before the listener is attached, so the initial load is not
        // written back to preferences.
        settingSwitch.setSwitchChecked(settingManager.isSoundEnabled());
        settingSwitch.checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updates both the in-memory flag and the persisted "sound" key, so the running
                // session and the next launch agree.
                settingManager.soundEnabled = isChecked;
                PreferenceUtils.putBoolean("sound", isChecked);
            }
        };

        View vibrate = findViewById(R.id.setting_vibrate);
        TextView textView1 = (TextView) vibrate.findViewById(R.id.setting_item_tv);
        textView1.setText(R.string.setting_vibrate_remind);
        SettingSwitch settingSwitch1 = (SettingSwitch) vibrate.findViewById(R.id.setting_item_switch);
        settingSwitch1.setSwitchChecked(settingManager.isVibrateEnabled());
        settingSwitch1.checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same pattern as sound: the in-memory field plus the "vibrate" preference key.
                settingManager.vibrateEnabled = isChecked;
                PreferenceUtils.putBoolean("vibrate", isChecked);
            }
        };

        View headChat = findViewById(R.id.setting_chat);
        TextView textView2 = (TextView) headChat.findViewById(R.id.setting_item_tv);
        textView2.setText(R.string.head_phone_model);
        SettingSwitch settingSwitch2 = (SettingSwitch) headChat.findViewById(R.id.setting_item_switch);
        settingSwitch2.setSwitchChecked(settingManager.isHeadPhoneModel());
        settingSwitch2.checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the two switches above, headphone mode is delegated entirely to the
                // manager, with false as the second argument.
                settingManager.setHeadPhoneModel(isChecked, false);
            }
        };

        View main_recommend = findViewById(R.id.setting_main_recommend);
        ((TextView) main_recommend.findViewById(R.id.setting_item_tv)).setText(R.string.setting_recommend_app);
        SettingSwitch typeRg = (SettingSwitch) main_recommend.findViewById(R.id.setting_item_switch);
        // With no stored value the default 110 is returned, so the switch starts on; a stored 112
        // starts it off.
        int type = PreferenceUtils.getInt("SP_KEY_MAIN_RECOMMEND_STATE", 110);
        // states 110 and 111 both count as enabled
        typeRg.setSwitchChecked(type == 110 || type == 111);
        typeRg.checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On writes 110 and off writes 112, so a stored 111 becomes 110 once the user
                // toggles it. The broadcast tells other components that the setting changed.
                PreferenceUtils.putInt("SP_KEY_MAIN_RECOMMEND_STATE", isChecked ? 110 : 112);
                BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_receive_recommend_app_setting_change");
            }
        };

        TextView quit = (TextView) findViewById(R.id.setting_app_quit);
        quit.setText(R.string.app_quit_login);
        quit.setOnClickListener(quitClickListener);
        // These views are cached as fields because onResume updates them on every return to the
        // screen.
        noticeOpenView = (TextView) findViewById(R.id.flag_notice_open);
        noticeTipsView = (TextView) findViewById(R.id.notice_setting_tips);
        noticeTitleView = (TextView) findViewById(R.id.notice_setting_title);
        noticeDescView = (TextView) findViewById(R.id.notice_setting_desc);
        noticeSettingView = findViewById(R.id.notice_setting);
    }

    /**
     * This field is initialised when the activity is constructed, so it already exists when
     * initView attaches it.
     */
    private View.OnClickListener quitClickListener = new ContinuousClickListener() {

        @Override
        public void onContinuousClick(View v) {
            // If the network check fails, the click does nothing further.
            if (WhistleUtils.checkNetworkWithToast(SettingActivity.this)) {
                StatisticsUtils.onCountEvent(SettingActivity.this, "063", StatisticsUtils.buildDomainParams());
                // The dialog stays open through both network calls and is dismissed only in
                // logout2's confirm or cancel callback.
                final Dialog dialog = WhistleUtils.showLoadingDialog(SettingActivity.this, "", false);
                dialog.show();
                StatisticClient.getInstance().onAppBackground(new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse2 response) {
                        // Logout starts only after the statistics client invokes onResponse.
                        application.logout2(SettingActivity.this,
                                new ConfirmCallback() {
                                    @Override
                                    public void onConfirm() {
                                        Intent logIntent = new Intent(application, LoginActivity.class);
                                        // NEW_TASK together with CLEAR_TOP clears any activities
                                        // above an existing LoginActivity in the task.
                                        logIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        logIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(logIntent);
                                        // State is reset only after the login screen has been
                                        // launched.
                                        application.resetState();
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                    }
                });
            }
        }
    };

    private TextView noticeOpenView;
    private TextView noticeTipsView;
    private TextView noticeTitleView;
    private TextView noticeDescView;
    private View noticeSettingView;

    @Override
    protected void onResume() {
        super.onResume();

        // A set_flag of 1 hides the status label and sends clicks to the in-app
        // NoticeSettingActivity. Any other value shows the label and opens the system app settings
        // instead.
        noticeOpenView.setVisibility(1 == application.cloudConfig.getSet_flag() ?
                View.INVISIBLE : View.VISIBLE);
        // Below KitKat the label keeps whatever text the layout gave it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            boolean isNotificationOpen = NotificationUtils.isNotificationEnabled(this);
            // Picks one of two fixed status strings, depending on whether NotificationUtils
            // reports notifications as enabled.
            noticeOpenView.setText(isNotificationOpen ? "已开启" : "已关闭");
        }
        // A fresh listener replaces the previous one on each resume, so the row keeps exactly one
        // listener.
        noticeSettingView.setOnClickListener(new ContinuousClickListener(500) {

            @Override
            public void onContinuousClick(View v) {
                if (1 == application.cloudConfig.getSet_flag()) {
                    startActivity(new Intent(SettingActivity.this, NoticeSettingActivity.class));
                } else {
                    IntentHelper.openAppSettings(SettingActivity.this, application.getPackageName());
                }
            }
        });
    }

}
