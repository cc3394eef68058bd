/*
 * Serves as the process-wide application object. Once permissions are granted, it loads the saved
 * cloud config and installs the crash handler. In the main process it also wires the injected
 * managers, restores the logged-in user, and sets up chat, push, the badge receiver, the step
 * counter and the web engine; other processes only bind the step-count service. The current user
 * is persisted in the login preferences and restored lazily by getCurrentUser, which falls back to
 * a shared default user that identity checks compare against by reference. switchUser re-points
 * the notice database, group list and authority flags at a user, and logout2 clears the
 * server-side push client id before switching to no user. The flags resumeAllowed,
 * backgroundExpired and startupDone are plain fields, flipped by Runnables posted on handlers that
 * are created lazily.
 */
package com.prirarix.whistle.common.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.controller.EaseUI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirarix.baselib.BaseApplication;
import com.prirarix.baselib.permission.PermissionUtils;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.common.listener.BadgeChangeReceiver;
import com.prirarix.baselib.util.FileLogger;
import com.prirarix.baselib.view.CrashHandler;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.common.entity.CloudConfig;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.feedback.FeedbackConfig;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.manager.CardCacheManager;
import com.prirarix.whistle.common.manager.FileDownloadManager;
import com.prirarix.whistle.common.manager.GroupListLoadTask;
import com.prirarix.whistle.common.manager.GroupListManager;
import com.prirarix.whistle.common.manager.GroupListTypeToken;
import com.prirarix.whistle.common.manager.IMSettingManager;
import com.prirarix.whistle.common.manager.MediaPickerManager;
import com.prirarix.whistle.common.manager.MessageAlertManager;
import com.prirarix.whistle.common.manager.NativeAppManager;
import com.prirarix.whistle.common.manager.NewAppManager;
import com.prirarix.whistle.common.manager.NoticeDbManager;
import com.prirarix.whistle.common.manager.RecentReceiverManager;
import com.prirarix.whistle.common.manager.ReceiverSelectionManager;
import com.prirarix.whistle.common.manager.StatusBarManager;
import com.prirarix.whistle.common.manager.StepCountManager;
import com.prirarix.whistle.common.manager.contactManager;
import com.prirarix.whistle.common.manager.userManager;
import com.prirarix.whistle.common.manager.callback.ConfirmCallback;
import com.prirarix.whistle.common.db.HistoryDbHelper;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.ChatGroupChangeListener;
import com.prirarix.whistle.common.utils.ChatHelper;
import com.prirarix.whistle.common.utils.ChatMessageListener;
import com.prirarix.whistle.common.utils.ChatNotificationInfoProvider;
import com.prirarix.whistle.common.utils.ChatSettingsProvider;
import com.prirarix.whistle.common.utils.ChatUserProfileProvider;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.module.stepcount.StepCountService;
import com.prirarix.whistle.push.PushHelper;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.AnalyticsConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

public class WhistleApplication extends BaseApplication {
    /**
     * Shared with MessageInfoCallback as its log tag.
     */
    static final String TAG = WhistleApplication.class.getSimpleName();
    /**
     * Set first thing in onCreate; static access before then returns null.
     */
    public static WhistleApplication instance2;
    /**
     * These keys store the authority flags in preferences. switchUser reads them back, and
     * updateAuthority, setSmsOpen and setClassAuth write them.
     */
    private final String canSendNoticeKey = "can_send_notice";
    private final String canSendSmsKey = "can_send_sms";
    private final String hasOfficialAuthKey = "has_official_auth";
    private final String sendSmsOpenKey = "send_sms_open";
    private final String hasClassAuthKey = "has_class_auth";
    /**
     * Starts as BACKGROUND and is set to READY in initApp.
     */
    public ApplicationStatus status = ApplicationStatus.BACKGROUND;
    /**
     * Set to true again by StartupDoneTask and by resetState.
     */
    public boolean startupDone = true;
    public boolean resumeAllowed = true;
    /**
     * False for the two minutes after startBackgroundTimer, and true otherwise.
     */
    public boolean backgroundExpired = true;
    public Handler uiHandler = null;
    public Handler workHandler2 = null;
    public String pushToken;
    /**
     * isRunning is true only when this holds 1.
     */
    public int runState = 0;
    public String lastError = "";
    public CloudConfig cloudConfig;
    public UserBean currentUser;
    public IMSettingManager imSettingManager;
    public contactManager contactManagerRef;
    public StatusBarManager statusBarManager;

    public userManager userManagerRef;
    public MessageAlertManager badgeManagerRef;
    public MediaPickerManager appStateManagerRef = null;
    public NativeAppManager nativeAppManager;
    public NoticeDbManager noticeManagerRef;
    public RecentReceiverManager userDataManagerRef;
    public GroupListManager groupManagerRef;
    public StepCountManager stepCounterManagerRef;
    public CardCacheManager chatManagerRef;
    public NewAppManager friendManagerRef;
    public FileDownloadManager classManagerRef;
    /**
     * Created in onCreate by the overridable createDatabaseHelper, before initApp. switchUser
     * passes its config provider to each per-user database helper.
     */
    public FeedbackConfig databaseHelperRef;
    public String ticket;
    /**
     * These defaults apply until switchUser loads the persisted values: notice sending on, SMS and
     * official authority off.
     */
    public boolean canSendNotice = true;
    public boolean canSendSms = false;
    public boolean hasOfficialAuth = false;
    public boolean sendSmsOpen = false;
    /**
     * The SMS template rule of the user's authority: a flag of 1 fixes the text to smsTemplate.
     */
    public int smsTemplateFlag;
    public String smsTemplate;
    /**
     * While set, an empty sent-notice table is filled from the server.
     */
    public boolean needSyncSentNotices = true;
    /**
     * Created and registered only in the main process.
     */
    AppLifecycleTracker lifecycleCallbacks;

    private Handler backgroundHandler = null;
    /**
     * Makes initApp run its body at most once; later calls return at once.
     */
    private boolean initialized = false;
    private AppInitializer initializer;


    /**
     * Read from the gt_device_token preferences on first use. uploadDeviceToken writes the
     * preference but does not update this cache.
     */
    private String cachedDeviceToken;
    private ReceiverSelectionManager personalManagerRef = null;
    private boolean hasClassAuth;
    /**
     * Captured in initApp and compared in onConfigurationChanged.
     */
    private Locale locale;
    private float fontScale;

    public static WhistleApplication getInstance2() {
        return instance2;
    }

    /**
     * Checks existence only; the file may still be empty or unparsable.
     */
    public final boolean hasConfigFile() {
        File configRoot = getFilesDir();
        File configFile = new File(configRoot, "config.txt");
        return configFile.exists();
    }

    /**
     * Writes cloudConfig as JSON to config.txt. A missing file is created and written regardless
     * of overwrite; an existing file is rewritten only when overwrite is true, so a missing file
     * with overwrite true is written twice.
     */
    public final void saveConfig(boolean overwrite) {
        File configRoot = getFilesDir();
        File configFile = new File(configRoot, "config.txt");

        // Gson turns a null cloudConfig into the text null.
        String cfg = WhistleUtils.gson.toJson(cloudConfig);

        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
                PrintWriter writer = new PrintWriter(configFile);
                writer.write(cfg);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (overwrite) {
            try {
                PrintWriter writer = new PrintWriter(configFile);
                writer.write(cfg);
                writer.flush();
                writer.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final String getSchool() {
        return cloudConfig == null ? null : cloudConfig.getDomain();
    }

    /**
     * Loaded lazily once; a null result is read again on the next call.
     */
    public final String getDeviceToken() {
        if (cachedDeviceToken == null) {
            cachedDeviceToken = getSharedPreferences("gt_device_token", Activity.MODE_PRIVATE).getString("device_token", null);
        }
        return cachedDeviceToken;
    }

    /**
     * Stores the push token, then uploads it together with the cached device token.
     */
    public final void setPushToken(String deviceToken) {
        this.pushToken = deviceToken;
        uploadDeviceToken(getDeviceToken(), pushToken);
    }

    /**
     * Uploads a new client token together with the last push token, which is still null if
     * setPushToken was never called.
     */
    public final void refreshPushToken(String token) {
        uploadDeviceToken(token, pushToken);
    }

    /**
     * Nothing is stored or sent while the default user is current. Otherwise the client id is
     * saved locally first and then sent, and the server reply is ignored.
     */
    private void uploadDeviceToken(String clientId, String pushToken) {
        if (getCurrentUser() != UserBean.getDefaultUser()) {
            SharedPreferences.Editor editor = getSharedPreferences("gt_device_token", Activity.MODE_PRIVATE).edit();
            editor.putString("device_token", clientId);
            editor.commit();
            WhistleHttpApi.getInstance().setClientId(getCurrentUser().getStudent_number(), clientId, pushToken, new HttpCallback() {
                @Override
                public final void onResponse(HttpResponse2 response) {

                }
            });
        }
    }

    /**
     * A non-null config also sets the analytics key and points baseUrl at the main server. A null
     * config clears the field but leaves baseUrl and the analytics key unchanged.
     */
    public final void setCloudConfig(CloudConfig cloudConfig) {
        this.cloudConfig = cloudConfig;
        if (cloudConfig != null) {
            AnalyticsConfig.setAppkey(this, cloudConfig.getUmeng_app_key());
            baseUrl = cloudConfig.getUrl_main_server();
        }
    }

    @Override
    public final String getVerifyCode() {
        // getCurrentUser fills currentUser, so reading the field right after is valid.
        return getCurrentUser() == UserBean.getDefaultUser() ? null : currentUser.getVerify();
    }

    /**
     * Reads the saved login on the first call, and again after switchUser(null) has cleared the
     * field; with no saved login it returns the shared default user.
     */
    public final UserBean getCurrentUser() {
        if (currentUser == null) {
            currentUser = loadLoginInfo();
        }

        if (currentUser == null) {
            currentUser = UserBean.getDefaultUser();
        }

        return currentUser;
    }

    @Override
    public final boolean isIdentityExempt() {
        return UserBean.getDefaultUser() == getCurrentUser();
    }

    /**
     * Unlike switchUser, this keeps the current database and only saves the new profile; a failing
     * save is logged and ignored.
     */
    public final void updateUserInfo(UserBean newInfo) {
        this.currentUser = newInfo;
        saveLoginInfo(newInfo);
        try {
            noticeManagerRef.saveUserInfo(newInfo.getStudent_number(), newInfo);
        } catch (Exception e) {
            AppLogger.debug(TAG, "updateMyInfo error, catched exception");
            e.printStackTrace();
        }
    }

    /**
     * Points all per-user state at the given user. null means logged out: the login preference is
     * removed, groups are cleared and the chat notifier is reset.
     */
    public final void switchUser(UserBean currentUser) {
        this.currentUser = currentUser;
        saveLoginInfo(currentUser);
        if (currentUser != null) {
            imSettingManager.loadSettings();
            try {
                NoticeDbManager noticeDbManager = this.noticeManagerRef;
                String studentNumber = currentUser.getStudent_number();
                String domainAccount = studentNumber + "@" + instance2.cloudConfig.getDomain();
                String jid = instance2.getCurrentUser().getJid();
                String oldPath = NoticeDbManager.userDirPath(studentNumber);
                String newPath = NoticeDbManager.userDirPath(domainAccount);
                String newestPath = NoticeDbManager.userDirPath(jid);
                File oldDir = new File(oldPath);
                File newDir = new File(newPath);
                File newestDir = new File(newestPath);
                // move an older database directory to the jid-named one
                boolean renamed = true;
                // If both older directories exist and the first rename succeeds, newestDir now
                // exists, so the second rename is skipped.
                if (oldDir.exists() && !newestDir.exists()) {
                    AppLogger.debug(NoticeDbManager.TAG,
                            "newDir(" + newPath + " is not exist, but oldDir(" + oldPath
                            + " is exist, so rename the old to the new!))");
                    renamed = oldDir.renameTo(newestDir);
                }
                if (newDir.exists() && !newestDir.exists()) {
                    AppLogger.debug(NoticeDbManager.TAG, "newestDir(" + newestPath + "is not exist, but newDir" + newPath + "is exist, so rename))");
                    renamed = newDir.renameTo(newestDir);
                }
                // rename failed: keep using the directory that still exists
                if (!renamed) {
                    // For example, if a rename failed and oldDir is still there, the database
                    // stays under the student number. With neither older directory present, it
                    // also falls back to the student number.
                    if (oldDir.exists()) {
                        jid = studentNumber;
                    } else if (newDir.exists()) {
                        jid = domainAccount;
                    } else {
                        jid = studentNumber;
                    }
                }
                // Replacing dbHelper sends every later notice query to this user's database. The
                // user cache is cleared so that profiles cached for the previous user are not
                // returned.
                noticeDbManager.dbHelper = new HistoryDbHelper(noticeDbManager.app, jid,
                        noticeDbManager.app.databaseHelperRef.getConfigProvider());
                noticeDbManager.userCache.clear();
                // Only in debug mode is the user's own profile written into the new database here.
                if (debugMode) {
                    this.noticeManagerRef.saveUserInfo(currentUser.getStudent_number(), currentUser);
                }
            } catch (Exception e) {
                // A failure is printed and switching continues; dbHelper keeps its old value if
                // the exception came before the assignment.
                e.printStackTrace();
            }
            userDataManagerRef.migrateLastSendList();
            GroupListManager groupListManager = this.groupManagerRef;
            // Groups cached as JSON are restored at once, and a GroupListLoadTask is posted on the
            // main handler 2 seconds later.
            String groupJson = PreferenceUtils.getString("group_list", null);
            if (!TextUtils.isEmpty(groupJson)) {
                List list = (List) WhistleUtils.gson.fromJson(groupJson, new GroupListTypeToken().getType());
                // A JSON null leaves the current group list untouched.
                if (list != null) {
                    groupListManager.groups.clear();
                    groupListManager.groups.addAll(list);
                }
            }
            groupListManager.application.getMainHandler().postDelayed(new GroupListLoadTask(groupListManager), 2000L);
            // The persisted flags are read with the same defaults the fields start with.
            canSendNotice = PreferenceUtils.getBoolean(canSendNoticeKey, true);
            hasOfficialAuth = PreferenceUtils.getBoolean(hasOfficialAuthKey, false);
            canSendSms = PreferenceUtils.getBoolean(canSendSmsKey, false);
            sendSmsOpen = PreferenceUtils.getBoolean(sendSmsOpenKey, false);
        } else {
            groupManagerRef.groups.clear();
            // Resets the notifier only if the chat UI and its notifier exist.
            if (EaseUI.getInstance() != null && EaseUI.getInstance().getNotifier() != null) {
                EaseUI.getInstance().getNotifier().reset();
            }
        }
    }

    /**
     * Stores the user as the literal prefix 'magic' followed by the Base64 of its JSON; null
     * removes the entry.
     */
    private void saveLoginInfo(UserBean user) {
        SharedPreferences.Editor editor = getSharedPreferences("login", Activity.MODE_PRIVATE).edit();

        if (user != null) {
            editor.putString("info", "magic" + Base64.encodeToString(WhistleUtils.gson.toJson(user).getBytes(), Base64.DEFAULT));
        } else {
            editor.remove("info");
        }
        editor.commit();
    }

    /**
     * Accepts both the prefixed Base64 form and plain JSON without the prefix, and returns null
     * when nothing is saved.
     */
    private UserBean loadLoginInfo() {
        SharedPreferences loginPrefs = getSharedPreferences("login", Activity.MODE_PRIVATE);
        String json = loginPrefs.getString("info", null);
        UserBean userBean = null;

        if (!TextUtils.isEmpty(json)) {
            if (json.startsWith("magic")) {
                // 5 is the length of the 'magic' prefix.
                String obfus = json.substring(5);
                json = new String(Base64.decode(obfus.getBytes(), Base64.DEFAULT));
            }
            userBean = WhistleUtils.gson.fromJson(json, UserBean.class);
        }

        return userBean;
    }

    @Override
    public final String getSessionId() {
        return getCurrentUser() == UserBean.getDefaultUser() ? null : currentUser.getUser_id();
    }

    @Override
    public final String getStudentNumber() {
        return getCurrentUser().getStudent_number();
    }

    @Override
    public final String getIdentity() {
        return getCurrentUser().getIdentity();
    }

    /**
     * Finds this process by matching its pid among the running processes; returns null if it is
     * not listed.
     */
    @Override
    public final String getProcessName(Context ctx) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo pInfo : manager
                .getRunningAppProcesses()) {
            if (pInfo.pid == pid)
                return pInfo.processName;
        }

        return null;
    }

    /**
     * initApp runs here only when permissions are already granted; otherwise it has to be called
     * later.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        instance2 = this;
        databaseHelperRef = createDatabaseHelper();
        if (PermissionUtils.isGranted(instance2)) {
            initApp();
        }
    }

    /**
     * This overridable factory runs before initApp so that switchUser can use the helper it
     * returns.
     */
    public FeedbackConfig createDatabaseHelper() {
        return new FeedbackConfig();
    }

    public final void initApp() {
        if (initialized) {
            return;
        }
        File configRoot = getFilesDir();
        File configFile = new File(configRoot, "config.txt");

        // Restores the last saved cloud config. Lines are joined again with newlines, and a read
        // or parse failure is printed, leaving cloudConfig unset.
        if (configFile.exists()) {
            try {
                String line;
                String cfg = "";
                BufferedReader reader = new BufferedReader(new FileReader(configFile));
                while ((line = reader.readLine()) != null) {
                    cfg += line + '\n';
                }
                CloudConfig config = WhistleUtils.gson.fromJson(cfg, CloudConfig.class);
                setCloudConfig(config);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // The previous default handler is stored in the crash handler before it is replaced.
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.context = getApplicationContext();
        crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        FileLogger.ensureLogDirectory();
        AppLogger.init(instance2);
        // Captured for onConfigurationChanged, which does nothing until locale is set here.
        fontScale = getResources().getConfiguration().fontScale;
        locale = getResources().getConfiguration().locale;

        Log.d("whistlepush", "Application   " + getProcessName(this) + " oncreate" + hashCode());
        instance2.status = ApplicationStatus.READY;
        // isMainProcess comes from the base class; other processes skip all manager, chat and UI
        // setup.
        if (isMainProcess()) {
            lifecycleCallbacks = new AppLifecycleTracker(instance2);
            registerActivityLifecycleCallbacks(lifecycleCallbacks);

            ImageLoaderUtils.init(this);
            AppInitializer.Builder builder = AppInitializer.newBuilder();
            builder.module = new AppModule();
            if (builder.module == null) {
                builder.module = new AppModule();
            }
            initializer = new AppInitializer(builder);
            // switchUser, called next, dereferences imSettingManager, noticeManagerRef,
            // userDataManagerRef and groupManagerRef, so they must be set by this point.
            initializer.inject(this);
            // With no saved login, this takes switchUser's logged-out branch.
            switchUser(loadLoginInfo());

            ChatHelper chatHelper = ChatHelper.getInstance();
            EaseUI easeUI = EaseUI.getInstance();
            // The chat UI is initialized before any listener or provider is attached to it.
            easeUI.init(this, ChatHelper.createOptions());
            EMClient.getInstance().addConnectionListener(chatHelper.new ConnectionListener());
            EMClient.getInstance().setDebugMode(true);
            easeUI.setUserProfileProvider(new ChatUserProfileProvider(chatHelper));
            easeUI.setSettingsProvider(new ChatSettingsProvider(chatHelper, this));
            easeUI.getNotifier().setNotificationInfoProvider(new ChatNotificationInfoProvider(chatHelper, this));
            EMClient.getInstance().chatManager().addMessageListener(new ChatMessageListener(chatHelper, this, easeUI));
            EMClient.getInstance().groupManager().addGroupChangeListener(new ChatGroupChangeListener(chatHelper));

            PushHelper.init(this);
            // the unread counts are sent in-app, so the launcher badge listens in-app too
            BroadcastUtils.registerReceiver(new BadgeChangeReceiver(), "com.prirarix.whistle.unread_count_changed",
                    "com.prirarix.whistle.converastion_unread_changed");

            // The step-count service is bound only on API 19 or later, and only when a
            // step-counter sensor exists.
            StepCountManager stepCountManager = stepCounterManagerRef;
            AppLogger.debug(StepCountManager.TAG, "bindStepCounter");
            SensorManager sensorManager = (SensorManager) stepCountManager.application.getSystemService(Context.SENSOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null) {
                Intent intent = new Intent(stepCountManager.application, StepCountService.class);
                stepCountManager.application.bindService(intent, stepCountManager.serviceConnection, Context.BIND_AUTO_CREATE);
            }

            // Starts the web engine setup; both callbacks only log.
            QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
                @Override
                public void onCoreInitFinished() {
                    AppLogger.debug("TbsTest", "onCoreInitFinished:  -----");
                }

                @Override
                public void onViewInitFinished(boolean b) {
                    AppLogger.debug("TbsTest", "onViewInitFinished:  -----");
                }
            });
        } else {
            // Other processes bind the step-count service with no sensor check and keep no
            // reference to the connection.
            bindService(new Intent(this, StepCountService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    AppLogger.debug(TAG, "service connected on push process");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            }, BIND_AUTO_CREATE);
        }
        // feedback SDK keys come from the manifest meta-data
        WhistleApplication application = instance2;
        // Feedback is initialized from manifest meta-data. A missing app id or secret shows a
        // toast and skips init, in every process.
        try {
            ApplicationInfo applicationInfo = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                Object appKey = applicationInfo.metaData.get("BAICHUAN_APP_ID");
                AppLogger.debug(TAG, "baichuan appKey: " + appKey);
                if (appKey != null && !TextUtils.isEmpty(appKey.toString())) {
                    Object appSecret = applicationInfo.metaData.get("BAICHUAN_APP_SECRET");
                    AppLogger.debug(TAG, "baichuan appSecret: " + appKey);
                    if (appSecret != null && !TextUtils.isEmpty(appSecret.toString())) {
                        FeedbackAPI.init(instance2, appKey.toString(), appSecret.toString());
                    } else {
                        ToastUtils.makeText("callFeedbackActivity BAICHUAN_APP_SECRET is null", 0).show();
                    }
                } else {
                    ToastUtils.makeText("callFeedbackActivity BAICHUAN_APP_ID is null", 0).show();
                }
            } else {
                ToastUtils.makeText("callFeedbackActivity appInfo is null", 0).show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ToastUtils.makeText("callFeedbackActivity catch NameNotFoundException", 0).show();
        }
        // Set only at the end, so an unchecked exception earlier leaves a later call free to run
        // initApp again.
        initialized = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Skipped until initApp has captured locale; after that, any change in font scale or
        // locale ends the process.
        if (locale != null && (fontScale != newConfig.fontScale || !locale.equals(newConfig.locale))) {
            // 字体大小或语言发生变化时退出进程
            System.exit(0);
        }
    }

    /**
     * Fetched once and then reused.
     */
    public final ReceiverSelectionManager getPersonalManager() {
        if (personalManagerRef == null) {
            personalManagerRef = ReceiverSelectionManager.getInstance();
        }
        return personalManagerRef;
    }

    /**
     * Returns at once, with no callback, when there is no network. Notifications and the image
     * memory cache are cleared even for the default user.
     */
    public final void logout2(final Activity activity, final ConfirmCallback callback) {
        if (!WhistleUtils.checkNetworkWithToast(this)) {
            return;
        }

        StatusBarManager barManager = statusBarManager;
        AppLogger.debug("StatusBarService", "StatusBarService clearNotification");
        barManager.notification = null;
        barManager.notificationManager.cancelAll();
        try {
            ImageLoader.getInstance().clearMemoryCache();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getCurrentUser() == UserBean.getDefaultUser()) {
            // With no real user logged in there is nothing to unregister, so the callback confirms
            // at once.
            callback.onConfirm();
        } else {
            // Empty tokens clear the client id on the server; only on success is the user switched
            // out and the chat session ended.
            WhistleHttpApi.getInstance(this).setClientId(getCurrentUser().getStudent_number(), "", "", new DefaultResponseListener() {
                @Override
                public final void onSuccess(HttpResponse2 response) {
                    WhistleApplication.this.switchUser(null);
                    // On error, logs out again with false, then broadcasts, confirms and finishes
                    // the activity just as on success.
                    EMClient.getInstance().logout(true, new EMCallBack() {

                        @Override
                        public void onSuccess() {
                            if (callback != null) {
                                callback.onConfirm();
                            }
                            BroadcastUtils.sendBroadcast("com.prirarix.whistle.close_myself");
                            activity.finish();
                        }

                        @Override
                        public void onProgress(int progress, String status) {

                        }

                        @Override
                        public void onError(int code, String message) {
                            EMClient.getInstance().logout(false);
                            BroadcastUtils.sendBroadcast("com.prirarix.whistle.close_myself");
                            if (callback != null) {
                                callback.onConfirm();
                            }
                            activity.finish();
                        }
                    });
                }

                @Override
                public final void onFailure(HttpResponse2 response) {
                    super.onFailure(response);
                    // A server failure leaves the user logged in and reports cancel.
                    callback.onCancel();
                }
            });
            // Cookies are cleared right after the request is issued, not after it completes.
            WhistleUtils.clearCookies(this);
        }
    }

    public final boolean isSmsTemplateFixed() {
        return smsTemplateFlag == 1;
    }

    /**
     * Writes the preference only when the value changes.
     */
    public final void setSmsOpen(boolean open) {
        if (open != sendSmsOpen) {
            sendSmsOpen = open;
            PreferenceUtils.putBoolean(sendSmsOpenKey, open);
        }
    }

    /**
     * Each flag is persisted only when it changes; notice and official changes are broadcast, SMS
     * changes are not.
     */
    public final void updateAuthority(boolean canSendNotice, boolean hasOfficialAuth, boolean canSendSms) {
        if (this.canSendNotice != canSendNotice) {
            this.canSendNotice = canSendNotice;
            PreferenceUtils.putBoolean(canSendNoticeKey, this.canSendNotice);
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_notice_authority_changed");
        }
        if (this.hasOfficialAuth != hasOfficialAuth) {
            this.hasOfficialAuth = hasOfficialAuth;
            PreferenceUtils.putBoolean(hasOfficialAuthKey, this.hasOfficialAuth);
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_official_authority_changed");
        }
        if (this.canSendSms != canSendSms) {
            this.canSendSms = canSendSms;
            PreferenceUtils.putBoolean(canSendSmsKey, this.canSendSms);
        }
    }

    /**
     * backgroundExpired becomes true 120000 ms (2 minutes) after the last call, and each call
     * restarts the wait. The handler is bound to the calling thread's looper on first use.
     */
    public final void startBackgroundTimer() {
        backgroundExpired = false;
        if (backgroundHandler == null) {
            backgroundHandler = new Handler();
        }
        backgroundHandler.removeCallbacksAndMessages(null);
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                backgroundExpired = true;
            }
        }, 2 * 60 * 1000);
    }

    /**
     * Blocks resuming for 2 minutes: resumeAllowed comes back through ResumeAllowedTask. Each
     * call restarts the timer.
     */
    public final void lockResumeFor2Minutes() {
        resumeAllowed = false;
        if (workHandler2 == null) {
            workHandler2 = new Handler();
        }
        // This clears every pending message on the handler, not only earlier ResumeAllowedTasks.
        workHandler2.removeCallbacksAndMessages(null);
        workHandler2.postDelayed(new ResumeAllowedTask(this), 2 * 60 * 1000);
    }

    /**
     * Nulling the handlers only drops the references; Runnables already posted still run later and
     * set their flags.
     */
    public final void resetState() {
        startupDone = true;
        resumeAllowed = true;
        backgroundExpired = true;
        workHandler2 = null;
        uiHandler = null;
        backgroundHandler = null;
    }

    /**
     * Persisted and broadcast only on change, using the same action as notice authority.
     */
    public final void setClassAuth(boolean hasClassAuth) {
        if (this.hasClassAuth != hasClassAuth) {
            this.hasClassAuth = hasClassAuth;
            PreferenceUtils.putBoolean(this.hasClassAuthKey, this.hasClassAuth);
            BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_notice_authority_changed");
        }
    }

    public final boolean isRunning() {
        return 1 == runState;
    }

    public enum ApplicationStatus {
        READY, RUNNING, BACKGROUND, FOREGROUND
    }
}
