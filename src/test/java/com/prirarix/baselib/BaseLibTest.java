/*
 * Exercises the base library under Robolectric with BaseApplication as the application: the
 * title-bar screen, the local-broadcast helpers, the click debouncer and the permission flow. Two
 * nested activities subclass the library's screens so the tests can drive them and record what
 * they report. setUp clears the process-wide LocalBroadcastManager before each test, so receivers
 * registered by one test's screens cannot catch another test's broadcasts. Broadcast checks idle
 * the main looper before asserting, so queued deliveries have run first.
 */
package com.prirarix.baselib;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.view.TitleBarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class BaseLibTest {

    @Before
    public void setUp() throws Exception {
        // the in-app receivers of the last test's screens stay in the process-wide manager
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A title-bar screen as the app's screens use it. */
    public static class TitledActivity extends TitleBarActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // super.onCreate runs first so the title-bar setup exists before this screen sets its
            // content and title.
            super.onCreate(savedInstanceState);
            TextView content = new TextView(this);
            content.setText("content");
            setContentView(content);
            setIphoneTitle("Title");
        }
    }

    @Test
    public void titleBarActivityShowsTitleAndContentAndClosesOnBroadcast() {
        ActivityController<TitledActivity> controller = Robolectric.buildActivity(TitledActivity.class).setup();
        TitledActivity activity = controller.get();
        assertEquals("Title", activity.titleView.getText().toString());
        assertEquals(View.VISIBLE, activity.titleView.getVisibility());
        // The test expects the content view at index 1 of mainPanel, after one child the title-bar
        // screen places there itself.
        assertEquals("content", ((TextView) activity.mainPanel.getChildAt(1)).getText().toString());

        // This action makes the screen finish; idling the main looper delivers the queued
        // broadcast before the check.
        BroadcastUtils.sendBroadcast("com.prirarix.whistle.close_myself");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void broadcastCarriesValueInDataExtraAndBundleAsExtras() {
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // One receiver is registered for both actions, so both broadcasts land in the same list in
        // send order.
        BroadcastUtils.registerReceiver(receiver, "a", "b");
        // The int value is expected in the "data" extra.
        BroadcastUtils.sendBroadcast("a", 7);
        Bundle bundle = new Bundle();
        bundle.putString("appId", "x1");
        // Bundle contents become the intent's own extras, so appId is read straight from the
        // intent.
        BroadcastUtils.sendBroadcast("b", bundle);
        // Idles before unregistering so both queued broadcasts reach the receiver.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        BroadcastUtils.unregisterReceiver(receiver);
        // Sent after unregistering; the size of 2 below proves the 8 never arrived.
        BroadcastUtils.sendBroadcast("a", 8);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(2, received.size());
        assertEquals(7, received.get(0).getIntExtra("data", -1));
        assertEquals("x1", received.get(1).getStringExtra("appId"));
    }

    @Test
    public void continuousClickDropsClicksWithinTheInterval() {
        // A one-element array so the anonymous listener can change the count.
        final int[] count = {0};
        ContinuousClickListener listener = new ContinuousClickListener(500) {
            @Override
            public void onContinuousClick(View v) {
                count[0]++;
            }
        };
        View view = new View(RuntimeEnvironment.getApplication());
        listener.onClick(view);
        // An immediate second click falls inside the 500 ms interval and is dropped.
        listener.onClick(view);
        assertEquals(1, count[0]);
        // At 499 ms after the first click the interval has not passed, so the click is dropped.
        ShadowSystemClock.advanceBy(Duration.ofMillis(499));
        listener.onClick(view);
        assertEquals(1, count[0]);
        // At exactly 500 ms the click counts, so the dropped click at 499 ms did not restart the
        // interval.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        listener.onClick(view);
        assertEquals(2, count[0]);
    }

    /** Records what the permission flow reports. */
    public static class AskingActivity extends PermissionActivity {
        /**
         * Collects handler results in call order.
         */
        final List<String> events = new ArrayList<>();

        void ask() {
            requestPermission(new String[]{Manifest.permission.CAMERA}, new PermissionHandler() {
                @Override
                public void onGranted() {
                    events.add("granted");
                }

                @Override
                public void onDenied(Context ctx, List<String> names) {
                    events.add("denied " + names);
                }
            });
        }
    }

    @Test
    public void permissionFlowReportsGrantDenialAndNeverAsk() {
        AskingActivity activity = Robolectric.buildActivity(AskingActivity.class).setup().get();
        String[] camera = {Manifest.permission.CAMERA};

        // refused, but the system may still ask: onDenied names the permission
        activity.ask();
        // With a rationale still allowed, a refusal must reach onDenied with the permission's
        // name.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // -1 is PackageManager.PERMISSION_DENIED; the result is fed in directly under request code
        // 1.
        activity.onRequestPermissionsResult(1, camera, new int[]{-1});
        assertEquals("denied [android.permission.CAMERA]", activity.events.get(0));

        // refused with "don't ask again": the settings dialog names the permission
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // Refused again, now without a rationale: a dialog naming the camera is shown and the
        // handler gets no event, so the list keeps one entry.
        activity.onRequestPermissionsResult(1, camera, new int[]{-1});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("相机"));
        assertEquals(1, activity.events.size());

        // granted: the handler runs at once, without asking
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission already granted, onGranted runs during ask itself and no result
        // callback is needed.
        activity.ask();
        assertEquals("granted", activity.events.get(1));
    }
}
