/*
 * Robolectric tests that drive the app's settings and account screens against a local
 * BackendServer, checking both what the screens show and what the server's in-memory JSON state
 * holds afterwards. Each test gets a fresh server from Program.start in setUp, and tearDown hands
 * it back to Program.stop. Several tests write to that state, for example a newer release, before
 * they navigate, so the app's requests see the change. The helpers find views by their shown text,
 * take the top fragment of a step-by-step screen, and poll with Program.waitUntil for toasts,
 * visibility or state changes.
 */
package com.fenvolix.school;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.fenvolix.school.activity.SelectSchoolActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.prirarix.baselib.widget.SettingSwitch;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.utils.CommonUtils;
import com.prirarix.whistle.common.widget.XEditText;
import com.prirarix.whistle.module.login.view.LoginActivity;
import com.prirarix.whistle.module.browser.view.InnerBrowser;
import com.prirarix.whistle.module.mainpage.menu.MainPageItem;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.prirarix.whistle.module.setting.view.AboutActivity;
import com.prirarix.whistle.module.setting.view.AccountSafeActivity;
import com.prirarix.whistle.module.setting.view.BindPhoneActivity;
import com.prirarix.whistle.module.setting.view.ChangePasswordActivity;
import com.prirarix.whistle.module.setting.view.EggshellActivity;
import com.prirarix.whistle.module.setting.view.GetBackPasswordActivity;
import com.prirarix.whistle.module.setting.view.NoticeSettingActivity;
import com.prirarix.whistle.module.setting.view.SettingActivity;
import com.prirarix.whistle.module.setting.view.VersionIntroActivity;
import com.prirarix.whistle.module.welcome.view.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings and account: the settings screen and logout, the WeChat notice binding, About with the
 * update check and the school switch, account safety with password change and phone binding,
 * password recovery and feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Set anew for each test; state() and user() read the live objects the routes answer from.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Program.start();
        // openedWith is static, so it is cleared here; otherwise a value left by an earlier test
        // could satisfy feedbackOpensWithTheUsersInfo.
        FeedbackAPI.openedWith = null;
    }

    @After
    public void tearDown() throws Exception {
        Program.stop();
    }

    /**
     * BackendServer.state() hands back its own state object, not a copy, so an addProperty on this
     * result changes what later requests are answered with.
     */
    private JsonObject state() {
        return backend.state();
    }

    private static void pause() {
        // a person takes a moment between taps, longer than the double-tap guards
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private LoginActivity loginScreen() throws Exception {
        return Program.loginScreenOfSchool("示范中学");
    }

    private MainActivity loggedIn(String user) throws Exception {
        // Every test user logs in with the same password, which is why the password tests expect
        // "123456" as the stored value before any change.
        return Program.loginAs("示范中学", user, "123456");
    }

    /** Taps the item of the "mine" tab and brings up the screen it opens. */
    private static <T extends Activity> T openMine(MainActivity main, String title, Class<T> screen) throws Exception {
        // The mine tab is tapped first so that the list and its adapter hold the mine items before
        // they are searched.
        main.findViewById(R.id.tab_mine).performClick();
        ListView list = (ListView) main.findViewById(R.id.lv_mine);
        // The loop doesn't stop at a match, so every row with this title is clicked; if no row
        // matches, nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MainPageItem) list.getAdapter().getItem(i)).title)) {
                // getView builds the row from the adapter, so the click works even when the
                // ListView has not laid that row out; the position doubles as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // A null screen is for items that open no activity of their own, as the feedback test
        // does.
        return screen == null ? null : Program.next(screen);
    }

    /** Clicks the view showing the text. */
    private static void click(View root, String text) {
        // Depth-first over the whole tree, clicking every TextView (buttons included) whose text
        // equals the argument exactly, not only the first.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    private static void confirmDialog() {
        // Relies on a dialog having been shown; if getLatestDialog returns null this throws
        // instead of clicking.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
    }

    /** The step or page a screen of fragments shows on top. */
    private static View top(FragmentActivity activity) {
        // Takes the last fragment in the manager's list as the step on top, so step screens must
        // add their fragments in order; an empty list throws IndexOutOfBoundsException.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1).getView();
    }

    /**
     * Text goes straight into the EditText held by XEditText, with no key events.
     */
    private static void type(View step, int field, String text) {
        ((XEditText) step.findViewById(field)).editText.setText(text);
    }

    /**
     * Only the latest toast is compared, so if another toast follows before the check, the wait
     * keeps going.
     */
    private static void waitForToast(final String text) throws Exception {
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * INVISIBLE and GONE both keep the wait going; only VISIBLE ends it.
     */
    private static void waitVisible(final View view) throws Exception {
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void settingsKeepTheSoundSwitchAndLogOutAfterTheStatistics() throws Exception {
        // User 20230001 serves the settings, about and feedback tests, while 20230002 serves the
        // password and phone tests, so the records each test checks start from the data file.
        SettingActivity setting = openMine(loggedIn("20230001"), "设置", SettingActivity.class);
        ((SettingSwitch) setting.findViewById(R.id.setting_voice).findViewById(R.id.setting_item_switch)).switchButton.performClick();
        // The switch's effect is awaited through the "sound" preference, whose default is true, so
        // the wait ends only once false has been written.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !PreferenceUtils.getBoolean("sound", true);
            }
        });
        assertFalse(WhistleApplication.getInstance2().imSettingManager.isSoundEnabled());

        // Without the pause, the quit tap could fall inside the guard window that follows the
        // switch tap.
        pause();
        setting.findViewById(R.id.setting_app_quit).performClick();
        Program.next(LoginActivity.class);
        // assertSame checks identity: after logout the current user is the default user object
        // itself, not an equal copy.
        assertSame(UserBean.getDefaultUser(), WhistleApplication.getInstance2().getCurrentUser());
        // The last entry of the user's fun_info list on the server must be the usage-time report
        // sent during logout.
        JsonArray reports = backend.user("20230001").getAsJsonArray("fun_info");
        assertTrue(reports.get(reports.size() - 1).getAsString().contains("使用时长"));
        // Logout empties the user's client_id on the server.
        assertEquals("", backend.user("20230001").get("client_id").getAsString());
    }

    @Test
    public void noticeSettingUnbindsTheServiceAndShowsANewAuthCode() throws Exception {
        SettingActivity setting = openMine(loggedIn("20230001"), "设置", SettingActivity.class);
        setting.findViewById(R.id.notice_setting).performClick();
        NoticeSettingActivity notice = Program.next(NoticeSettingActivity.class);
        // The panel turns visible once the binding status has loaded; the tips then name the
        // school's service account.
        waitVisible(notice.findViewById(R.id.success_panel));
        assertTrue(((TextView) notice.findViewById(R.id.unbind_tips)).getText().toString().contains("示范中学服务号"));

        notice.findViewById(R.id.btn_unbind).performClick();
        confirmDialog();
        waitVisible(notice.findViewById(R.id.success_hide_panel));
        // Unbinding sets the wx_bound entry keyed 1001 to 0 on the server.
        assertEquals(0, state().getAsJsonObject("wx_bound").get("1001").getAsInt());

        notice.findViewById(R.id.btn_get_auth_code).performClick();
        waitVisible(notice.findViewById(R.id.code_progress_panel));
        // The code the server stored is compared with the container's texts joined with no
        // separator, so each of its characters may sit in its own view.
        String code = state().getAsJsonObject("auth_codes").get("1001").getAsString();
        assertEquals(code, String.join("", StartProgram.texts(notice.findViewById(R.id.auth_code_container))));

        notice.findViewById(R.id.btn_save_qr_image).performClick();
        waitForToast("保存成功！");
    }

    @Test
    public void aboutOffersTheNewerVersionAndOpensTheAgreement() throws Exception {
        MainActivity main = loggedIn("20230001");
        // The release is changed after login but before About opens, so the check made by About
        // sees version 9.0 as newer than the V5.3 shown.
        state().getAsJsonObject("release").addProperty("version", "9.0");
        state().getAsJsonObject("release").addProperty("msg", "新的课表");
        AboutActivity about = openMine(main, "关于", AboutActivity.class);
        assertTrue(StartProgram.texts(about.findViewById(android.R.id.content)).contains("V5.3"));
        waitVisible(about.findViewById(R.id.has_new_version));

        about.findViewById(R.id.version_update_panel).performClick();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(StartProgram.texts(update.getWindow().getDecorView()).contains("新的课表"));
        // A normal update can be closed; the forced-update test expects this button to be GONE.
        assertTrue(update.findViewById(R.id.btn_update_dialog_close).getVisibility() == View.VISIBLE);
        update.findViewById(R.id.btn_update_dialog_close).performClick();

        about.findViewById(R.id.service_agreement).performClick();
        String page = Program.next(InnerBrowser.class).getIntent().getStringExtra("url");
        // The agreement URL carries the version as 53, while the page label shows V5.3.
        assertEquals(backend.url() + "/agreements/he?platform=android&version=53", page);
        // A page route that fails answers JSON carrying errcode, so its absence means HTML came
        // back.
        assertFalse(Program.fetch(page).contains("errcode"));
        about.findViewById(R.id.version_intro).performClick();
        String notes = Program.next(InnerBrowser.class).getIntent().getStringExtra("url");
        assertTrue(notes, notes.startsWith(backend.url() + "/versions/he?"));
        // The notes page is built from the current state, so it contains the release message set
        // above.
        assertTrue(Program.fetch(notes).contains("新的课表"));
    }

    @Test
    public void invitingFriendsHandsTheAppToWeChatOnlyWhenItIsInstalled() throws Exception {
        AboutActivity about = openMine(loggedIn("20230001"), "关于", AboutActivity.class);
        about.findViewById(R.id.share_to_friends).performClick();
        clickLatestPopup("微信");
        // With no package installed for the share target, choosing it starts no activity.
        assertNull(shadowOf(about).getNextStartedActivity());

        ApplicationInfo weChat = new ApplicationInfo();
        weChat.packageName = "com.tencent.mm";
        PackageInfo installed = new PackageInfo();
        installed.packageName = weChat.packageName;
        installed.applicationInfo = weChat;
        // The package is registered through the shadow package manager, which is what makes the
        // second share start an activity.
        shadowOf(about.getPackageManager()).installPackage(installed);
        about.findViewById(R.id.share_to_friends).performClick();
        clickLatestPopup("微信");
        Intent send = shadowOf(about).getNextStartedActivity();
        // The share intent is aimed at the installed package, and its text ends with the version
        // URL from the cloud config.
        assertEquals("com.tencent.mm", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                WhistleApplication.getInstance2().cloudConfig.getApp_cfg().getVersion_url()));
        waitForToast("分享成功");
    }

    private static void clickLatestPopup(String text) {
        // The popup is read from the application's shadow, since it is not a dialog that
        // ShadowDialog would track.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
    }

    @Test
    public void versionHistoryShowsTheBundledVersions() throws Exception {
        // Logging in first gives the directly built activity a current user.
        loggedIn("20230001");
        // setup() takes the activity through create, start and resume without the mine tab.
        VersionIntroActivity intro = Robolectric.buildActivity(VersionIntroActivity.class).setup().get();
        List<String> texts = StartProgram.texts(intro.findViewById(android.R.id.content));
        assertTrue(texts.toString(), texts.contains("V5.3"));
    }

    @Test
    public void nineTapsOnTheLogoLeadToSwitchingTheSchool() throws Exception {
        AboutActivity about = openMine(loggedIn("20230001"), "关于", AboutActivity.class);
        // The taps come with no pause in between, so the main looper's clock does not move between
        // them.
        for (int i = 0; i < 10; i++) {
            about.findViewById(R.id.top_icon).performClick();
        }
        EggshellActivity eggshell = Program.next(EggshellActivity.class);
        String info = ((TextView) eggshell.findViewById(R.id.setting_info)).getText().toString();
        // The hidden screen's info text includes the user's student number and "demo".
        assertTrue(info, info.contains("20230001") && info.contains("demo"));

        eggshell.findViewById(R.id.btn_change_school).performClick();
        confirmDialog();
        // logged out as from the settings, the old screens closed, the launch starts at the school list
        Program.next(WelcomeActivity.class);
        Program.next(SelectSchoolActivity.class);
        // Switching schools deletes config.txt from the app's files directory.
        assertFalse(new File(WhistleApplication.getInstance2().getFilesDir(), "config.txt").exists());
        assertSame(UserBean.getDefaultUser(), WhistleApplication.getInstance2().getCurrentUser());
        assertEquals("", backend.user("20230001").get("client_id").getAsString());
        // The About screen opened before the switch is finishing.
        assertTrue(about.isFinishing());
    }

    private ChangePasswordActivity changePasswordScreen() throws Exception {
        AccountSafeActivity safe = openMine(loggedIn("20230002"), "账号安全", AccountSafeActivity.class);
        safe.findViewById(R.id.setting_change_password).performClick();
        return Program.next(ChangePasswordActivity.class);
    }

    private static void submitPasswords(ChangePasswordActivity change, String old, String password, String again) {
        // Each submit starts with a pause, so a second submit in the same test is not swallowed by
        // the guard against double taps.
        pause();
        ((EditText) change.findViewById(R.id.et_change_pwd_old)).setText(old);
        ((EditText) change.findViewById(R.id.et_change_pwd_new)).setText(password);
        ((EditText) change.findViewById(R.id.et_change_pwd_verify)).setText(again);
        change.findViewById(R.id.btn_change_pwd_ok).performClick();
    }

    @Test
    public void changingThePasswordFromAccountSafetyChangesTheLogin() throws Exception {
        final ChangePasswordActivity change = changePasswordScreen();
        submitPasswords(change, "123456", "abc7890", "abc7890");
        waitForToast("修改成功");
        assertTrue(change.isFinishing());
        // The server record keeps the password as plain text, so the new value is compared
        // directly.
        assertEquals("abc7890", backend.user("20230002").get("password").getAsString());
    }

    @Test
    public void aWrongOldPasswordOrMismatchedNewOnesChangeNothing() throws Exception {
        ChangePasswordActivity change = changePasswordScreen();
        submitPasswords(change, "123456", "abc7890", "abc7891");
        // The toast is checked at once with no wait, because mismatched new passwords are refused
        // before any request is sent.
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());

        // This time the old password is wrong and the server refuses it; the screen stays open and
        // the stored password stays "123456".
        submitPasswords(change, "654321", "abc7890", "abc7890");
        waitForToast("修改失败");
        assertFalse(change.isFinishing());
        assertEquals("123456", backend.user("20230002").get("password").getAsString());
    }

    /**
     * Step one of binding takes the phone in et1 and the login password in et2. The countdown
     * turning visible on the top step shows that the code was sent. The closing pause lets the
     * caller's next tap through the guard.
     */
    private BindPhoneActivity sendBindCode() throws Exception {
        AccountSafeActivity safe = openMine(loggedIn("20230002"), "账号安全", AccountSafeActivity.class);
        safe.findViewById(R.id.setting_bind_phone_view).performClick();
        final BindPhoneActivity bind = Program.next(BindPhoneActivity.class);
        pause();
        type(top(bind), R.id.et1, "13800138000");
        type(top(bind), R.id.et2, "123456");
        top(bind).findViewById(R.id.tv_commit_btn).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top(bind).findViewById(R.id.tv_time_count_down).getVisibility() == View.VISIBLE;
            }
        });
        pause();
        return bind;
    }

    @Test
    public void bindingAPhoneTakesThePasswordAndTheTextedCode() throws Exception {
        BindPhoneActivity bind = sendBindCode();
        // The code is the one the server stored under the sms_codes entry 1002, typed into et2 of
        // the step now on top.
        type(top(bind), R.id.et2, state().getAsJsonObject("sms_codes").getAsJsonObject("1002").get("code").getAsString());
        top(bind).findViewById(R.id.tv_commit_btn).performClick();
        waitForToast("手机绑定成功");
        assertEquals("13800138000", backend.user("20230002").get("verify_phone").getAsString());
        assertTrue(WhistleApplication.getInstance2().getCurrentUser().hasBindPhone());
    }

    @Test
    public void aNewCodeForTheSamePhoneWaitsOutThe120SecondLock() throws Exception {
        BindPhoneActivity bind = sendBindCode();
        JsonObject sent = state().getAsJsonObject("sms_codes").getAsJsonObject("1002");
        // the password is kept for the lock only as a salted hash, and another one is refused
        assertFalse(PreferenceUtils.getString("key_virgin", "").contains(CommonUtils.md5("123456")));
        // Going back returns to the phone-and-password step, and idling the looper lets that
        // fragment change finish before typing.
        bind.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(top(bind), R.id.et1, "13800138000");
        type(top(bind), R.id.et2, "654321");
        top(bind).findViewById(R.id.tv_commit_btn).performClick();
        // The wrong password is refused at once, with no wait, checked against the stored hash.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // Moves the clock past the guard so the next tap counts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        type(top(bind), R.id.et2, "123456");
        top(bind).findViewById(R.id.tv_commit_btn).performClick();
        assertTrue(StartProgram.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("验证码已发送，120秒内请勿重复获取"));
        // The same JsonObject still sits under 1002, so the lock kept the server from storing a
        // new code.
        assertSame(sent, state().getAsJsonObject("sms_codes").getAsJsonObject("1002"));

        // 121 seconds takes the clock past the 120-second lock named in the dialog.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        bind.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(top(bind), R.id.et1, "13800138000");
        type(top(bind), R.id.et2, "123456");
        top(bind).findViewById(R.id.tv_commit_btn).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A new send puts a different object under 1002, so reference inequality marks the
                // new code.
                return state().getAsJsonObject("sms_codes").getAsJsonObject("1002") != sent;
            }
        });
    }

    @Test
    public void aWrongTextedCodeBindsNothing() throws Exception {
        BindPhoneActivity bind = sendBindCode();
        // A code that doesn't match leaves verify_phone as "" on the server, and the local user
        // stays unbound.
        type(top(bind), R.id.et2, "000000x");
        top(bind).findViewById(R.id.tv_commit_btn).performClick();
        waitForToast("验证码错误");
        assertEquals("", backend.user("20230002").get("verify_phone").getAsString());
        assertFalse(WhistleApplication.getInstance2().getCurrentUser().hasBindPhone());
    }

    @Test
    public void recoveringThePasswordByIdCardAndTextedCodeLogsIn() throws Exception {
        LoginActivity login = loginScreen();
        pause();
        login.findViewById(R.id.tv_login_find_pwd).performClick();
        GetBackPasswordActivity recover = Program.next(GetBackPasswordActivity.class);
        // Step one takes the student number. Each later step adds a fragment, so the fragment
        // count shows how far the flow has gone.
        type(top(recover), R.id.et1, "20230002");
        top(recover).findViewById(R.id.tv_commit_btn).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recover.getSupportFragmentManager().getFragments().size() == 2;
            }
        });

        // Step two takes a name, an ID card number and a phone; step three takes the texted code
        // and a new password.
        type(top(recover), R.id.et1, "李明");
        type(top(recover), R.id.et2, "110101200801015678");
        type(top(recover), R.id.et3, "13900139000");
        top(recover).findViewById(R.id.tv_commit_btn).performClick();
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recover.getSupportFragmentManager().getFragments().size() == 3;
            }
        });

        type(top(recover), R.id.et2, state().getAsJsonObject("sms_codes").getAsJsonObject("1002").get("code").getAsString());
        type(top(recover), R.id.et3, "fresh2024");
        top(recover).findViewById(R.id.tv_commit_btn).performClick();
        // Finishing recovery lands on the main screen, logged in with the new password and with
        // the name entered in step two.
        Program.next(MainActivity.class);
        assertEquals("fresh2024", backend.user("20230002").get("password").getAsString());
        assertEquals("李明", WhistleApplication.getInstance2().getCurrentUser().getName());
    }

    @Test
    public void feedbackOpensWithTheUsersInfo() throws Exception {
        // Feedback opens the FeedbackAPI instead of an activity, so no screen is awaited, and the
        // hidden_info it received carries the user's name.
        openMine(loggedIn("20230001"), "问题反馈", null);
        assertEquals("张老师", FeedbackAPI.openedWith.getJSONObject("hidden_info").getString("name"));
    }

    @Test
    public void aForcedUpdateCannotBeDismissedAndItsPackageIsDownloadedForInstalling() throws Exception {
        // The release is made forced before login, so the check at startup shows the update dialog
        // at once.
        state().getAsJsonObject("release").addProperty("version", "9.0");
        state().getAsJsonObject("release").addProperty("force_update", 1);
        loggedIn("20230001");
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_update) != null;
            }
        });
        Dialog update = ShadowDialog.getLatestDialog();
        // Back does not dismiss the forced dialog, and its close button is GONE.
        update.onBackPressed();
        assertTrue(update.isShowing());
        assertEquals(View.GONE, update.findViewById(R.id.btn_update_dialog_close).getVisibility());

        update.findViewById(R.id.btn_update).performClick();
        // Tapping update downloads the package and then starts an activity whose intent type is
        // the Android package archive MIME type.
        Program.waitUntil(() -> {
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return install != null && "application/vnd.android.package-archive".equals(install.getType());
        });
    }
}
