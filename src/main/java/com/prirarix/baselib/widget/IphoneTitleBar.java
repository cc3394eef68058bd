/*
 * Title bar that inflates R.layout.iphone_title into itself and offers a text title plus left,
 * right and center slots. The constructor looks up the inner views once. The left and right
 * setters add caller views to titleContainer with RelativeLayout rules that pin them to an edge,
 * while setCenterView replaces the center content with one view and hides the text title. Static
 * factory methods build the views commonly placed in those slots: text buttons, a back button that
 * finishes its Activity, image buttons and icon-font buttons, whose overloads all end in the one
 * taking a size and a color resource.
 */
package com.prirarix.baselib.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.prirarix.baselib.R;
import com.prirarix.baselib.util.UiUtils;

public class IphoneTitleBar extends RelativeLayout {

    /**
     * Kept for the dp conversion in setRightView.
     */
    private Context context;

    protected RelativeLayout centerContainer;

    /**
     * Left and right views are added to this container, not to the bar itself.
     */
    public ViewGroup titleContainer;

    protected TextView titleView;

     /**
      * Looked up and hidden in the constructor; no method in this class makes it visible again.
      */
     protected ImageView rightRedDot;

    protected View leftView;

     protected View rightView;

    public IphoneTitleBar(Context context, AttributeSet attrs) {
        // Chains to the three-argument constructor with defStyle 0; the one-argument form passes
        // null attrs.
        this(context, attrs, 0);
    }

    public IphoneTitleBar(Context context) {
        this(context, null);
    }

    public IphoneTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Inflating with this as parent but without attaching lets the XML root get layout params
        // for this RelativeLayout, and addView then attaches it.
        View contentView = inflater.inflate(R.layout.iphone_title, this, false);
        addView(contentView);

        // findViewById searches the subtree added just above, so these lookups must come after
        // addView.
        rightRedDot = (ImageView) findViewById(R.id.iv_right_reddot);
        rightRedDot.setVisibility(View.GONE);
        titleContainer = (ViewGroup) findViewById(R.id.rlCommenTitle);
        // 内边距直接设置为0
        titleContainer.setPadding(0, 0, 0, 0);

        titleView = (TextView) findViewById(R.id.ivTitleName);

        centerContainer = (RelativeLayout) findViewById(R.id.title_center_view);
    }

    public final void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * 设置标题栏左边的View
     * 
     * @param view
     *            要加入标题栏的View
     */
    public final void setLeftView(View view) {
        // A null view is ignored. Each call adds another child without removing the previous one,
        // so leftView only refers to the last view added.
        if (view != null) {
            leftView=view;
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
            titleContainer.addView(leftView, layoutParam);
        }
    }

    public final void setRightView(View view) {
        if (view != null) {
            rightView = view;
            // An ImageView gets a 16 dp left padding and keeps its other paddings.
            if(rightView instanceof ImageView){
                rightView.setPadding(UiUtils.dpToPx(16.0F,context),rightView.getPaddingTop(),
                        rightView.getPaddingRight(),rightView.getPaddingBottom());
            }
            // Reuses the caller's params when present; these must be RelativeLayout.LayoutParams
            // or the cast throws. The edge rules are then added to that same params object.
            RelativeLayout.LayoutParams rightLayoutParam = (RelativeLayout.LayoutParams) view.getLayoutParams();
            if (rightLayoutParam == null) {
                rightLayoutParam = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            rightLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
            titleContainer.addView(rightView, rightLayoutParam);
        }
    }

    public final void setCenterView(View view) {
        // Only one center view exists at a time because the container is cleared first; the text
        // title stays hidden, since no method here shows it again.
        titleView.setVisibility(View.GONE);
        centerContainer.setVisibility(View.VISIBLE);
        centerContainer.removeAllViews();
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        centerContainer.addView(view, layoutParam);
    }

    /**
     * 创建水平排列、垂直居中的LinearLayout
     * 
     * @return 水平方向的LinearLayout
     */
    public static LinearLayout createHorizontalLayout(Context context) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        return container;
    }

    /**
     * 创建标题栏的带文字按钮
     * 
     * @param resId
     *            文字Resource ID
     * @param listener
     *            按钮点击监听器
     * @return 一个带文字的按钮
     */
    public static View createTextButton(Context context, int resId, OnClickListener listener) {
        String text = context.getString(resId);
        TextView button = new TextView(context);
        if (text != null) {
            button.setText(text);
        }

        button.setTextColor(context.getResources().getColorStateList(
                R.color.title_bar_right_text_color_sel));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setGravity(Gravity.CENTER);
        // The same 16 dp padding is applied on all four sides.
        int padding = UiUtils.dpToPx(context, 16);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(listener);

        return button;
    }

    /**
     * 创建标题栏上的带文字的返回按钮
     * 
     * @param activity
     *            Activity上下文
     * @return 标题栏的返回按钮
     */
    public static View createBackButton(final Activity activity) {
        // The click listener calls finish on the Activity passed in, closing it.
        TextView button = new TextView(activity);
        button.setText(R.string.back_to);
        button.setTextColor(activity.getResources().getColorStateList(
                R.color.title_bar_left_text_color_sel));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setGravity(Gravity.CENTER);

        button.setPadding(UiUtils.dpToPx(activity, 16), 0, UiUtils.dpToPx(activity, 16), 0);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        button.setPadding(UiUtils.dpToPx(activity, 16), 0, UiUtils.dpToPx(activity, 16), 0);
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        button.setLayoutParams(layoutParam);

        IconicsDrawable drawable = new IconicsDrawable(activity);
        drawable.icon(WhistleIconFont.Icon.ico_front_back).sizeDp(16)
                .color(activity.getResources().getColorStateList(R.color.title_bar_left_text_color_sel));
        // setCompoundDrawables draws with the bounds the drawable already has, so without these
        // bounds the icon would not show.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        button.setCompoundDrawables(drawable, null, null, null);

        return button;
    }

    /**
     * 创建标题栏上的图像按钮
     * 
     * @param context
     *            上下文对象
     * @param imgResId
     *            图像Resource ID
     * @return 标题栏的图像按钮
     */
    public static ImageView createImageButton(Context context, int imgResId) {
        ImageView imageButton = new ImageView(context);
        imageButton.setImageResource(imgResId);
        imageButton.setScaleType(ImageView.ScaleType.CENTER);
        return imageButton;
    }

    /**
     * 创建标题栏图标按钮
     * 
     * @param context
     *            Android context
     * @param iconRrc
     *            图标类型
     */
    public static IconicsImageView createIconButton(Context context, WhistleIconFont.Icon iconRrc) {
        // Uses a default icon size of 20 dp.
        return createIconButton(context, iconRrc, 20);
    }

    /**
     * 创建标题栏图标按钮
     * 
     * @param icon
     *            图标
     * @param size
     *            图标的大小
     */
    public static IconicsImageView createIconButton(Context context, WhistleIconFont.Icon icon, int size) {
        // Uses R.color.select_btn_default as the default color.
        return createIconButton(context, icon, size, R.color.select_btn_default);
    }

    /**
     * 创建标题栏图标按钮
     * 
     * @param icon
     *            图标
     * @param size
     *            图标的大小
     * @param colorResId
     *            图标颜色的Resource ID
     */
    public static IconicsImageView createIconButton(Context context, WhistleIconFont.Icon icon, int size,
            int colorResId) {

        IconicsImageView button = new IconicsImageView(context);

        IconicsDrawable drawable = new IconicsDrawable(context, icon);
        // The color state list comes from the resource, and the size is given in dp.
        drawable.color(context.getResources().getColorStateList(colorResId)).icon(icon)
                .sizeDp(size);
        button.setImageDrawable(drawable);

        return button;
    }
}
