/*
 * Activity base that wraps each subclass layout inside a title-bar shell. onCreate inflates the
 * shell from fetchTitleLayout, builds the title bar between the beforeCreateTitlePanel and
 * afterCreateTitlePanel hooks, and sets the content root to fit system windows on the status bar
 * colour. All three setContentView overloads lead to the three-argument one. That one adds the
 * subclass view to main_panel below the error tip panel and installs the shell through
 * BaseActivity. Other helpers build text title buttons, toggle title parts and the red dot, drive
 * the loading view and show toasts.
 */
package com.prirarix.baselib.view;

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
import com.prirarix.baselib.R;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.baselib.widget.StatusBarUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.baselib.widget.WhistleLoadingView;

/**
 * 具有标题的Activity
 */
public class TitleBarActivity<V extends IView, T extends IPresenter<V>> extends BaseActivity<V, T> implements IView {
    /**
     * getTitleMode returns one of these; the default is TITLE_MODE_TITLE.
     */
    public static final int TITLE_MODE_TITLE = 0;
    public static final int TITLE_MODE_SWITCH = 1;
    public static final int TITLE_MODE_GAME = 7001;
    public static final int SWITCH_LEFT = -1;
    public static final int SWITCH_MIDDLE = 0;
    public static final int SWITCH_RIGHT = 1;
    public static final String ACTION_NETWORK_CHANGED = "android.net.conn.CONNECTIVITY_CHANGE";
    public static String KEY_HASLEFTBUTTON = "hasLeftButton";
    public static String KEY_LEFTTEXT = "leftViewTexrt";

    protected RelativeLayout errorTipPanel;
    public ViewGroup titleContainer;
    private ViewGroup titleLeftContainer;
    private ViewGroup titleRightContainer;

    protected RelativeLayout rlTitleCenter;
    protected View leftView;
    public View rightView;
    public TextView titleView;
    protected ImageView ivTitleRedDot;
    private View topView;

    public WhistleLoadingView actLoadingView = null;
    public RelativeLayout mainPanel;
    /**
     * Holds the inflated title shell, not the subclass layout; getContentView returns this shell.
     */
    private View contentView;
    /**
     * Stays 0 until onCreate reads the display density.
     */
    private float density = 0.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so BaseActivity's requestWindowFeature happens before the
        // shell is installed.
        super.onCreate(savedInstanceState);
        density = getResources().getDisplayMetrics().density;
        // Inflated with a null parent; the shell only gets its size when setContentView attaches
        // it.
        contentView = LayoutInflater.from(this).inflate(fetchTitleLayout(), null);
        UiUtils.tileBackground(contentView.findViewById(R.id.main_panel));
        topView = contentView.findViewById(R.id.toppest_container);
        // The hooks run after the shell is inflated. Inside beforeCreateTitlePanel the title
        // fields are still null. errorTipPanel and actLoadingView are looked up only after
        // afterCreateTitlePanel, so they are null inside both hooks and in createLeftView and
        // createRightView.
        beforeCreateTitlePanel();
        createTitlePanel(getIntent());
        afterCreateTitlePanel();
        errorTipPanel = (RelativeLayout) contentView.findViewById(R.id.error_tip_panel);
        actLoadingView = (WhistleLoadingView) contentView.findViewById(R.id.loading_view);
        // This local shadows the shell field; it is the view returned by UiUtils.getContentView,
        // not the title shell.
        View contentView = UiUtils.getContentView(this);
        // fitsSystemWindows makes this view pad itself by the system insets, so its background
        // colour shows under a translucent status bar.
        contentView.setFitsSystemWindows(true);
        contentView.setBackgroundColor(getResources().getColor(R.color.app_statusbar_bg_color));
    }

    /**
     * Empty hook, called last in createTitlePanel with the launching intent.
     */
    private void insertTitleContent(Intent intent) {
    }

    /**
     * 创建左侧的view。 在针对于有左侧图标的子类 重载该方法获得到创建的左侧图标view。
     *
     * @return 返回创建的左侧图标view。
     */

    protected View createLeftView() {
        return null;
    }

    /**
     * 创建右侧的view。 在针对于有右侧图标的子类 重载该方法获得到创建的右侧图标view。
     *
     * @return 返回创建的右侧图标view。
     */

    protected View createRightView() {
        // The text view starts INVISIBLE, so a subclass must show it with setRightViewVisibility.
        // Its width is capped at 100 dp, for example 200 px at density 2.0, and 0x4c000000 gives a
        // faint translucent black shadow one pixel below the text.
        float density = getResources().getDisplayMetrics().density;
        TextView rightView = new TextView(this);
        rightView.setGravity(Gravity.CENTER);
        rightView.setMaxWidth((int) (100 * density));
        int shadowColor = 0x4c000000;
        rightView.setShadowLayer(1, 0, 1, shadowColor);

        rightView.setSingleLine(true);
        rightView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        rightView.setVisibility(View.INVISIBLE);
        return rightView;
    }

    /**
     * 生成标题栏上的文字view，点击时关闭当前页面
     */

    protected TextView generateTextRightView(String string) {
        // A null string leaves the text empty. Every view built here finishes the activity when
        // clicked.
        TextView mTvTitleSave = new TextView(this);
        if (string != null) {
            mTvTitleSave.setText(string);
        }
        mTvTitleSave.setTextColor(getResources().getColorStateList(R.color.title_bar_right_text_color_sel));
        mTvTitleSave.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mTvTitleSave.setGravity(Gravity.CENTER);


        // 16 dp of horizontal padding on each side, converted to pixels for this activity's
        // density.
        mTvTitleSave.setPadding(UiUtils.dpToPx(this, 16), 0, UiUtils.dpToPx(this, 16), 0);
        mTvTitleSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return mTvTitleSave;
    }

    protected TextView generateTextRightView(int res) {
        // An unknown resource id makes getString throw Resources.NotFoundException.
        String string = getString(res);
        return generateTextRightView(string);
    }

    protected View generateTextRightView() {

        return generateTextRightView("");
    }


    protected View generateTextLeftView(String text) {
        // Reuses the right-side builder, so the left view also finishes the activity on click;
        // only the colour list differs.
        TextView textView = generateTextRightView(text);
        textView.setTextColor(getResources().getColorStateList(R.color.title_bar_left_text_color_sel));
        return textView;
    }

    protected View generateTextLeftView(int res) {
        String string = getString(res);
        return generateTextLeftView(string);
    }

    protected View generateTextLeftView() {

        return generateTextLeftView("");
    }


    protected View generateDefaultLeftView() {
        // createLeftView returns null by default, so a subclass returns this to get a back button
        // with a 16 dp back icon before the text. The padding is 14 dp on the left and 16 dp on
        // the right.
        TextView textView = (TextView) generateTextLeftView(R.string.back_to);
        textView.setPadding(UiUtils.dpToPx(this, 14), 0, UiUtils.dpToPx(this, 16), 0);
        textView.setTextColor(getResources().getColorStateList(R.color.title_bar_left_text_color_sel));
        textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        IconicsDrawable whistleIconFont = new IconicsDrawable(this);
        whistleIconFont.icon(WhistleIconFont.Icon.ico_front_back).sizeDp(16).color(getResources().getColorStateList(R.color.title_bar_left_text_color_sel));
        // setCompoundDrawables draws with the drawable's own bounds, so they are set here to its
        // minimum size; without them the icon would not appear.
        whistleIconFont.setBounds(0, 0, whistleIconFont.getMinimumWidth(), whistleIconFont.getMinimumHeight());
        textView.setCompoundDrawables(whistleIconFont, null, null, null);
        return textView;
    }

    public void beforeCreateTitlePanel() {
    }

    public void afterCreateTitlePanel() {
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with a null parent, so the layout root's own params are dropped and replaced by
        // MATCH_PARENT in the next overload.
        View view = LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT);
        setContentView(view, layoutParams);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        mainPanel = (RelativeLayout) contentView.findViewById(R.id.main_panel);
        // The static type picks the ViewGroup.LayoutParams constructor, so only width and height
        // are copied, not margins.
        RelativeLayout.LayoutParams realLayoutParams = new RelativeLayout.LayoutParams(layoutParams);
        // Anchors the subclass content under the error tip panel inside main_panel.
        realLayoutParams.addRule(RelativeLayout.BELOW, R.id.error_tip_panel);
        // Each call adds another child; views added by earlier calls are not removed.
        mainPanel.addView(view, realLayoutParams);
        // Passes the whole shell to BaseActivity, which applies its status bar styling and clears
        // the decor background.
        super.setContentView(contentView);
        // Applied after BaseActivity's setStatusBar, so on API 23 and up this status bar setting
        // is the one left in place.
        fullThisScreen(true);
    }

    protected void hideErrorTipPanel() {
        errorTipPanel.setVisibility(View.GONE);
    }

    protected boolean isErrorTipPanelShowing() {
        // Only VISIBLE counts as showing; INVISIBLE and GONE both return false.
        return errorTipPanel.getVisibility() == View.VISIBLE;
    }

    protected boolean shouldRunAfterRosterFected() {
        return true;
    }

    protected void setTitleCenterView(View view) {
        // Hides the text title and keeps only one custom centre view; setIphoneTitle switches back
        // to the text title.
        titleView.setVisibility(View.GONE);
        rlTitleCenter.setVisibility(View.VISIBLE);
        rlTitleCenter.removeAllViews();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlTitleCenter.addView(view, params);
    }

    protected int getTitleMode() {
        return TITLE_MODE_TITLE;
    }

    protected void createTitlePanel(Intent intent) {
        ivTitleRedDot = (ImageView) contentView.findViewById(R.id.iv_right_reddot);
        ivTitleRedDot.setVisibility(View.GONE);
        titleContainer = (ViewGroup) contentView.findViewById(R.id.rlCommenTitle);
        titleLeftContainer = (ViewGroup) contentView.findViewById(R.id.title_left_panel);
        titleRightContainer = (ViewGroup) contentView.findViewById(R.id.title_right_panel);
        // 直接去掉titile的padding
        titleContainer.setPadding(0, 0, 0, 0);
        ViewGroup root = (ViewGroup) titleContainer.getParent().getParent();
        ((ViewGroup) root.getChildAt(0)).setPadding(0, 0, 0, 0);
        titleView = (TextView) contentView.findViewById(R.id.ivTitleName);

        rlTitleCenter = (RelativeLayout) contentView.findViewById(R.id.title_center_view);

        // With the default null left view, nothing is added to the left container.
        leftView = createLeftView();
        if (leftView != null) {
            RelativeLayout.LayoutParams lleftViewLp = new RelativeLayout.LayoutParams(ViewGroup
                    .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lleftViewLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lleftViewLp.addRule(RelativeLayout.CENTER_VERTICAL);
            titleLeftContainer.addView(leftView, lleftViewLp);
        }

        // The default createRightView returns a non-null invisible TextView, so rightView is set
        // even when a subclass does not override it.
        View rightView = createRightView();
        insertRightView(rightView);
        insertTitleContent(intent);
    }

    protected void showTitleRedDot() {
        ivTitleRedDot.setVisibility(View.VISIBLE);
    }

    protected void hideTitleRedDot() {
        ivTitleRedDot.setVisibility(View.GONE);
    }

    protected void insertRightView(View rightView) {
        // A null view leaves the field and the container as they were. Each non-null call adds
        // another child, and the field then points to the latest one.
        if (rightView != null) {
            this.rightView = rightView;
            if (this.rightView instanceof TextView) {
                // Left padding grows to 30 dp for text and 16 dp for images; other view types keep
                // their padding.
                this.rightView.setPadding(UiUtils.dpToPx(30, this), this.rightView.getPaddingTop(),
                        this.rightView.getPaddingRight(), this.rightView.getPaddingBottom());
            } else if (this.rightView instanceof ImageView) {
                this.rightView.setPadding(UiUtils.dpToPx(16, this), this.rightView.getPaddingTop(),
                        this.rightView.getPaddingRight(), this.rightView.getPaddingBottom());
            }
            // Reuses the view's own params, which must be RelativeLayout params or the cast
            // throws. Without params, WRAP_CONTENT by MATCH_PARENT is used. Either way the
            // vertical-centre rule is added to them.
            RelativeLayout.LayoutParams lleftViewLp = (RelativeLayout.LayoutParams) rightView.getLayoutParams();
            if (lleftViewLp == null) {
                lleftViewLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            lleftViewLp.addRule(RelativeLayout.CENTER_VERTICAL);
            titleRightContainer.addView(this.rightView, lleftViewLp);
        }
    }

    public View getIphoneTitleView() {
        return titleContainer;

    }

    /**
     * 隐藏titlebar
     */
    protected void hideIphoneTitleBar() {
        titleContainer.setVisibility(View.GONE);
    }

    /**
     * 隐藏或显示titlebar
     */
    public void hideIphoneTitleBar(boolean hide) {
        titleContainer.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * @param visiable 右边view的visiable。
     */

    protected void setRightViewVisibility(int visiable) {
        if (rightView != null) {
            rightView.setVisibility(visiable);
        }
    }

    public void setRightViewEnable(boolean enable) {
        if (rightView != null) {
            rightView.setEnabled(enable);
        }
    }

    /**
     * 设置title中间的TextView点击事件监听
     */
    protected void setTitleViewClickListener(final View.OnClickListener l) {
        if (titleView != null) {
            titleView.setOnClickListener(l);
        }
    }

    /**
     * 设置title文字的颜色
     */
    protected void setTitleNameColor(final int color) {
        titleView.setTextColor(getResources().getColor(color));
    }

    /**
     * 在titlebar上设置标题，显示在中部
     */
    public void setIphoneTitle(String str) {
        // Requires createTitlePanel to have run, because titleView and rlTitleCenter are used
        // directly. It undoes setTitleCenterView by hiding the centre container.
        titleView.setVisibility(View.VISIBLE);
        rlTitleCenter.setVisibility(View.GONE);
        if (titleView != null) {
            titleView.setText(str);
        }
    }

    /**
     * 在titlebar上设置标题，显示在中部
     */
    public void setIphoneTitle(int resid) {
        titleView.setVisibility(View.VISIBLE);
        rlTitleCenter.setVisibility(View.GONE);
        if (titleView != null) {
            titleView.setText(resid);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected int fetchTitleLayout() {
        return R.layout.title_layout;
    }

    protected void fullScreenContent() {
        // Replaces mainPanel's params with fresh MATCH_PARENT ones, which drops any layout rules
        // mainPanel had before.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mainPanel.setLayoutParams(lp);
    }

    protected void fullThisScreen(boolean isFull) {
        // Below API 23 this does nothing, whatever isFull is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UiUtils.setTransparentStatusBar(this);
            StatusBarUtils.setStatusBarTranslucent(this, isFull);
        }
    }

    public WhistleLoadingView getAnanLoadingView() {
        return actLoadingView;
    }

    public void setLoadingViewListener(WhistleLoadingView.ActionListener listener) {
        // actLoadingView is set in onCreate, so this and the other loading helpers need onCreate
        // to have run.
        actLoadingView.listener = listener;
    }

    public void setLoadingViewState(int type) {

        actLoadingView.setState(type);
    }

    public void dismissLoadingView() {
        actLoadingView.hide();
    }

    public int getTitleHeight() {
        // Reads 0 until the first layout pass has measured the title bar.
        return titleContainer.getHeight();
    }

    public void showToast(int resId) {
        // Resolves the resource to text, then uses the String overload.
        showToast(getString(resId));
    }

    public void showToast(String text) {
        ToastUtils.makeText(text, Toast.LENGTH_SHORT).show();
    }

    protected View getTitleBarDivider() {
        return contentView.findViewById(R.id.titie_divider);
    }

    public View getContentView() {
        return contentView;
    }

    protected View getToppestView() {
        return topView;
    }

    protected void hideTitleDivider() {
        getTitleBarDivider().setVisibility(View.GONE);
    }

    protected void setTitleBgColor(int color) {
        // Takes a colour value, while setTitleNameColor takes a colour resource id.
        titleContainer.setBackgroundColor(color);
    }
}
