package com.fenvolix.school;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.common.io.ByteStreams;
import com.fenvolix.school.activity.SelectSchoolActivity;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.GetuiIntentService;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.module.contact.view.SelectUserActivity;
import com.prirarix.whistle.module.login.view.LoginActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.prirarix.whistle.module.welcome.view.GuideActivity;
import com.prirarix.whistle.module.welcome.view.WelcomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;
import backend.StartProgram;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the program as a user would: the backend stand-in on this machine, a fresh app with
 * storage granted and mounted, the looper run until the screen shows what is awaited, and the
 * screens the program starts.
 */
public final class Program {
    private static BackendServer backend;
    private static Runnable stopBackend;

    /** Singletons that outlive the application Robolectric makes anew for each test. */
    private static final String[][] SINGLETONS = {
            {"com.prirarix.whistle.common.http.WhistleHttpApi", "instance"},
            {"com.prirarix.whistle.common.http.WhistleHttpApi", "cachedSystemConfig"},
            {"com.prirarix.whistle.common.http.StatisticClient", "instance"},
            {"com.prirarix.whistle.common.manager.ReceiverSelectionManager", "instance"},
            {"com.prirarix.whistle.common.manager.CardCacheManager", "instance"},
            {"com.prirarix.whistle.common.manager.MediaPickerManager", "instance"},
            {"com.prirarix.whistle.common.widget.CardView.CardInfoRequester", "instance"},
            {"com.prirarix.baselib.util.StorageInfo", "instance"},
            {"com.prirarix.whistle.common.app.GetuiIntentService", "isFetchingConfig"},
            {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
    };

    private Program() {
    }

    /** The stand-in server with the data file's state, and a device that may use storage. */
    public static BackendServer start() throws Exception {
        // tests of another Robolectric configuration run in another class loader, with a server
        // of their own on the same port: the one whose stop is on record holds the port
        if (backend == null || System.getProperties().get("backend.stop") != stopBackend) {
            // System properties are shared by every class loader, and Runnable is a platform
            // class, so a stop recorded by another loader's server can be cast and run here even
            // though its BackendServer class is a different one.
            Object other = System.getProperties().get("backend.stop");
            if (other instanceof Runnable) {
                ((Runnable) other).run();
            }
            backend = BackendServer.start(BackendServer.DEFAULT_PORT);
            // The runnable must stop the server it was made for, even after backend is reassigned,
            // so it captures this final copy.
            final BackendServer started = backend;
            stopBackend = new Runnable() {
                @Override
                public void run() {
                    started.stop();
                }
            };
            System.getProperties().put("backend.stop", stopBackend);
        }
        // One server serves many tests, so its data goes back to the data file's state on every
        // start.
        backend.reset();
        // Leftover replies from the last test must be settled before the singletons they might
        // touch are cleared.
        stop();
        for (String[] singleton : SINGLETONS) {
            // Every entry names a static field, so the receiver is null. A renamed or missing
            // field throws here and fails start.
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // Field.set cannot put null into a primitive field and throws, so a boolean flag is
            // reset to false instead.
            if (field.getType() == boolean.class) {
                field.setBoolean(null, false);
            } else {
                field.set(null, null);
            }
        }
        // the file provider keeps the folders of the device of the test that first used it
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // the test's new application chains its crash handler to the JVM's, not to the last one's,
        // and ARouter, started once per process, starts again with it
        Thread.setDefaultUncaughtExceptionHandler(null);
        // hasInit is reset so that init runs again against this test's application.
        Field arouterStarted = ARouter.class.getDeclaredField("hasInit");
        arouterStarted.setAccessible(true);
        arouterStarted.setBoolean(null, false);
        ARouter.init(RuntimeEnvironment.getApplication());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        return backend;
    }

    /**
     * Ends the test's program: replies to its requests belong to a program that is gone, so they
     * are let land, then dropped before they reach the next test's.
     */
    public static void stop() throws Exception {
        Field pool = HttpDispatcher.class.getDeclaredField("executor");
        pool.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) pool.get(null);
        // This waits at most 100 × 50 ms = 5 s. After that it goes on even if requests are still
        // running.
        for (int i = 0; i < 100 && requests.getActiveCount() > 0; i++) {
            Thread.sleep(50);
        }
        // A null token removes every pending callback and message on the handler, whatever posted
        // it.
        HttpDispatcher.handler.removeCallbacksAndMessages(null);
    }

    /**
     * What a new process of the program starts with: no user in memory (the stored login is read
     * again when asked for), no screen up.
     */
    public static void restart() throws Exception {
        WhistleApplication app = WhistleApplication.getInstance2();
        Field currentUser = WhistleApplication.class.getDeclaredField("currentUser");
        currentUser.setAccessible(true);
        currentUser.set(app, null);
        app.setDebugMode(false);
        app.topActivity = null;
    }

    /** Runs the main looper, while the requests go to the stand-in, until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        // The condition is checked before the looper runs, so one that already holds returns at
        // once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // Each round moves the paused looper clock 100 ms, and each round also sleeps at least
            // 10 ms of real time. That gives at most about 3000 rounds in the 30 s deadline, so up
            // to about 300 s of looper time can pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * A push as the push SDK hands it to the push service, which Android runs: it reaches only a
     * device whose push client has registered, and the service reads it once the config is in.
     */
    public static void push(String payload) throws Exception {
        waitUntil(() -> {
            // Services the app starts are only recorded, so each is built and run here. Reading
            // the next started service consumes it, so every one runs once.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                Robolectric.buildService(GetuiIntentService.class, started).create().startCommand(0, 1);
            }
            return WhistleApplication.getInstance2().getDeviceToken() != null && WhistleApplication.getInstance2().cloudConfig != null;
        });
        Robolectric.buildService(GetuiIntentService.class, new Intent().putExtra("payload", payload.getBytes()))
                .create().startCommand(0, 2);
    }

    /** The first view under the root that shows exactly the text, or null. */
    public static View find(View root, String text) {
        return find(root, text, false);
    }

    /** As find, among the views that are shown only. */
    public static View shown(View root, String text) {
        return find(root, text, true);
    }

    private static View find(View root, String text, boolean shownOnly) {
        // An invisible or gone view hides its whole subtree, so none of it is searched.
        if (shownOnly && root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole text must match exactly. Buttons and edit fields count too, since they are
        // TextViews.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // The search is depth-first in child order, so the first match in layout order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text, shownOnly);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page at the URL, as the browser the program opens on it gets it. */
    public static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    /** The first view under the root, itself included, that takes clicks, or null. */
    public static View clickable(View root) {
        // Only attached listeners count, so a view that is merely marked clickable is not
        // returned.
        if (root.hasOnClickListeners()) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = clickable(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Hands a finished screen's result back to the screen that started it for one. */
    public static void returnTo(Activity caller, Activity finished) {
        // This consumes the caller's next recorded start for a result, so a second call for the
        // same start gets the one after it, or nothing.
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Waits until the picker's top level shows the text, and returns that level's view. */
    public static View level(final SelectUserActivity picker, final String text) throws Exception {
        final View[] top = new View[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Fragment> levels = picker.getSupportFragmentManager().getFragments();
                // The top level is the last fragment. An empty list throws here, which ends the
                // wait with that exception rather than a timeout.
                top[0] = levels.get(levels.size() - 1).getView();
                return top[0] != null && StartProgram.texts(top[0]).contains(text);
            }
        });
        return top[0];
    }

    /** The check box of the picker row that shows the name. */
    public static ImageView box(View level, String name) {
        View row = find(level, name);
        // The name must be shown under the level, or row is null. The climb goes from the label up
        // to the row that holds the box.
        while (row.findViewById(R.id.cb_item) == null) {
            row = (View) row.getParent();
        }
        return (ImageView) row.findViewById(R.id.cb_item);
    }

    /** In the receiver picker: opens the org, ticks the person in it and confirms the choice. */
    public static void pick(SelectUserActivity picker, String org, String person) throws Exception {
        View orgRow = find(level(picker, org), org);
        // The label itself takes no clicks, so the climb goes up to the first clickable ancestor,
        // which is the org row.
        while (!orgRow.isClickable()) {
            orgRow = (View) orgRow.getParent();
        }
        orgRow.performClick();
        box(level(picker, person), person).performClick();
        picker.findViewById(R.id.btn_act_select_user_ok).performClick();
    }

    /** Waits for the screen the program starts next and brings it up as Android would. */
    public static <T extends Activity> T next(final Class<T> screen) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each read consumes a recorded start, so screens of other classes started
                // meanwhile are passed over and lost to later calls.
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (intent != null && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(screen.getName())) {
                    started[0] = intent;
                }
                return started[0] != null;
            }
        });
        // setup runs create, start, post-create and resume, and makes the screen visible.
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    /** Picks the school on the school list the program shows. */
    public static void chooseSchool(final SelectSchoolActivity select, final String name) throws Exception {
        final ListView list = (ListView) select.findViewById(R.id.friends_display);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StartProgram.texts(list).contains(name);
            }
        });
        // Only rows laid out on screen are children of the list, so a school scrolled out of view
        // is not found here. Every matching row is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StartProgram.texts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).findViewById(R.id.friends_item).performClick();
            }
        }
        // The choice is only over once the school screen finishes itself with its result.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return select.isFinishing();
            }
        });
    }

    /**
     * Types both fields and taps login. What follows arrives through the looper.
     */
    public static void typeLogin(LoginActivity login, String user, String password) {
        // a person takes a moment to type, longer than the login button's double-tap guard
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) login.findViewById(R.id.et_login_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.et_login_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Launcher, the guide to its last page, login, and the school chosen from the login screen. */
    public static LoginActivity loginScreenOfSchool(String school) throws Exception {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        GuideActivity guide = next(GuideActivity.class);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
        // The last page has index count − 1, so 4 pages give 3.
        int last = pager.getAdapter().getCount() - 1;
        pager.setCurrentItem(last);
        // Idling lets the pager build the last page's fragment view before it is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((FragmentPagerAdapter) pager.getAdapter()).getItem(last).getView().performClick();

        LoginActivity login = next(LoginActivity.class);
        login.findViewById(R.id.tv_login_school).performClick();
        // This takes the pick screen that the school label started.
        Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
        SelectSchoolActivity select = Robolectric.buildActivity(SelectSchoolActivity.class, pick).setup().get();
        chooseSchool(select, school);
        shadowOf(login).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        return login;
    }

    /** A fresh start through to the main screen, logged in as the stand-in user. */
    public static MainActivity loginAs(String school, String studentNumber, String password) throws Exception {
        typeLogin(loginScreenOfSchool(school), studentNumber, password);
        return next(MainActivity.class);
    }
}
