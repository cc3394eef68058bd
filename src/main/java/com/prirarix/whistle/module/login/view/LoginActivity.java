/*
 * Runs the sign-in screen. On start it pre-fills the account field from the first stored account
 * with a non-empty username, and after each edit the login button is enabled only when both fields
 * hold text. The school label, the info button and the password-recovery link are set from
 * application.cloudConfig. A global layout listener watches for the soft keyboard and calls
 * animateWelcomeText, which moves the welcome image between two sets of dimension resources and
 * keeps at most one pending target while an animation runs. Login clicks go to LoginHandler, which
 * can show an image-code dialog for some server statuses and retry with the typed code. Its
 * identifyImageData field is shared by beforeLogin, onLoginResponse and the dialog listeners.
 */
package com.prirarix.whistle.module.login.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AccountInfo;
import com.prirarix.whistle.common.entity.CheckVerifyCodeResult;
import com.prirarix.whistle.common.entity.UserLoginResult;
import com.prirarix.whistle.common.feedback.FeedbackConfig;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.http.CheckVerifyCodeTypeToken21;
import com.prirarix.whistle.common.listener.LoginClickListener;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.StatisticsUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.PinView;
import com.prirarix.whistle.module.setting.view.GetBackPasswordActivity;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

//登入
public class LoginActivity extends IphoneTitleBarActivity implements
        View.OnClickListener {
    /**
     * Tag for the error log written by showPwdDialog.
     */
    private final static String TAG = LoginActivity.class.getSimpleName();

    /**
     * Request code for the school picker; onActivityResult acts only when both this code and
     * RESULT_OK match.
     */
    private final int REQUEST_SELECT_SCHOOL = 1111;

    private ImageView infoButton;
    private ImageView welcomeText;
    private EditText userNameInput;
    private EditText pwdInput;
    private ImageView numClearButton;
    private ImageView pwdClearButton;
    private Button loginButton;
    private TextView schoolView;
    private RelativeLayout contentLayout;

    /**
     * Each delta is the large value minus the small value, computed once in onCreate, so every
     * animation frame needs only one multiply-add per property.
     */
    private float welTxtMarginTopDelta;
    private float welTxtMarginBottomDelta;
    private float welTxtWidthDelta;
    private float welTxtHeightDelta;
    /**
     * Endpoints read in onCreate with getDimension, which returns pixels already scaled for the
     * screen density.
     */
    private float welTxtMarginTopLarge;
    private float welTxtMarginTopSmall;
    private float welTxtMarginBottomLarge;
    private float welTxtMarginBottomSmall;
    private float welTxtWidthLarge;
    private float welTxtWidthSmall;
    private float welTxtHeightLarge;
    private float welTxtHeightSmall;

    /**
     * Last keyboard state seen by layoutListener, so only a change of state starts an animation.
     */
    private boolean keyboardShown;
    /**
     * logoAnimating is true while an animator runs. logoState is the target of the running or last
     * run, where true means the small layout. pendingLogoState is the newest requested target,
     * replayed when a run ends.
     */
    private boolean logoAnimating;
    private boolean logoState;
    private boolean pendingLogoState;

    /**
     * Created lazily by showPwdDialog and reused on every later call.
     */
    private AlertDialog pwdDialog;
    private View pwdDialogView;
    /**
     * Username of the first stored account at start, or null if there is none. onLoginSuccess
     * compares it with the logged-in student number.
     */
    private String lastStudentNumber;
    /**
     * Taken from the cloud config, and 1 when there is no config or no app config. Value 1 opens
     * in-app recovery, 2 opens the reset URL, and any other value hides the link.
     */
    private int passwordChangeMode;
    private View findPwdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application.setDebugMode(true);

        hideIphoneTitleBar();
        setContentView(R.layout.activity_login);

        contentLayout = (RelativeLayout) findViewById(R.id.rl_login_content);
        // Runs on every layout pass of the content view to detect the keyboard. It is removed
        // again in onDestroy.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                layoutListener);

        welcomeText = (ImageView) findViewById(R.id.iv_login_wel_txt);

        userNameInput = (EditText) findViewById(R.id.et_login_user_name);

        // Only the first account is used. If its username is empty, the field stays blank and
        // lastStudentNumber stays null, which later skips the cookie check.
        List<AccountInfo> accounts = application.noticeManagerRef.getAccountList();
        if (accounts.size() > 0 && !TextUtils.isEmpty(accounts.get(0).username)) {
            AccountInfo info = accounts.get(0);
            userNameInput.setText(info.username);
            lastStudentNumber = info.username;
        }

        // Both fields use InputTextWatcher. The flag picks which clear button it manages, while
        // the login button state always checks both fields.
        userNameInput.addTextChangedListener(new InputTextWatcher(true));

        pwdInput = (EditText) findViewById(R.id.et_login_pwd);
        pwdInput.addTextChangedListener(new InputTextWatcher(false));

        loginButton = (Button) findViewById(R.id.btn_login);
        // LoginHandler reads both fields itself. Clicks on the login button go to it, not to
        // onClick below.
        loginButton.setOnClickListener(new LoginHandler(this, userNameInput,
                pwdInput));

        numClearButton = (ImageView) findViewById(R.id.iv_login_et_num_clear);
        numClearButton.setOnClickListener(this);

        pwdClearButton = (ImageView) findViewById(R.id.iv_login_et_pwd_clear);
        pwdClearButton.setOnClickListener(this);

        schoolView = (TextView) findViewById(R.id.tv_login_school);
        if (application.cloudConfig != null
                && !TextUtils.isEmpty(application.cloudConfig.getName())) {
            schoolView.setText(application.cloudConfig.getName());
        }
        schoolView.setOnClickListener(this);

        infoButton = (ImageView) findViewById(R.id.iv_login_i);
        infoButton.setOnClickListener(this);
        // The info button only opens the memo dialog, so it is hidden when the config has no memo
        // text.
        if (application.cloudConfig == null
                || TextUtils.isEmpty(application.cloudConfig.getMemo_ex())) {
            infoButton.setVisibility(View.GONE);
        }

        findViewById(R.id.tv_login_feedback).setOnClickListener(this);

        findPwdView = findViewById(R.id.tv_login_find_pwd);
        findPwdView.setOnClickListener(this);
        passwordChangeMode = application.cloudConfig != null && application.cloudConfig.getApp_cfg() != null
                ? application.cloudConfig.getApp_cfg().getPassword_change() : 1;
        // Shows the link for mode 1, or for mode 2 when the reset URL is not blank after trimming.
        // For example, mode 2 with a URL of only spaces hides it.
        if (passwordChangeMode == 1 || (passwordChangeMode == 2 && !TextUtils.isEmpty(application.cloudConfig.getApp_cfg().getReset_pwd_url().trim()))) {
            findPwdView.setVisibility(View.VISIBLE);
        } else {
            findPwdView.setVisibility(View.GONE);
        }

        // Each focus listener shows its clear button only while its own field is focused and
        // non-empty.
        userNameInput.setOnFocusChangeListener(new ClearButtonFocusListener(
                true));
        pwdInput.setOnFocusChangeListener(new ClearButtonFocusListener(false));

        welTxtMarginTopLarge = getResources().getDimension(
                R.dimen.login_wel_txt_margin_top_large);
        welTxtMarginTopSmall = getResources().getDimension(
                R.dimen.login_wel_txt_margin_top_small);
        // Example: with a large top margin of 100px and a small one of 40px, the delta is 60px.
        welTxtMarginTopDelta = welTxtMarginTopLarge - welTxtMarginTopSmall;

        welTxtMarginBottomLarge = getResources().getDimension(
                R.dimen.login_wel_txt_margin_bottom_large);
        welTxtMarginBottomSmall = getResources().getDimension(
                R.dimen.login_wel_txt_margin_bottom_small);
        welTxtMarginBottomDelta = welTxtMarginBottomLarge
                - welTxtMarginBottomSmall;

        welTxtWidthLarge = getResources().getDimension(
                R.dimen.login_wel_txt_width_large);
        welTxtWidthSmall = getResources().getDimension(
                R.dimen.login_wel_txt_width_small);
        welTxtWidthDelta = welTxtWidthLarge - welTxtWidthSmall;

        welTxtHeightLarge = getResources().getDimension(
                R.dimen.login_wel_txt_height_large);
        welTxtHeightSmall = getResources().getDimension(
                R.dimen.login_wel_txt_height_small);
        welTxtHeightDelta = welTxtHeightLarge - welTxtHeightSmall;

        // Defaults to -1 when the extra is absent, so neither hint dialog is shown.
        int code = getIntent().getIntExtra("is_kick_off", -1);
        // Code 10001 shows the kicked-off hint and code 10005 the verify-expired hint. Since it is
        // one int, at most one of them appears.
        boolean isKickOff = code == 10001;
        if (isKickOff) {
            WhistleUtils.showSingleButtonDialog(this, R.string.hint,
                    R.string.hint_account_is_kicked_off, R.string.ok, false,
                    null);
        }
        if (code == 10005) {
            WhistleUtils.showSingleButtonDialog(this, R.string.hint,
                    R.string.hint_account_is_verify_expired, R.string.ok,
                    false, null);
        }

        // Coming back from school selection, or having no bundled config file, shows the memo
        // dialog 500 ms later when the config has memo text. With a config file present, the
        // school label is locked instead.
        if (getIntent().getBooleanExtra("from_select_school", false)) {
            if (application.cloudConfig != null
                    && !TextUtils.isEmpty(application.cloudConfig.getMemo_ex())) {
                application.getMainHandler().postDelayed(new Runnable() {
                    public void run() {
                        showPwdDialog();
                    }
                }, 500);
            }
        } else if (application.hasConfigFile()) {
            // Disabled, greyed and stripped of its drawable, so the school picker cannot be opened
            // from this label.
            schoolView.setEnabled(false);
            schoolView.setTextColor(getResources().getColor(
                    R.color.text_color_bb));
            schoolView.setCompoundDrawables(null, null, null, null);
            schoolView.setCompoundDrawablePadding(0);
        } else if (application.cloudConfig != null
                && !TextUtils.isEmpty(application.cloudConfig.getMemo_ex())) {
            application.getMainHandler().postDelayed(new Runnable() {
                public void run() {
                    showPwdDialog();
                }
            }, 500);
        }

        // Unregistered in onDestroy. The action string must match the one finishReceiver checks.
        BroadcastUtils.registerReceiver(finishReceiver, "com.prirarix.whistle.action_activity_login_finish");
    }

    @Override
    protected void showEnterAnimation() {
        // no enter animation on the login screen
    }

    @Override
    protected boolean shouldCloseByBroadcast() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Called before super.onBackPressed, which finishes the activity by default.
        WhistleUtils.resetIfLastActivity(this);
        super.onBackPressed();
    }

    /**
     * On gaining focus, shows the clear button only if the field has text; INVISIBLE keeps its
     * layout space. On losing focus, it always hides it, so only the focused field's button can be
     * visible.
     */
    private final class ClearButtonFocusListener implements View.OnFocusChangeListener {
        private boolean isNumField;

        public ClearButtonFocusListener(boolean isNumField) {
            this.isNumField = isNumField;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The listener is only attached to the two EditTexts in onCreate, so this cast holds.
            EditText editText = (EditText) v;
            String text = editText.getText().toString();
            if (hasFocus) {
                int visibility = TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE;
                if (isNumField) {
                    numClearButton.setVisibility(visibility);
                } else {
                    pwdClearButton.setVisibility(visibility);
                }
            } else {
                if (isNumField) {
                    numClearButton.setVisibility(View.INVISIBLE);
                } else {
                    pwdClearButton.setVisibility(View.INVISIBLE);
                }
            }
        }

    }

    /**
     * Keeps the login button and one clear button in step with the text after every edit,
     * including the programmatic setText("") calls in onClick.
     */
    private final class InputTextWatcher implements TextWatcher {
        private boolean isNumField;

        public InputTextWatcher(boolean isNumField) {
            this.isNumField = isNumField;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads both fields whichever one changed. For example, account "123" with an empty
            // password leaves the button disabled.
            String num = userNameInput.getText().toString();
            String pwd = pwdInput.getText().toString();
            loginButton.setEnabled(!TextUtils.isEmpty(num)
                    && !TextUtils.isEmpty(pwd));
            if (isNumField) {
                if (TextUtils.isEmpty(num)) {
                    numClearButton.setVisibility(View.INVISIBLE);
                } else if (numClearButton.getVisibility() != View.VISIBLE) {
                    numClearButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (TextUtils.isEmpty(pwd)) {
                    pwdClearButton.setVisibility(View.INVISIBLE);
                } else if (pwdClearButton.getVisibility() != View.VISIBLE) {
                    pwdClearButton.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Handles the clear, info, school, feedback and recovery views. The login button has its
        // own listener.
        switch (v.getId()) {
            case R.id.iv_login_et_num_clear:
                // Clearing fires InputTextWatcher, which hides this clear button and disables
                // login.
                userNameInput.setText("");
                break;
            case R.id.iv_login_et_pwd_clear:
                pwdInput.setText("");
                break;
            case R.id.iv_login_i:
                showPwdDialog();
                StatisticsUtils.onCountEvent(LoginActivity.this, "017",
                        StatisticsUtils.buildDomainParams());
                break;
            case R.id.tv_login_school:
                Intent intent = new Intent();
                try {
                    intent.setClass(this, Class
                            .forName("com.fenvolix.school.activity.SelectSchoolActivity"));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                // The flag is read by the picker. Its result returns through onActivityResult with
                // REQUEST_SELECT_SCHOOL.
                intent.putExtra("from_login", true);
                startActivityForResult(intent, REQUEST_SELECT_SCHOOL);
                overridePendingTransition(R.anim.act_bottom_in,
                        R.anim.act_no_anim);
                break;
            case R.id.tv_login_feedback:
                FeedbackConfig.openFeedbackWithUserInfo(LoginActivity.this);
                StatisticsUtils.onCountEvent(LoginActivity.this, "019",
                        StatisticsUtils.buildDomainParams());
                break;
            case R.id.tv_login_find_pwd:
                // The password is cleared before either recovery path, and also for any other
                // mode.
                pwdInput.setText("");
                switch (passwordChangeMode) {
                    case 1:
                        GetBackPasswordActivity.start(this, userNameInput.getText().toString());
                        StatisticsUtils.onCountEvent(LoginActivity.this, "018", StatisticsUtils.buildDomainParams());
                        break;
                    case 2:
                        WhistleUtils.openUrlHideRightView(this, application.cloudConfig.getApp_cfg().getReset_pwd_url());
                        break;
                }
                break;
        }
    }

    /**
     * Shows the config memo text in a dialog that cannot be cancelled and closes only through its
     * OK button. The dialog and view are built once, so later calls only replace the text. With
     * empty memo text it logs an error and returns without showing anything.
     */
    void showPwdDialog() {
        String memoEx = application.cloudConfig.getMemo_ex();
        if (TextUtils.isEmpty(memoEx)) {
            AppLogger.error(TAG,
                    "showPwdDialog memoEx of cloudConfig is empty, so to return and no need to show pwdDialog.");
            return;
        }
        // 隐藏键盘
        WhistleUtils.hideSoftInput(this);
        if (pwdDialog == null) {
            pwdDialog = new AlertDialog.Builder(this).create();
            pwdDialog.setCancelable(false);
        }

        if (pwdDialogView == null) {
            pwdDialogView = LayoutInflater.from(this).inflate(
                    R.layout.dialog_login_pwd, null);

            pwdDialogView.findViewById(R.id.dialog_login_ok).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    pwdDialog.dismiss();
                }
            });
        }


        TextView msgView = (TextView) pwdDialogView.findViewById(R.id.msg);

        msgView.setText(memoEx);

        // Lets long memo text scroll inside the TextView.
        msgView.setMovementMethod(new ScrollingMovementMethod());
        // The custom view is set after show(), because AlertDialog builds its own content on first
        // show and this call then replaces it with pwdDialogView.
        pwdDialog.show();
        pwdDialog.setContentView(pwdDialogView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_SCHOOL && resultCode == RESULT_OK) {
            schoolView.setText(application.cloudConfig.getName());
            if (TextUtils.isEmpty(application.cloudConfig.getMemo_ex())) {
                infoButton.setVisibility(View.GONE);
            } else {
                infoButton.setVisibility(View.VISIBLE);
                application.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPwdDialog();
                    }
                }, 500);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // API 16 added removeOnGlobalLayoutListener; older platforms only have the deprecated
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= 16) {
            contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(
                    layoutListener);
        } else {
            contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(
                    layoutListener);
        }

        // Matches the registration at the end of onCreate.
        BroadcastUtils.unregisterReceiver(finishReceiver);

        super.onDestroy();
    }

    /**
     * Calls animateWelcomeText only when keyboard visibility flips. For example, false to true
     * shrinks the image and true to false grows it back.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            boolean status = DisplayUtils.isKeyboardShown(contentLayout);
            // Same as keyboardShown != status.
            if ((keyboardShown && !status) || (!keyboardShown && status)) {
                keyboardShown = status;
                animateWelcomeText(status);
            }
        }
    };

    /**
     * With show true, animates from the large to the small dimensions, and with false the reverse.
     * It returns at once if logoState already equals the target. While a run is active it only
     * records the target, and onAnimationEnd starts another run if that target differs, so rapid
     * toggles end at the last request.
     */
    public void animateWelcomeText(final boolean show) {
        if (logoState == show) {
            return;
        }
        pendingLogoState = show;
        if (logoAnimating) {
            return;
        }
        logoAnimating = true;
        // Set at the start of the run, so a second call for the same target returns early.
        logoState = show;
        // Runs from 0 to 1 over 300 ms, and each frame interpolates all four properties.
        ValueAnimator va = ValueAnimator.ofFloat(0F, 1F);
        va.setDuration(300);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) welcomeText
                        .getLayoutParams();
                // Example with large 100px, small 40px and delta 60px: when showing, value 0.5
                // gives 100 - 30 = 70 and 1 gives 40. When hiding, 0.5 gives 40 + 30 = 70. The int
                // cast truncates.
                lp.topMargin = (int) (show ? (welTxtMarginTopLarge - welTxtMarginTopDelta
                        * value)
                        : (welTxtMarginTopSmall + welTxtMarginTopDelta * value));
                lp.bottomMargin = (int) (show ? (welTxtMarginBottomLarge - welTxtMarginBottomDelta
                        * value)
                        : (welTxtMarginBottomSmall + welTxtMarginBottomDelta
                        * value));

                lp.width = (int) (show ? (welTxtWidthLarge - welTxtWidthDelta
                        * value) : (welTxtWidthSmall + welTxtWidthDelta * value));
                lp.height = (int) (show ? (welTxtHeightLarge - welTxtHeightDelta
                        * value) : (welTxtHeightSmall + welTxtHeightDelta
                        * value));

                // The params were changed in place, so a layout pass must be requested for them to
                // take effect.
                welcomeText.requestLayout();
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                logoAnimating = false;
                // Example: the keyboard opens (target true) and then closes mid-run. Pending is
                // false and logoState is true, so a reverse run starts when the first one ends.
                if (pendingLogoState != logoState) {
                    animateWelcomeText(pendingLogoState);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        va.start();
    }

    /**
     * identifyImageData being non-null means a code image is waiting to be answered. beforeLogin
     * then reopens the dialog instead of logging in, and every dismissal sets it back to null.
     */
    private final class LoginHandler extends LoginClickListener {
        private Dialog identifyDialog;
        private String identifyImageData = null;
        private String lastUserName = null;
        private TextView identifyFailedHint;
        private PinView identifyPinView;
        private ImageView identifyImage;

        public LoginHandler(Activity activity, EditText accountEdit,
                            EditText pwdEdit) {
            super(activity, accountEdit, pwdEdit);
        }

        @Override
        protected boolean beforeLogin() {
            super.beforeLogin();
            // Changing the account drops any pending code image, so the new account goes straight
            // to a normal login.
            if (!account.equals(lastUserName)) {
                identifyImageData = null;
            }
            lastUserName = account;
            boolean proceed = false;
            // With no pending image, it hides the keyboard, grows the welcome image back and
            // returns true. With an image, it returns false and shows the code dialog.
            if (identifyImageData == null) {
                WhistleUtils.hideSoftInput(activity);
                animateWelcomeText(false);
                proceed = true;
            } else {
                showIdentifyDialog();
            }
            return proceed;
        }

        @Override
        protected void onLoginSuccess(UserLoginResult data) {
            super.onLoginSuccess(data);
            // Clears all WebView cookies when the logged-in student number differs from the
            // pre-filled one. CookieSyncManager.createInstance comes first because older platforms
            // need it before CookieManager is used.
            if (data != null && data.getMy_info() != null && lastStudentNumber != null && !lastStudentNumber.equals(data.getMy_info().getStudent_number())) {
                CookieSyncManager.createInstance(WhistleApplication.getInstance2());
                CookieManager.getInstance().removeAllCookie();
            }
        }

        @Override
        protected void onLoginResponse(DataObject<UserLoginResult> dataObject) {
            super.onLoginResponse(dataObject);
            if (dataObject.getData() != null) {
                if (!TextUtils.isEmpty(dataObject.getData().getImage())) {
                    // The first image with status 60061 is stored and opens the dialog. Otherwise
                    // the image is stored and, if the dialog exists, another 60061 reshows it with
                    // the failure hint, while any other status clears and dismisses it.
                    if (identifyImageData == null
                            && dataObject.getStatus() == 60061) {
                        identifyImageData = dataObject.getData().getImage();
                        showIdentifyDialog();
                    } else {
                        identifyImageData = dataObject.getData().getImage();
                        if (identifyDialog != null) {
                            if (dataObject.getStatus() != 60061) {
                                identifyPinView.setText("");
                                // Dismissing runs the dismiss listener, which sets
                                // identifyImageData to null again, so the next login click goes
                                // straight to login.
                                identifyDialog.dismiss();
                            } else {
                                showIdentifyDialog();
                                identifyFailedHint
                                        .setText(R.string.hint_identify_failed);
                            }
                        }
                    }
                } else if (identifyDialog != null
                        && identifyDialog.isShowing()) {
                    identifyDialog.dismiss();
                }
            } else if (dataObject.getStatus() != 60061
                    && identifyDialog != null) {
                identifyPinView.setText("");
                identifyDialog.dismiss();
            }
        }

        /**
         * On later calls it reuses the dialog: clears the entry, decodes identifyImageData from
         * Base64 into the image, shows the dialog if hidden and focuses the entry. The first call
         * builds the dialog and its listeners. Both paths need identifyImageData to be non-null.
         */
        private void showIdentifyDialog() {
            if (identifyDialog != null) {
                identifyPinView.setText("");
                byte[] bmpData = Base64.decode(identifyImageData,
                        Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bmpData, 0,
                        bmpData.length);
                identifyImage.setImageBitmap(bitmap);
                if (!identifyDialog.isShowing()) {
                    identifyDialog.show();
                }
                focusIdentifyCode();
                return;
            }
            identifyDialog = new Dialog(activity, R.style.input_dialog);
            View view = LayoutInflater.from(activity).inflate(
                    R.layout.dialog_identify_code, null, false);
            identifyFailedHint = (TextView) view
                    .findViewById(R.id.tv_failed_hint);
            identifyPinView = (PinView) view.findViewById(R.id.pv_identify_code);
            identifyImage = (ImageView) view
                    .findViewById(R.id.iv_identify_code);
            byte[] bmpData = Base64.decode(identifyImageData, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bmpData, 0,
                    bmpData.length);
            identifyImage.setImageBitmap(bitmap);
            view.findViewById(R.id.btn_close).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            identifyDialog.dismiss();
                        }
                    });
            // Offline, it only shows the network hint. Otherwise it POSTs for a new image for the
            // current account, and on success swaps the image and clears the entry and the hint.
            Button btnRefresh = (Button) view.findViewById(R.id.btn_refresh);
            btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!WhistleUtils.isNetworkAvailable(activity)) {
                        identifyFailedHint
                                .setText(R.string.network_Unavailable);
                    } else {
                        DefaultResponseListener listener = new DefaultResponseListener() {
                            @Override
                            public void onSuccess(HttpResponse2 response) {
                                // These casts rely on the response being parsed with the
                                // CheckVerifyCodeTypeToken21 type passed below.
                                identifyImageData = ((CheckVerifyCodeResult) ((DataObject) response.data)
                                        .getData()).getImage();
                                byte[] bmpData = Base64.decode(identifyImageData,
                                        Base64.DEFAULT);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(bmpData, 0,
                                        bmpData.length);
                                identifyImage.setImageBitmap(bitmap);
                                identifyPinView.setText("");
                                identifyFailedHint.setText("");
                            }
                        };
                        listener.errorMessage = "刷新失败，请稍后重试";
                        WhistleHttpApi api = WhistleHttpApi.getInstance();
                        String studentNumber = account;
                        HashMap<String, String> params = new HashMap<>();
                        // Sends an empty code together with the current account's student number.
                        params.put("verfiy_image_code", "");
                        params.put("type", "1");
                        params.put("student_number", studentNumber);
                        Type type = new CheckVerifyCodeTypeToken21().getType();
                        HttpDispatcher.dispatch(new HttpResponse2(400017, "m=user&a=checkVerifyImageCode", params, listener,
                                type, HttpRequest.HttpMethod.POST));
                    }
                }
            });
            identifyPinView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the code view relays it out and opens the keyboard for it.
                    v.requestLayout();
                    WhistleUtils.showSoftInput(activity, v);
                }
            });
            identifyPinView.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Submits as soon as the entry reaches exactly four characters. Offline, it
                    // clears the entry instead; that clear re-enters this watcher with length 0
                    // and does nothing.
                    if (identifyPinView.getText().toString().length() == 4) {
                        if (!WhistleUtils.isNetworkAvailable(activity)) {
                            identifyFailedHint
                                    .setText(R.string.network_Unavailable);
                            identifyPinView.setText("");
                        } else {
                            LoginHandler.this.loginWithVerifyCode(identifyPinView.getText()
                                    .toString());
                            StatisticsUtils.onCountEvent(LoginActivity.this, "082",
                                    StatisticsUtils.buildDomainParams());
                            identifyFailedHint.setText("");
                        }
                    }
                }
            });

            // Any dismissal, whether by the close button, the back key or onLoginResponse, drops
            // the image and clears the entry and the hint.
            identifyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    identifyImageData = null;
                    identifyPinView.setText("");
                    identifyFailedHint.setText("");
                }
            });
            identifyDialog.setCancelable(true);
            identifyDialog.setContentView(view);
            identifyDialog.show();
            focusIdentifyCode();
        }

        /**
         * Waits 200 ms on the main handler before focusing the code entry and showing the
         * keyboard.
         */
        private void focusIdentifyCode() {
            application.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    identifyPinView.requestFocus();
                    WhistleUtils.showSoftInput(activity, identifyPinView);
                }
            }, 200);
        }
    }

    /**
     * Registered through BroadcastUtils in onCreate. It checks the action again before finishing
     * the screen.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.prirarix.whistle.action_activity_login_finish".equals(intent.getAction())) {
                LoginActivity.this.finish();
            }
        }
    };
}
