/*
 * An avatar view: a head image with a name text on top and a small badge icon. Each setter either
 * loads a photo URI into the image and clears the text, or loads a drawable background and writes
 * up to two characters of a name on it. Both paths go through ImageLoaderUtils. The text size is
 * kept at one third of the view's width on every layout. When the XML gives an exact width or
 * height, the constructor sizes the inner image to that value minus padding.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMGroup;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.entity.BaseOrgBean;
import com.prirarix.whistle.common.entity.CustomOrgListBean;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;

import java.util.regex.Pattern;

/**
 * 头像
 */
public class CustomHeadView extends RelativeLayout {

	private static final String TAG = CustomHeadView.class.getSimpleName();
	
	/**
	 * Positions within the attrs array, which are also the indexes into the TypedArray built from
	 * it.
	 */
	private final int widthIndex = 0;
	private final int heightIndex = 1;

	public ImageView headImage;
	public TextView nameText;
	public ImageView verifiedIcon;
	/**
	 * Per-instance options used only when setUser loads a real photo; the placeholder paths always
	 * use the shared ImageLoaderUtils.headOptions.
	 */
	public DisplayImageOptions headOptions = ImageLoaderUtils.headOptions;

	ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	public CustomHeadView(Context context) {
		this(context, null);
	}

	public CustomHeadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// When run, it sets the text to a third of the width once and then unregisters itself.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int width = getWidth();
				nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 3);
				getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
			}
		};
		// The layout is inflated with no parent, so addView gives its root this RelativeLayout's
		// default layout params.
		View v = LayoutInflater.from(context).inflate(R.layout.custom_head_view_layout, null);
		headImage = (ImageView) v.findViewById(R.id.ch_head);
		nameText = (TextView) v.findViewById(R.id.ch_show_name);
		verifiedIcon = (ImageView) v.findViewById(R.id.ch_iv_v);
		addView(v);

		if (attrs != null) {
			// Instance field initializers run right after super(), so this.attrs is already filled
			// here even though it is declared further down.
			TypedArray a = context.obtainStyledAttributes(attrs, this.attrs);
			// -1 is both the default and MATCH_PARENT, and WRAP_CONTENT is skipped too, so only
			// exact sizes reach the image; e.g. 48px wide with 4px padding on each side gives a
			// 40px image.
			float widthAttr = a.getLayoutDimension(widthIndex, -1);
			float heightAttr = a.getLayoutDimension(heightIndex, -1);
			a.recycle();
			// 按布局宽高减去内边距设置头像大小
			if (widthAttr != -1 && widthAttr != ViewGroup.LayoutParams.WRAP_CONTENT) {
				headImage.getLayoutParams().width = (int) (widthAttr - getPaddingLeft() - getPaddingRight());
			}
			if (heightAttr != -1 && heightAttr != ViewGroup.LayoutParams.WRAP_CONTENT) {
				headImage.getLayoutParams().height = (int) (heightAttr - getPaddingTop() - getPaddingBottom());
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Integer division in pixels: a view 90px wide gets 30px text, and the size follows every
		// relayout.
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (right - left) / 3);
	}

	private static final Pattern SIZE_PATTERN = Pattern.compile("^\\s*(\\d+(\\.\\d+)*)\\s*([a-zA-Z]+)\\s*$");

	private int[] attrs = {android.R.attr.layout_width, android.R.attr.layout_height};
	/**
	 * A null org shows an empty name on the org background.
	 */
	public void setOrg(BaseOrgBean data) {
		verifiedIcon.setVisibility(View.GONE);
		setName(data == null ? "" : data.getName());
	}

    public final void setUser(UserBean data) {
		// Identity check: passing the shared default user leaves the view as it was.
		if (data != UserBean.getDefaultUser()) {
			verifiedIcon.setVisibility(View.GONE);

			// The badge is hidden first so a reused view does not keep it; it comes back only when
			// the course name contains "班主任".
			if (!TextUtils.isEmpty(data.getCourse_name()) && data.getCourse_name().contains("班主任")){
				verifiedIcon.setVisibility(View.VISIBLE);
				verifiedIcon.setImageResource(R.drawable.icon_class_teacher);
			}
			String dataName = "";
			// For parents, everything from the last space on is dropped: "abc def" becomes "abc",
			// and a name with no space is kept whole.
			if(data.isParent() && !TextUtils.isEmpty(data.getName())){
				int index = data.getName().lastIndexOf(" ");
				if(index == -1){
					dataName = data.getName();
				}else {
					dataName = data.getName().substring(0,index);
				}
			}else {
				dataName = data.getName() == null ? "" : data.getName();
			}
			String dataHead = data.getHead();
			String dataName0 = dataName.trim();
			// With no head value, or the literal "null" in any case, a generated background is
			// shown with the last two characters of the trimmed name: "abcd" shows "cd".
			if (TextUtils.isEmpty(dataHead) || dataHead.toUpperCase().equals("NULL")) {
				nameText.setTextColor(getResources().getColor(R.color.WhiteColor));
				ImageLoaderUtils.displayImage(headImage, ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(WhistleUtils.getHeadBgRes(data))), ImageLoaderUtils.headOptions);
				// Names shorter than two characters are shown whole.
				if (dataName0.length() >= 2) {
					dataName0 = dataName0.substring(dataName0.length() - 2);
				}
				nameText.setText(dataName0);
			} else {
				//加载头像图片，本地路径补上文件协议
				if (TextUtils.isEmpty(dataHead) || dataHead.contains("://")) {
					dataHead = dataHead;
				} else {
					// Values without "://" are taken as local paths and given the file scheme;
					// values that are already URIs pass through unchanged.
					dataHead = ImageDownloader.Scheme.FILE.wrap(dataHead);
				}
				ImageLoaderUtils.displayImage(headImage, dataHead, headOptions);
				// The text is cleared so the initials do not cover the photo.
				nameText.setText("");
			}
		}
	}

	public void setNameAndAvatar(String name, int resId) {
		name = name == null ? "" : name;
		nameText.setTextColor(getResources().getColor(R.color.WhiteColor));
		ImageLoaderUtils.displayImage(headImage, ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(resId)), ImageLoaderUtils.headOptions);
		// This keeps the first two characters, unlike setUser which keeps the last two: "abcd"
		// shows "ab".
		if (name.length() >= 2) {
			name = name.substring(0, 2);
		}
		nameText.setText(name);
	}

	/**
	 * 设置默认头像
	 */
	public void setDefaultAvatar(int resId) {
		verifiedIcon.setVisibility(View.GONE);
		nameText.setText("");
		ImageLoaderUtils.displayImage(headImage, ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(resId)), ImageLoaderUtils.headOptions);
	}

	/**
	 * 设置名字
	 */
	public void setName(String name) {
		setNameAndAvatar(name, WhistleUtils.getOrgHeadBgRes());
	}

	/**
	 * 设置讨论组
	 */
	public void setGroup(EMGroup data) {
		// The badge is shown with whatever image it currently holds; this method does not set one.
		verifiedIcon.setVisibility(View.VISIBLE);
		setNameAndAvatar(data == null ? "" : data.getGroupName(), WhistleUtils.getDefaultHeadBgRes());
	}
	
	/**
	 * 设置班级信息
	 */
	public final void setGroupInfo(CustomOrgListBean.GroupInfo data) {
		verifiedIcon.setVisibility(View.GONE);
		// A null group falls back to "神秘人", shown as its first two characters.
		setNameAndAvatar(data == null ? "神秘人" : data.getGroup_name(), WhistleUtils.getOrgHeadBgRes());
	}
	
	/**
	 * 设置应用
	 */
	public final void setApp(AppBean data) {
		verifiedIcon.setVisibility(View.GONE);
		nameText.setText("");
		// A null app passes a null URI to the loader, with the app-icon options instead of the
		// head options.
		ImageLoaderUtils.displayImage(headImage, data == null ? null : data.getIcon(), ImageLoaderUtils.appIconOptions);
	}

    /**
     * 生成缓存的key
     */
    public final String generateCacheKey(AppBean appBean) {
        // The target size is worked out for headImage, with the screen size as the upper bound.
        // The loader's memory key for the icon URL at that size is then suffixed with "_" and TAG,
        // so it differs from the loader's own key.
        int[] size = UiUtils.getScreenPixelSize(getContext());
        ImageSize mImageSize = new ImageSize(size[0], size[1]);
        ImageSize imageSize = ImageSizeUtils.defineTargetSizeForView(new ImageViewAware(headImage), mImageSize);
        String memoryCacheKey = MemoryCacheUtils.generateKey(appBean.getIcon(), imageSize);
        return memoryCacheKey + "_" + TAG;
    }
}
