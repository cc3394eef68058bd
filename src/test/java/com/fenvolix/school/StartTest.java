/*
 * Runs the app under Robolectric against a backend that setUp starts before each test and tearDown
 * stops after it, so every test begins from a fresh start. The tests cover the path from school
 * choice through login to the main screen. Screens are reached through the Program helpers. The
 * backend field, taken from Program.start, lets tests read what the server holds for an account:
 * its failure count, captcha and verify value. These values show where the login flow stands and
 * what the app must type or expect next.
 */
package com.fenvolix.school;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.module.login.view.LoginActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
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

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.StartProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start: launcher, first-run guide, school choice, login and the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Set in setUp and read by the tests and their polling conditions to inspect server-side
     * account records.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Program.start();
    }

    @After
    public void tearDown() throws Exception {
        Program.stop();
    }

    @Test
    public void freshStartGoesThroughGuideAndSchoolToLoginAndTheMainScreen() throws Exception {
        // Gets the login screen for the chosen school; its school label must repeat that name.
        LoginActivity login = Program.loginScreenOfSchool("示范中学");
        assertEquals("示范中学", ((TextView) login.findViewById(R.id.tv_login_school)).getText().toString());

        Program.typeLogin(login, "20230001", "123456");
        MainActivity main = Program.next(MainActivity.class);
        // Collects every text under the content view; containsAll ignores order, and the list is
        // the failure message, so a missing tab shows what was there instead.
        List<String> texts = StartProgram.texts(main.findViewById(android.R.id.content));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("首页", "通知", "消息", "我的")));
        // The application's current user must now carry this account's name, which shows the login
        // stored the server's user.
        assertEquals("张老师", WhistleApplication.getInstance2().getCurrentUser().getName());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStaysOnLogin() throws Exception {
        final LoginActivity login = Program.loginScreenOfSchool("示范中学");
        Program.typeLogin(login, "20230001", "wrong");
        // The condition holds only once the latest toast equals the server's error text.
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Drains every activity start recorded by the shadow application; starts without a
        // component pass, but none may target MainActivity.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertTrue(started.getComponent() == null
                    || !started.getComponent().getClassName().equals(MainActivity.class.getName()));
        }
        // Reference equality with the default user shows that the failed attempt set no user.
        assertTrue(UserBean.getDefaultUser() == WhistleApplication.getInstance2().getCurrentUser());
    }

    @Test
    public void storedLoginGoesStraightToTheMainScreen() throws Exception {
        Program.typeLogin(Program.loginScreenOfSchool("示范中学"), "20230002", "123456");
        Program.next(MainActivity.class);

        // After the restart, launching WelcomeActivity must skip login because account 20230002's
        // login was kept.
        Program.restart();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        Program.next(MainActivity.class);
        assertEquals("李明", WhistleApplication.getInstance2().getCurrentUser().getName());
    }

    @Test
    public void threeWrongPasswordsAskForTheImageCode() throws Exception {
        LoginActivity login = Program.loginScreenOfSchool("示范中学");
        // Three bad passwords, each different; each waits until the server's failure count reaches
        // attempt + 1 (1, 2, 3), so attempts never overlap.
        for (int i = 0; i < 3; i++) {
            Program.typeLogin(login, "20230001", "wrong" + i);
            // A final copy of i so the anonymous condition can capture it.
            final int attempt = i;
            Program.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return backend.user("20230001").has("failures")
                            && backend.user("20230001").get("failures").getAsInt() == attempt + 1;
                }
            });
        }
        // The correct password on the fourth try must still bring up the dialog with the
        // image-code field.
        Program.typeLogin(login, "20230001", "123456");
        Program.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.pv_identify_code) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText pin = (EditText) dialog.findViewById(R.id.pv_identify_code);
        // Types the captcha the server stored for the account; filling the field must be enough to
        // reach the main screen.
        pin.setText(backend.user("20230001").get("captcha").getAsString());
        Program.next(MainActivity.class);
        assertEquals("张老师", WhistleApplication.getInstance2().getCurrentUser().getName());
    }

    @Test
    public void aLoginElsewhereKicksBackToLoginWithTheNotice() throws Exception {
        Program.typeLogin(Program.loginScreenOfSchool("示范中学"), "20230001", "123456");
        MainActivity main = Program.next(MainActivity.class);
        // The verify value of this session, compared after the second login.
        final String firstVerify = backend.user("20230001").get("verify").getAsString();

        // the same account logs in on another device
        HttpURLConnection other = (HttpURLConnection) new URL(backend.url() + "/whistlenew/index.php?m=user&a=login").openConnection();
        // Enabling output makes the connection send the form body as a POST.
        other.setDoOutput(true);
        other.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = other.getOutputStream()) {
            out.write("student_number=20230001&password=123456&school=demo".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, other.getResponseCode());
        assertNotSame(firstVerify, backend.user("20230001").get("verify").getAsString());

        // The app must fall back to login; the kick-off extra defaults to -1 here, so a missing
        // extra fails the check against 10001.
        LoginActivity login = Program.next(LoginActivity.class);
        assertEquals(10001, login.getIntent().getIntExtra("is_kick_off", -1));
        Dialog notice = ShadowDialog.getLatestDialog();
        // Searches the whole dialog window for the notice text.
        assertTrue(StartProgram.texts(notice.getWindow().getDecorView()).contains("您的账号已在其他设备登录，请重新登录"));
    }
}
