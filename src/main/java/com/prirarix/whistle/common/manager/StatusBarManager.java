/*
 * A Service that posts status bar notifications through NotificationManager and handles taps on
 * them. Ids of app-message and system-message notifications are kept as strings so they can be
 * cancelled one by one or in bulk. A receiver registered at construction cancels the id sent as
 * "msg_id" in a cancel broadcast. onStartCommand reads the "type" extra to open the matching
 * activity. For an agenda reminder (type 4) it instead starts the top activity and refetches the
 * agenda to remind again.
 */
package com.prirarix.whistle.common.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.prirarix.baselib.http.BaseHttpCallback;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.parse.AgendaReminderHelper;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.OSUtils;
import com.prirarix.whistle.module.appmsg.view.AppMessageDetailActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.prirarix.whistle.module.notice.view.NoticeDetailActivity;
import com.prirarix.whistle.module.notice.view.SystemMessagesActivity;
import com.prirarix.whistle.module.welcome.view.WelcomeActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class StatusBarManager extends Service {
    /**
     * A value of -1 means not yet computed, and getNotificationIconId caches its result here.
     */
    private int notificationIconId = -1;
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            String stringExtra = intent.getStringExtra("msg_id");
            if (!TextUtils.isEmpty(stringExtra)) {
                try {
                    // A msg_id that is not a decimal integer throws here and is only logged, and
                    // an empty or missing one is ignored.
                    int parseInt = Integer.parseInt(stringExtra);
                    StatusBarManager.this.notificationManager.cancel(parseInt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Holds notification ids as decimal strings, for example 17 as "17", which the cancel methods
     * parse back to int.
     */
    public ArrayList<String> appMessageIds = new ArrayList<>();
    public WhistleApplication application = WhistleApplication.getInstance2();
    private int serviceId = hashCode();
    public ArrayList<String> systemMessageIds = new ArrayList<>();
    public ArrayList<String> noticeIds = new ArrayList<>();
    /**
     * "notification" is the value of Context.NOTIFICATION_SERVICE. This works during construction
     * because it goes through the application singleton rather than the service's own context.
     */
    public NotificationManager notificationManager = ((NotificationManager) this.application.getSystemService("notification"));
    public Notification notification;
    private Notification defaultNotification = new Notification(R.drawable.notification_notice_head, "", System.currentTimeMillis());

    public StatusBarManager() {
        // Registered on the application context, so cancel broadcasts are handled from
        // construction on.
        WhistleApplication.getInstance2().registerReceiver(this.cancelReceiver, new IntentFilter("com.prirarix.whistle.cancel_notification"));
    }


    public final void showNotification(int id, String tickerText, String title, String context, PendingIntent pendingIntent) {
        // setDefaults(1) is DEFAULT_SOUND and setPriority(2) is PRIORITY_MAX. The lights blink in
        // the given ARGB colour, 500 ms on and 500 ms off, and the notification closes when
        // tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(application).setTicker(tickerText).setContentTitle(title)
                .setContentText(context).setContentIntent(pendingIntent).setAutoCancel(true).setWhen(System.currentTimeMillis())
                .setDefaults(1).setPriority(2).setLights(-16711936, 500, 500);
        Bitmap decodeResource = BitmapFactory.decodeResource(application.getResources(), R.drawable.notification_notice_head);
        builder.setLargeIcon(decodeResource);
        Notification build;
        // API 21 and up get the alternative small icon and visibility 0, which is
        // VISIBILITY_PRIVATE.
        if (Build.VERSION.SDK_INT > 20) {
            build = builder.setVisibility(0).setSmallIcon(R.drawable.notification_notice_head_h).build();
        } else {
            build = builder.setSmallIcon(R.drawable.notification_notice_head).build();
        }
        // Posting with an id already on screen replaces that notification instead of adding
        // another.
        this.notificationManager.notify(id, build);
    }


    /**
     * Shows an agenda reminder: info.content holds the agenda's start time and info.time its
     * remind time. Tapping it reminds again through onStartCommand (type 4).
     */
    public final void showNotificationNotice(NotificationSummaryInfo info) {
        Intent intent = new Intent(application, StatusBarManager.class);
        intent.putExtra("type", 4);
        intent.putExtra("msg_id", info.msgId);
        intent.putExtra("remind_time", info.time);
        // Throws NumberFormatException when content is not a decimal number, and in that case
        // nothing is posted.
        intent.putExtra("start_time", Long.parseLong(info.content));
        // The request code is the current time cut to int, so reminders posted at different
        // milliseconds get separate PendingIntents and FLAG_UPDATE_CURRENT does not overwrite each
        // other's extras.
        PendingIntent pendingIntent = PendingIntent.getService(application,
                (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The id comes from msgId.hashCode(), so a second reminder for the same msgId replaces the
        // first.
        showNotification(info.msgId.hashCode(), info.name, application.getString(R.string.agenda_reminder), info.name, pendingIntent);
    }

    public final void cancelNotification(int id, int type) {
        this.notificationManager.cancel(id);
        // Type 2 is an app message and 3 a system message; other types are only cancelled, with no
        // list to update.
        if (type == 2) {
            this.appMessageIds.remove(String.valueOf(id));
        } else if (type == 3) {
            this.systemMessageIds.remove(String.valueOf(id));
        }
    }

    public final void cancelAppMessages() {
        Iterator<String> it = this.appMessageIds.iterator();
        while (it.hasNext()) {
            this.notificationManager.cancel(Integer.parseInt(it.next()));
        }
        // Clearing after the loop avoids removing while iterating, and every stored id must be a
        // decimal integer or parseInt throws.
        this.appMessageIds.clear();
    }

    public final void cancelSystemMessages() {
        Iterator<String> it = this.systemMessageIds.iterator();
        while (it.hasNext()) {
            this.notificationManager.cancel(Integer.parseInt(it.next()));
        }
        this.systemMessageIds.clear();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debug("StatusBarService", "StatusBarService onStartCommand" + hashCode());
        // The copy keeps every extra, so the target activity receives msg_id and the other values.
        Intent intent2 = new Intent(intent);
        intent2.setClass(this.application, StatusBarManager.class);
        WhistleApplication whistleApplication = (WhistleApplication) getApplicationContext();
        int intExtra = intent.getIntExtra("type", 0);
        // Outside debug mode every tap opens WelcomeActivity, and the type routing below is
        // skipped.
        if (!whistleApplication.isDebugMode()) {
            intent2.setClass(this, WelcomeActivity.class);
            // 268435456 is FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity from a
            // Service.
            intent2.addFlags(268435456);
            startActivity(intent2);
        } else if (intExtra == 0) {
            intent2.setClass(this, NoticeDetailActivity.class);
            intent2.addFlags(268435456);
            startActivity(intent2);
        } else if (2 == intExtra) {
            intent2.setClass(this, AppMessageDetailActivity.class);
            intent2.addFlags(268435456);
            startActivity(intent2);
        } else if (3 == intExtra) {
            intent2.setClass(this, SystemMessagesActivity.class);
            intent2.addFlags(268435456);
            startActivity(intent2);
        } else if (4 == intExtra && this.application.topActivity != null) {
            intent2.setClass(this, this.application.topActivity.getClass());
            intent2.addFlags(268435456);
            startActivity(intent2);
            // The agenda is refetched only when the schedule feature is on and the top activity is
            // not MainActivity.
            if (this.application.cloudConfig.isScheduleOpen() && !(this.application.topActivity instanceof MainActivity)) {
                final String stringExtra = intent.getStringExtra("msg_id");
                final long longExtra = intent.getLongExtra("remind_time", 0);
                final long longExtra2 = intent.getLongExtra("start_time", 0);
                if (!TextUtils.isEmpty(stringExtra)) {
                    AgendaReminderHelper.fetchAgenda(stringExtra, new BaseHttpCallback() {
                        public final void afterReq(Object obj) {
                            AgendaBean agendaBean = (AgendaBean) obj;
                            if (agendaBean != null) {
                                AgendaReminderHelper.remindIfDue(agendaBean, longExtra, longExtra2);
                            }
                        }
                    });
                }
            }
        }
        // Runs for type 2 in every mode, so the tapped message's id leaves appMessageIds even when
        // WelcomeActivity was opened.
        if (2 == intExtra) {
            this.appMessageIds.remove(intent.getStringExtra("msg_id"));
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start requests are pending.
        return Service.START_NOT_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Computed on the first call and cached: 1110 by default, or 1111 on MIUI or a MIUI-style ROM.
     * Later calls ignore their context argument.
     */
    public final int getNotificationIconId(Context context) {
        if (this.notificationIconId != -1) {
            return this.notificationIconId;
        }
        this.notificationIconId = 1110;
        if (OSUtils.ROM_TYPE.MIUI.getName().equals(OSUtils.getRomType(context))) {
            this.notificationIconId = 1111;
        } else if (OSUtils.isMiuiStyleRom(context)) {
            this.notificationIconId = 1111;
        }
        return this.notificationIconId;
    }
}
