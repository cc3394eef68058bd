package com.fenvolix.school;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.prirarix.whistle.common.app.WhistleApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the program as a user would: the backend stand-in on this machine, a fresh app with
 * storage granted and mounted, the looper run until the screen shows what is awaited, and the
 * screens the program starts.
 */
public final class Program {
    private static BackendServer backend;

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
    };

    private Program() {
    }

    /** The stand-in server with the data file's state, and a device that may use storage. */
    public static BackendServer start() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(BackendServer.DEFAULT_PORT);
        }
        backend.reset();
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        return backend;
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
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Waits for the screen the program starts next and brings it up as Android would. */
    public static <T extends Activity> T next(final Class<T> screen) throws Exception {
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (intent != null && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(screen.getName())) {
                    started[0] = intent;
                }
                return started[0] != null;
            }
        });
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }
}
