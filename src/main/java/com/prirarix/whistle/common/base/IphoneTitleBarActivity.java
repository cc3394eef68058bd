/*
 * Builds a shared screen frame around each subclass's content: a title bar with left, center and
 * right slots, an error tip strip, a loading view and a main panel. onCreate inflates the frame
 * from fetchTitleLayout() and fills the title bar through createTitlePanel(), with before/after
 * hooks around it. The frame stays detached until setContentView places the subclass layout inside
 * main_panel below the error strip and installs the whole frame as the activity content.
 * Subclasses shape the bar by overriding createLeftView() and createRightView() or by using the
 * text view templates, and the class also keeps one reusable loading dialog and shows toasts.
 */
package com.prirarix.whistle.common.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.iconics.IconicsDrawable;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistleui.StatusBarUtils;
import com.prirarix.whistleui.WhistleIconFont;

public class IphoneTitleBarActivity<V extends TitleBarView, T extends TitleBarPresenter<V>> extends BaseActivity<V, T> implements TitleBarView {
    /**
     * Android's connectivity-change broadcast action string.
     */
    public static final String ACTION_NETWORK_CHANGED = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final int SWITCH_LEFT = -1;
    public static final int SWITCH_MIDDLE = 0;
    public static final int SWITCH_RIGHT = 1;
    public static final int TITLE_MODE_TITLE = 0;
    public static final int TITLE_MODE_SWITCH = 1;

    public static final int TITLE_MODE_GAME = 7001;

    /**
     * 标题栏布局的根View
     */
    private View contentView;

    public View leftView;
    public TextView titleView;
    private View topView;
    protected ImageView ivTitleRedDot;
    public View rightView;

    /**
     * 页面内容容器
     */
    public RelativeLayout mainPanel;
    /**
     * 错误提示的主容器
     * 位置：内容的上方
     */
    protected RelativeLayout errorTipPanel;


    /**
     * 加载状态View
     */
    public WhistleLoadingView actLoadingView = null;
    private float density = 0;
    /**
     * Created on the first showLoadingDialog call and reused afterwards, so later calls change
     * only its message.
     */
    private Dialog loadingDialog = null;
    /**
     * 标题栏容器
     */
    public ViewGroup titleContainer;

    private ViewGroup titleLeftContainer;
    private ViewGroup titleRightContainer;

    /**
     * 标题栏中间部分还可以插入其它自定义view，该容器用来存放这些view
     */
    protected RelativeLayout rlTitleCenter;

    public static String KEY_HASLEFTBUTTON = "hasLeftButton";
    public static String KEY_LEFTTEXT = "leftViewTexrt";

    /**
     * Holds the last theme index seen in onResume or set through setIMThemeIndex; starts at -1.
     */
    protected int currThemeIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        application = (WhistleApplication) getApplicationContext();
        super.onCreate(savedInstanceState);
        density = getResources().getDisplayMetrics().density;
        application = (WhistleApplication) getApplicationContext();
        // The frame is inflated with no parent and isn't shown until setContentView hands it on,
        // so a subclass must call super.onCreate before its own setContentView.
        contentView = LayoutInflater.from(IphoneTitleBarActivity.this).inflate(fetchTitleLayout(), null);
        UiUtils.tileBackground(contentView.findViewById(R.id.main_panel));
        topView = contentView.findViewById(R.id.toppest_container);
        // The hooks bracket title creation so a subclass can prepare state that createLeftView()
        // or createRightView() needs, or adjust the bar afterwards; both are empty here.
        beforeCreateTitlePanel();
        createTitlePanel(getIntent());
        afterCreateTitlePanel();
        errorTipPanel = (RelativeLayout) contentView.findViewById(R.id.error_tip_panel);
        actLoadingView = (WhistleLoadingView) contentView.findViewById(R.id.loading_view);
        // 使 contentView 预留空间来绘制 status bar
        View contentFrameLayout = findViewById(android.R.id.content);
        // Fitting system windows keeps the frame below the status bar, and the padded area behind
        // the status bar takes app_statusbar_bg_color.
        contentFrameLayout.setFitsSystemWindows(true);
        contentFrameLayout.setBackgroundColor(getResources().getColor(R.color.app_statusbar_bg_color));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // A dialog still showing is dismissed so its window isn't left attached to a destroyed
            // activity.
            loadingDialog.dismiss();
        }
    }

    /**
     * 一个设计规范：左按钮和返回键统一。
     */
    public View generateDefaultLeftView() {
        // Built from the left text template, so it also carries that template's click listener;
        // only padding, text color and the leading back icon differ.
        TextView backBtn = (TextView) generateTextLeftView(R.string.back_to);
        backBtn.setPadding(UiUtils.dpToPx(this, 14), 0, UiUtils.dpToPx(this, 16), 0);


        backBtn.setTextColor(getResources().getColorStateList(R.color.title_bar_left_text_color_sel));
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        backBtn.setLayoutParams(param);
        IconicsDrawable icon = new IconicsDrawable(this);
        icon.a(WhistleIconFont.Icon.ico_front_back).d(16).a(getResources().getColorStateList(R.color.title_bar_left_text_color_sel));
        // setCompoundDrawables uses the drawable's bounds as given, so they are set to the icon's
        // minimum size first; with empty bounds the icon would draw nothing.
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        backBtn.setCompoundDrawables(icon, null, null, null);
        return backBtn;
    }

    public void beforeCreateTitlePanel() {
    }

    public void afterCreateTitlePanel() {
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Relies on contentView from onCreate; each call adds one more child to main_panel and
        // installs the frame again.
        mainPanel = (RelativeLayout) contentView.findViewById(R.id.main_panel);
        // A new RelativeLayout.LayoutParams built from the caller's params receives the BELOW
        // rule, leaving the caller's object unchanged.
        RelativeLayout.LayoutParams params_btm = new RelativeLayout.LayoutParams(params);
        // 内容放在错误提示栏下方
        params_btm.addRule(RelativeLayout.BELOW, R.id.error_tip_panel);
        mainPanel.addView(view, params_btm);
        // The frame goes to BaseActivity.setContentView(View), which also applies the status bar
        // style; fullThisScreen(true) then turns on the light status bar on API 23 and above.
        super.setContentView(contentView);
        fullThisScreen(true);

    }

    protected void hideErrorTipPanel() {
        errorTipPanel.setVisibility(View.GONE);
    }


    protected boolean isErrorTipPanelShowing() {
        return errorTipPanel.getVisibility() == View.VISIBLE;
    }


    public boolean shouldRunAfterRosterFected() {
        return true;
    }


    public void setTitleCenterView(View view) {
        // The custom center view and the plain title are kept exclusive: this hides titleView and
        // setIphoneTitle hides rlTitleCenter again, while removeAllViews keeps at most one custom
        // view, centered in the slot.
        titleView.setVisibility(View.GONE);
        rlTitleCenter.setVisibility(View.VISIBLE);
        rlTitleCenter.removeAllViews();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlTitleCenter.addView(view, params);
    }

    protected int getTitleMode() {
        return TITLE_MODE_TITLE;
    }


    /**
     * 初始化标题栏：左右按钮及标题
     */

    protected void createTitlePanel(Intent intent) {
        ivTitleRedDot = (ImageView) contentView.findViewById(R.id.iv_right_reddot);
        ivTitleRedDot.setVisibility(View.GONE);
        titleContainer = (ViewGroup) contentView.findViewById(R.id.rlCommenTitle);
        titleLeftContainer = (ViewGroup) contentView.findViewById(R.id.title_left_panel);
        titleRightContainer = (ViewGroup) contentView.findViewById(R.id.title_right_panel);

        // Clears padding on the title container and on the first child of its grandparent, which
        // ties this code to the nesting in the title layout; a layout with fewer levels fails at
        // this cast chain.
        titleContainer.setPadding(0, 0, 0, 0);
        ((ViewGroup) ((ViewGroup) titleContainer.getParent().getParent()).getChildAt(0))
                .setPadding(0, 0, 0, 0);

        titleView = (TextView) contentView.findViewById(R.id.ivTitleName);
        rlTitleCenter = (RelativeLayout) contentView.findViewById(R.id.title_center_view);
        // The default createLeftView() returns null, so no left button is added unless a subclass
        // returns one, for example from generateDefaultLeftView().
        leftView = createLeftView();
        if (leftView != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            titleLeftContainer.addView(leftView, params);
        }

        // By default createRightView() supplies an invisible placeholder, which still takes layout
        // space in the right slot.
        insertRightView(createRightView());
        insertTitleContent(intent);
    }

    protected void showTitleRedDot() {
        ivTitleRedDot.setVisibility(View.VISIBLE);
    }

    protected void hideTitleRedDot() {
        ivTitleRedDot.setVisibility(View.GONE);
    }

    /**
     * 插入标题栏右边的View;
     * 此处根据View类型设置左侧padding
     */
    protected void insertRightView(View rightView) {
        // A null view leaves rightView and the right container unchanged. TextViews get a 30 dp
        // left padding and ImageViews 16 dp, keeping their other paddings; other view types keep
        // all their padding.
        if (rightView != null) {
            this.rightView = rightView;

            if (this.rightView instanceof TextView) {
                this.rightView.setPadding(UiUtils.dpToPx(30.0F, this),
                        this.rightView.getPaddingTop(), this.rightView.getPaddingRight(), this.rightView.getPaddingBottom());
            } else if (this.rightView instanceof ImageView) {
                this.rightView.setPadding(UiUtils.dpToPx(16.0F, this),
                        this.rightView.getPaddingTop(), this.rightView.getPaddingRight(), this.rightView.getPaddingBottom());
            }
            // Layout params already on the view are reused and only gain CENTER_VERTICAL;
            // otherwise WRAP_CONTENT width and MATCH_PARENT height are used.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightView.getLayoutParams();
            if (params == null) {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            }
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            titleRightContainer.addView(this.rightView, params);
        }
    }

    private void insertTitleContent(Intent intent) {
    }

    public View createLeftView() {
        return null;
    }

    /**
     * 继承此方法，根据需要返回一个右边View。
     * 默认返回一个不可见的占位TextView
     */

    public View createRightView() {
        float d = getResources().getDisplayMetrics().density;

        TextView fakeView = new TextView(this);
        fakeView.setGravity(Gravity.CENTER);
        // The maximum width is 100 dp converted with the screen density, e.g. 300 px at density
        // 3.0.
        fakeView.setMaxWidth((int) (100 * d));
        fakeView.setShadowLayer(1F, 0F, 1F, 1275068416);
        fakeView.setSingleLine(true);
        fakeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        fakeView.setVisibility(View.INVISIBLE);
        return fakeView;
    }

    /**
     * 提供右边TextView的模板
     * 注意，图片也可以直接插入右边按钮
     */

    public TextView generateTextRightView(String content) {
        TextView rightView = new TextView(this);
        // A null text leaves the TextView empty; the no-argument overload passes "" instead.
        if (content != null) {
            rightView.setText(content);
        }
        rightView.setTextColor(getResources().getColorStateList(R.color.title_bar_right_text_color_sel));
        rightView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        rightView.setGravity(Gravity.CENTER);
        rightView.setPadding(UiUtils.dpToPx(this, 16), 0, UiUtils.dpToPx(this, 16), 0);
        // Every view from this template, including left views built from it, gets a
        // TitleRightClickListener bound to this activity.
        rightView.setOnClickListener(new TitleRightClickListener(this));
        return rightView;
    }

    /**
     * 提供右边TextView的模板
     * 注意，图片也可以直接插入右边按钮
     */

    public TextView generateTextRightView(int content) {
        return generateTextRightView(getString(content));
    }

    /**
     * 提供右边TextView的模板
     * 注意，图片也可以直接插入右边按钮
     */

    protected View generateTextRightView() {
        return generateTextRightView("");
    }

    /**
     * 提供左边TextView的模板
     */

    public View generateTextLeftView(String content) {
        TextView rightView = generateTextRightView(content);
        // Reuses the right template and swaps only the text color, so size, padding and click
        // listener match the right side.
        rightView.setTextColor(getResources().getColorStateList(R.color.title_bar_left_text_color_sel));
        return rightView;
    }

    /**
     * 提供左边TextView的模板
     */

    public View generateTextLeftView(int content) {
        return generateTextLeftView(getString(content));
    }

    /**
     * 提供左边TextView的模板
     */

    protected View generateTextLeftView() {
        return generateTextLeftView("");
    }

    /**
     * 返回（单栏）标题栏
     */

    public View getIphoneTitleView() {
        return titleContainer;
    }

    /**
     * 隐藏标题栏
     */

    public void hideIphoneTitleBar() {
        titleContainer.setVisibility(View.GONE);
    }

    public void hideIphoneTitleBar(boolean shouldHide) {
        titleContainer.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
    }

    /**
     * 设置右边按钮是否显示
     */

    protected void setRightViewVisibility(int visibility) {
        if (rightView != null) {
            rightView.setVisibility(visibility);
        }
    }

    /**
     * 设置右边按钮是否可用
     */

    public void setRightViewEnable(boolean enable) {
        if (rightView != null) {
            rightView.setEnabled(enable);
        }
    }

    /**
     * 给titleView设置点击事件
     * 该方法需要在createTitlePanel()方法调用之后才能调用
     */

    protected void setTitleViewClickListener(View.OnClickListener listener) {
        if (titleView != null) {
            titleView.setOnClickListener(listener);
        }
    }

    public void setTitleNameColor(int colorResId) {
        titleView.setTextColor(getResources().getColor(colorResId));
    }

    /**
     * 设置标题（居中）
     */

    public void setIphoneTitle(String title) {
        titleView.setVisibility(View.VISIBLE);
        rlTitleCenter.setVisibility(View.GONE);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * 设置标题（居中）
     */

    public void setIphoneTitle(int strId) {
        titleView.setVisibility(View.VISIBLE);
        rlTitleCenter.setVisibility(View.GONE);
        if (titleView != null) {
            titleView.setText(strId);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected int fetchTitleLayout() {
        return R.layout.title_layout;
    }


    public void fullScreenContent() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Replaces main_panel's layout params with a fresh MATCH_PARENT pair that carries no rules
        // from the layout file; valid only after setContentView has assigned mainPanel.
        mainPanel.setLayoutParams(params);
    }

    protected void fullThisScreen(boolean fullScreen) {
        // Only API 23 and above are changed; the flag becomes the light status bar setting, so
        // fullThisScreen(false) turns light mode off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UiUtils.setTransparentStatusBar(IphoneTitleBarActivity.this);
            StatusBarUtils.setLightMode(IphoneTitleBarActivity.this, fullScreen);
        }
    }

    public void showLoadingDialog(
            String message, boolean isCancelAble) {
        // An existing dialog is shown again if hidden and gets the new message; isCancelAble takes
        // effect only when the dialog is first created.
        if (loadingDialog != null) {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
            ((TextView) loadingDialog.findViewById(R.id.loading_tv)).setText(message);
        } else {
            loadingDialog = WhistleUtils.showLoadingDialog(IphoneTitleBarActivity.this, message, isCancelAble);
        }
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public boolean isLoadingDialogShowing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    public Dialog getLoadingDialog() {
        return loadingDialog;
    }

    public WhistleLoadingView getAnanLoadingView() {
        return actLoadingView;
    }

    public void setLoadingViewListener(WhistleLoadingView.StateCallback pStateListener) {
        // Sets the callback field directly; actLoadingView is the frame's loading_view found in
        // onCreate.
        actLoadingView.stateListener = pStateListener;
    }

    public void setLoadingViewState(int pState) {
        actLoadingView.setState(pState);
    }

    public void dismissLoadingView() {
        actLoadingView.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records the application's current theme index on each resume; nothing else is done here
        // when it changes.
        int index = application.themeConfig.themeIndex;
        if (index != currThemeIndex) {
            currThemeIndex = index;
        }
    }

    public int getTitleHeight() {
        // Returns 0 until the title bar has been laid out.
        return titleContainer.getHeight();
    }

    public void setIMThemeIndex(int index) {
        currThemeIndex = index;
    }
    public void showToast(int pStrId) {
        showToast(getString(pStrId));
    }

    public void showToast(String pStr) {
        ToastUtils.makeText(pStr, Toast.LENGTH_SHORT).show();
    }

    public View getTitleBarDivider() {
        // Looked up in the frame on each call rather than cached.
        return contentView.findViewById(R.id.titie_divider);
    }

    public View getContentView() {
        return contentView;
    }

    public View getToppestView() {
        return topView;
    }

    public void hideTitleDivider() {
        getTitleBarDivider().setVisibility(View.GONE);
    }

    public void setTitleBgColor(int color) {
        titleContainer.setBackgroundColor(color);
    }

}
