/*
 * Runs app startup from the splash screen. It first asks for storage permission; on a granted,
 * full start it initialises the application, may show a cached school background, checks recent
 * crash logs and prepares the storage folders. It then refreshes the cloud config in the
 * background and, 1.5 s later, forwards the launch intent to the guide, login, school selection or
 * main screen. A denial shows a dialog whose settings button sets returnedFromSettings, which
 * makes onResume ask again. Most deferred steps run on mainHandler, which a back press clears, and
 * StartActivity opens the chosen screen and finishes this one.
 */
package com.prirarix.whistle.module.welcome.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.baselib.permission.PermissionUtils;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.util.LogPaths;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.CloudConfig;
import com.prirarix.whistle.common.entity.GetSchoolCloudConfigResultBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.IntentHelper;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.login.view.LoginActivity;
import com.prirarix.whistle.module.mainpage.view.MainActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.List;

/**
 * 功能描述: 欢迎图片界面
 */
public class WelcomeActivity extends PermissionActivity {

    private static final String TAG = "WelcomeActivity";

    /// 界面内容区域
    View contentView;
    ImageView welcomeIcon;
    ImageView welcomeTxt;
    WhistleApplication application;
    /**
     * 启动界面，背景图
     */
    private ImageView welcomeImage;

    /**
     * 启动界面，学校联想名logo
     */
    String schoolLogoUrl;
    /**
     * 启动界面，学校联想名文字
     */
    String schoolTxtUrl;
    /**
     * 启动界面，背景图
     */
    private String schoolBgUrl;
    /**
     * Bound to the main looper. It carries the delayed crash check, the navigation step and every
     * StartActivity post, so clearing it stops all of them at once.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 是否缓存了图片
     */
    private boolean hasCachedBg;
    /**
     * Set when permission is granted. If permission never comes, onDestroy logs the time measured
     * from zero, that is, the whole current time in ms.
     */
    long startTime = 0L;
    /**
     * Assigned only when a saved background URL exists. WelcomeImageLoadingListener reads it, and
     * that listener is created only on the same cached-background path.
     */
    DiskCache diskCache;
    /**
     * Set from WhistleUtils.isAlwaysEnabled() on grant. While it is false, navigation always goes
     * to GuideActivity and skips the user checks.
     */
    private boolean firstLaunch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (WhistleApplication) getApplicationContext();
        // Nothing else runs in onCreate; the rest of startup happens only in the permission
        // handler's onGranted.
        requestStoragePermission();
    }

    /**
     * Set by AppSettingsClickListener after it opens system settings. onResume clears it and
     * requests the permission again, so returning from settings restarts the flow.
     */
    boolean returnedFromSettings = false;
    /**
     * 返回时移除待执行的任务
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Drops pending runnables after the back press, so a delayed crash check, navigation step
        // or StartActivity cannot open a screen once the user has left.
        this.mainHandler.removeCallbacksAndMessages(null);
    }


    /**
     * 检查crash文件，如果满足条件，提示用户进行crash恢复，否则执行启动进入.
     */
    void checkCrashRecords() {
        // Decides who calls initEnvironment: the dialog buttons when the warning is shown, this
        // method otherwise.
        boolean showCrashWarning = false;
        UserBean user = application.getCurrentUser();
        // Only a logged-in user, meaning anyone but the default user instance, has crash logs
        // checked.
        if (user != UserBean.getDefaultUser()) {
            File crashLogFileDir = new File(WhistleUtils.getAppRootPath() + File.separator + "crash");
            if (crashLogFileDir.exists()) {
                // The threshold is 30 × 60 × 1000 = 1,800,000 ms before now; only crash files
                // modified after it are counted.
                final Date shouldIgnoreDateThreshold = new Date(System.currentTimeMillis() - 30 * 60 * 1000);

                File[] crashFiles = crashLogFileDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // 只统计最近的crash记录
                        return new Date(file.lastModified()).after(shouldIgnoreDateThreshold);
                    }
                });
                // Five or more crash files in the last 30 minutes trigger the warning; four do
                // not.
                if (crashFiles.length >= 5) {
                    showCrashWarning = true;
                    WhistleUtils.showCenterDialogText(WelcomeActivity.this, "\u63d0\u793a", getString(R.string.hint_always_crash), getString(R.string.ignore), getString(R.string.full_blood_resurrection), false,

                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Ignoring keeps the current user and continues startup
                                    // unchanged.
                                    initEnvironment();
                                }
                            },

                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // This button calls switchUser(null) before continuing, the
                                    // same call the navigation step uses to drop a stored user.
                                    application.switchUser(null);
                                    initEnvironment();
                                }
                            }, 0);
                }
            }
        }
        if (!showCrashWarning) {
            initEnvironment();
        }
    }

    /**
     * 程序初始化流程
     */
    void initEnvironment() {
        AppLogger.debug(TAG, "initEnviroment enter");

        // 初始化文件夹
        boolean result = false;
        AppLogger.debug(TAG, "checkSDCard enter");
        /* 检测sdcard是否可用 */
        if (!LogPaths.isStorageAvailable()) {// sdcard is not avaliable
            result = false;
        } else {// sdcard is ok. create the path of data and images

            // The app root, the temp folder and .nomedia are each created only if absent. The
            // mkdirs results are not checked, so result becomes true whenever storage reports
            // available.
            String applicationDirPath = WhistleUtils.getAppRootPath() + "/";

            File dataDir = new File(applicationDirPath);
            // creare data dir
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }

            // creare temp data dir
            File dataTmpDir = new File(WhistleUtils.getTempPath());
            if (!dataTmpDir.exists()) {
                dataTmpDir.mkdirs();
            }

            // creare nomedia file
            File nomedia = new File(applicationDirPath + ".nomedia");
            if (!nomedia.exists()) {
                nomedia.mkdirs();
            }
            AppLogger.debug(TAG, "checkSDCard leave");
            result = true;
        }

        if (!result) {
            final Bundle bundle = new Bundle();
            bundle.putInt("errorCode", 1);
            // Uses a fresh main-looper handler rather than mainHandler, so onBackPressed does not
            // remove it. showDialog(0, bundle) reaches onCreateDialog with errorCode 1.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showDialog(0, bundle);
                }
            });

            AppLogger.debug(TAG, "initEnviroment leavel, checkSDCard return false, so result is false");
            return;
        } else {

            AppLogger.debug(TAG, "initEnviroment leavel, result is true");
        }

        if (result) {

            // Runs on the application's work handler whenever a saved domain exists. Its result
            // only replaces and saves the config and broadcasts the update action; navigation
            // below does not wait for it.
            application.getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppLogger.debug(TAG, "update cloud config thread update!");// try to update school cloud config every time entering the welcome activity
                    CloudConfig currentConfig = application.cloudConfig;
                    String domain = null;
                    if (currentConfig != null && !TextUtils.isEmpty(domain = currentConfig.getDomain())) {
                        AppLogger.debug(TAG, "update cloud config, domain is not null, so to invoke apiclient to get the config from server. domain : " + domain);

                        WhistleHttpApi.getInstance().getSchoolCloudConfig (domain, new HttpCallback() {
                            @Override
                            public void onResponse(HttpResponse2 res) {
                                DataObject dao = (DataObject) res.data;

                                if (dao.isOk()) {
                                    AppLogger.debug(TAG, "update cloud config result succeed");

                                    GetSchoolCloudConfigResultBean cloudCfgBean = (GetSchoolCloudConfigResultBean) dao.getData();
                                    // Only the first item of the returned list becomes the new
                                    // config.
                                    application.setCloudConfig(cloudCfgBean.getItems().get(0));
                                    application.saveConfig(true);
                                    BroadcastUtils.sendBroadcast("com.prirarix.whistle.updata_application_config");
                                }
                            }
                        });
                    }
                }
            });
            // Navigation waits 1500 ms. With a cached background this adds to the earlier 1500 ms
            // wait, so roughly 3 s pass before the next screen, plus any time spent in the crash
            // dialog.
            mainHandler.postDelayed(new Runnable() {

                public void run() {
                    final Intent intent = new Intent();
                    // 透传部分参数
                    intent.putExtras(getIntent());
                    if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                        intent.setData(getIntent().getData());
                        intent.setAction(Intent.ACTION_VIEW);
                    }
                    if (!firstLaunch) {
                        intent.setClass(WelcomeActivity.this, GuideActivity.class);
                        // Even with no delay, this is posted on mainHandler, so a back press made
                        // before it runs removes it.
                        mainHandler.postDelayed(new StartActivity(intent), 0L);
                        return;

                    }

                    // Two checks drop a stored user before the default-user test: a missing or
                    // false is_ease_used preference, or an empty skey.
                    if (application.getCurrentUser() != UserBean.getDefaultUser() && !PreferenceUtils.getBoolean("is_ease_used", false)) {
                        application.switchUser(null);
                    }
                    if (application.getCurrentUser() != UserBean.getDefaultUser() && TextUtils.isEmpty(application.getCurrentUser().getSkey())){
                        application.switchUser(null);
                    }
                    // With a configured domain, login opens only after the config fetch succeeds;
                    // on failure a dialog whose button closes this page is shown instead. Without
                    // a domain, login opens if a config file exists, otherwise the
                    // school-selection screen does.
                    if (application.getCurrentUser() == UserBean.getDefaultUser()) {
                        if (application.hasConfigDomain()) {
                            String domain = WhistleUtils.getConfigDomain(application);
                            intent.setClass(WelcomeActivity.this, LoginActivity.class);
                            WhistleHttpApi.getInstance().getSchoolCloudConfig(domain, new HttpCallback() {
                                @Override
                                public void onResponse(HttpResponse2 res) {
                                    final DataObject dao = (DataObject) res.data;
                                    if (dao.isOk()) {
                                        GetSchoolCloudConfigResultBean cloudCfgBean = (GetSchoolCloudConfigResultBean) dao.getData();
                                        application.setCloudConfig(cloudCfgBean.getItems().get(0));
                                        application.saveConfig(true);
                                        mainHandler.postDelayed(new StartActivity(intent), 0L);
                                    } else {
                                        AppLogger.debug(TAG, "fetch cloud config failed, the reason is " + dao.getMsg());
                                        WhistleUtils.showSingleButtonDialog(WelcomeActivity.this, R.string.tips, R.string.fetch_cloud_config_failed, R.string.ok_ok, false,

                                                new ContinuousClickListener() {
                                                    @Override
                                                    public void onContinuousClick(View v) {
                                                        finish();
                                                    }
                                                });
                                    }
                                }
                            });
                        } else {
                            if (application.hasConfigFile()) {
                                intent.setClass(WelcomeActivity.this, LoginActivity.class);
                            } else {
                                Class clz = null;
                                try {
                                    // Looked up by name at run time, so this code compiles without
                                    // that class. If it is absent, the exception is only printed.
                                    clz = Class.forName("com.fenvolix.school.activity.SelectSchoolActivity");
                                    intent.setClass(WelcomeActivity.this, clz);
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            mainHandler.postDelayed(new StartActivity(intent), 0L);
                        }
                    } else {
                        // A remaining logged-in user goes straight to MainActivity, with no cloud
                        // config fetch.
                        intent.setClass(WelcomeActivity.this, MainActivity.class);
                        mainHandler.postDelayed(new StartActivity(intent), 0L);
                    }
                }
            }, 1500L);

        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Only a return from the settings screen triggers a new request; ordinary resumes only
        // report to analytics.
        if (returnedFromSettings) {
            returnedFromSettings = false;
            requestStoragePermission();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected Dialog onCreateDialog(int id, final Bundle bundle) {
        // The bundle must be non-null; the only showDialog call here passes one. Code 2 shows the
        // mkdir-busy message and exits the process after OK. Any other code, including the 1 sent
        // above, shows storage not available and only finishes.
        final int errorCode = bundle.getInt("errorCode");
        String title = getString(R.string.error);
        String content;
        if (errorCode == 2) {
            content = getString(R.string.sdcard_mkdir_busy);
        } else {
            content = getString(R.string.sdcard_not_available);
        }

        // setCancelable(false) leaves OK as the only way out of the dialog.
        return new AlertDialog.Builder(this).setTitle(title).setMessage(content).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
                if (errorCode == 2) {// mkdir is busy. so wo need to
                    // terminate the application
                    System.exit(1);
                }
            }
        }).create();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.debug(TAG, "onDestroy enter     total time : " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE through the PermissionActivity base. onGranted is where
     * startup actually begins; onDenied and onNeverAsk show the same dialog, where cancel finishes
     * and go-to-settings opens app settings.
     */
    private void requestStoragePermission() {
        requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionActivity.PermissionHandler() {
            @Override
            public void onGranted() {
                application.initApp();
                LogPaths.updateStorageState();
                // Read after initApp and updateStorageState, so it reflects the state initApp has
                // just set up.
                firstLaunch = WhistleUtils.isAlwaysEnabled();
                startTime = System.currentTimeMillis();
                MobclickAgent.updateOnlineConfig(WelcomeActivity.this);
                AppLogger.debug(TAG, "WelcomeActivity onCreate enter");
                StatisticsUtils.onCountEvent(WelcomeActivity.this, "014");
                int flags = getIntent().getFlags();
                // Full startup needs a launch not brought to front and, in addition, either the
                // debug-mode flag unset or no top activity. Because setDebugMode(true) runs below,
                // a second launch while another activity is on top takes the else branch.
                if ((flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0
                        && (!application.isDebugMode() || application.topActivity == null)) {
                    application.setDebugMode(true);
                    application.status = WhistleApplication.ApplicationStatus.RUNNING;
                    // 下载各个图片
                    SharedPreferences sharedPreferences = getSharedPreferences("welcome_image_path", MODE_PRIVATE);

                    // URLs saved under the welcome_image_path preferences. Empty defaults mean no
                    // school images, which leads to the plain path with no layout.
                    schoolBgUrl = sharedPreferences.getString("school_url_bg", "");
                    schoolLogoUrl = sharedPreferences.getString("school_url_logo", "");
                    schoolTxtUrl = sharedPreferences.getString("school_url_txt", "");
                    ImageLoader instance = ImageLoader.getInstance();
                    hasCachedBg = false;
                    if (!TextUtils.isEmpty(schoolBgUrl)) {
                        diskCache = instance.getDiskCache();
                        // The background counts as cached only when the disk cache already holds a
                        // file for its URL, so the welcome layout is used only when the image
                        // needs no download.
                        if (diskCache.get(schoolBgUrl) != null && diskCache.get(schoolBgUrl).exists()) {
                            hasCachedBg = true;
                        }
                    }
                    if (hasCachedBg) {
                        // Layout errors are only logged, and startup goes on to the crash check.
                        try {
                            setContentView(R.layout.welcome_layout);
                        } catch (Throwable ev) {
                            AppLogger.debug("mq", "WelcomeActivity setContentView occurred error");
                            ev.printStackTrace();
                        }
                        contentView = findViewById(R.id.rl_act_welcome_content);
                        welcomeImage = (ImageView) findViewById(R.id.welcome_image);
                        welcomeIcon = (ImageView) findViewById(R.id.iv_welcome_icon);
                        welcomeTxt = (ImageView) findViewById(R.id.iv_welcome_txt);
                        // RGB_565 stores 2 bytes per pixel, so a 1080×1920 image takes 1080 × 1920
                        // × 2 = 4,147,200 bytes; power-of-two sampling can shrink it further. The
                        // fade-in clone is used only for the logo and text images.
                        DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).cacheInMemory(true).build();

                        long startDecode = System.currentTimeMillis();
                        DisplayImageOptions transparentOpt = new DisplayImageOptions.Builder().cloneFrom(options).displayer(new FadeInBitmapDisplayer(500)).build();
                        ImageLoader.getInstance().displayImage(schoolBgUrl, welcomeImage, options, new WelcomeImageLoadingListener(WelcomeActivity.this, startDecode, transparentOpt));
                        // Keeps the cached background on screen for 1500 ms before the crash check
                        // and, after it, the 1500 ms navigation delay.
                        mainHandler.postDelayed(new Runnable() {

                            public void run() {
                                checkCrashRecords();
                            }
                        }, 1500L);
                    } else {
                        // Without a cached background, no layout is set and the crash check runs
                        // at once.
                        checkCrashRecords();
                    }
                } else {
                    // Hands a VIEW intent to IntentHelper and closes this page without running
                    // startup again.
                    if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                        IntentHelper.handleViewIntent(getIntent());
                    }
                    finish();
                }
            }

            @Override
            public void onDenied(Context context, List<String> deniedPermissions) {
                String title = getString(R.string.tips);
                // The message names the denied permissions through PermissionUtils; onNeverAsk
                // builds the same text.
                String content = getString(R.string.permission_storage_msg, PermissionUtils.getPermissionNames(WelcomeActivity.this,deniedPermissions));
                String cancel = getString(R.string.cancel);
                String ok = getString(R.string.go_to_set);
                WhistleUtils.showCenterDialogText(WelcomeActivity.this, title, content, cancel, ok, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, new AppSettingsClickListener(WelcomeActivity.this), 0);
            }

            @Override
            public boolean onNeverAsk(List<String> neverAskPermissions) {
                String title = getString(R.string.tips);
                String content = getString(R.string.permission_storage_msg, PermissionUtils.getPermissionNames(WelcomeActivity.this, neverAskPermissions));
                String cancel = getString(R.string.cancel);
                String ok = getString(R.string.go_to_set);
                WhistleUtils.showCenterDialogText(WelcomeActivity.this, title, content, cancel, ok, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, new AppSettingsClickListener(WelcomeActivity.this), 0);
                return true;
            }
        });
    }

    /**
     * 跳转到目标界面并关闭欢迎页
     */
    private final class StartActivity implements Runnable {
        /**
         * The target screen is fixed when the runnable is created; the intent passed in is kept,
         * not copied.
         */
        private final Intent intent;

        StartActivity(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // Finishing right after the launch keeps the welcome page out of the back stack.
            startActivity(intent);
            finish();
        }
    }
}
