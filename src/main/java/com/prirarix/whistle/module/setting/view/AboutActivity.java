/*
 * Builds the about screen and routes each tap on it. The version row opens the update dialog from
 * the presenter's result. The agreement and version-notes rows open web pages built from the cloud
 * config, and the share row opens a full-screen popup over a blurred snapshot of the window. Quick
 * taps on the top icon are counted in the presenter's click fields and, once enough land, open the
 * school-switch page. As the AboutView, the activity also receives the presenter's update state
 * and the hint and page-opening calls from the tap logic.
 */
package com.prirarix.whistle.module.setting.view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirarix.baselib.view.BasePresenter2;
import com.prirarix.baselib.widget.StatusBarUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.UpdateInfo;
import com.prirarix.whistle.common.utils.AppLogger;
import com.prirarix.whistle.common.utils.StackBlur;
import com.prirarix.whistle.common.utils.UpdateUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.common.widget.SharePopupWindow;
import com.prirarix.whistle.module.setting.presenter.AboutPresenter;

public class AboutActivity extends SwipeBackActivity implements
		View.OnClickListener, AboutView {

	private TextView versionText;
	private TextView versionUpdateText;
	private TextView versionUpdateLabel;
	private View newVersionBadge;
	private View topIcon;
    private View iconCode;
	private View versionUpdatePanel;
	private View serviceAgreementItem;
	private View versionIntroItem;
	private View topPanel;
	private View backButton;
	private View shareToFriendsItem;
	private View supportByText;

	private String version;
	/**
	 * Made on the first hint and kept, so later hints change the text of this one toast instead of
	 * making new ones.
	 */
	private Toast toast;

	@Override
	public BasePresenter2 initPresenter() {
		// The presenter holds both the update result and the tap counter that onClick reads and
		// writes.
		return new AboutPresenter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View contentView = LayoutInflater.from(this)
				.inflate(R.layout.aboutme_layout, null);
		setContentView(contentView);
		StatusBarUtils.setStatusBarTranslucent(this, true);
		hideIphoneTitleBar();
		// With the status bar made translucent just above, this lets the content reach up behind
		// the status bar instead of being padded below it.
		getToppestView().setFitsSystemWindows(false);
		initview();
	}

	private void initview() {
		versionText = (TextView) $(R.id.version_tv);
		versionUpdateText = (TextView) $(R.id.version_update);
		versionUpdateLabel = (TextView) $(R.id.version_update_label);
		newVersionBadge = $(R.id.has_new_version);
		topIcon = $(R.id.top_icon);
        iconCode = $(R.id.icon_code);
        versionUpdatePanel = $(R.id.version_update_panel);
		serviceAgreementItem = $(R.id.service_agreement);
		versionIntroItem = $(R.id.version_intro);
		topPanel = $(R.id.top_panel);
        backButton = $(R.id.iv_back);
		supportByText = $(R.id.tv_support_by);

		shareToFriendsItem = $(R.id.share_to_friends);

		versionUpdateText.setText(R.string.version_update);

		((TextView) shareToFriendsItem.findViewById(R.id.setting_item_tv)).setText(R.string.inviting_friends);
		((TextView) serviceAgreementItem.findViewById(R.id.setting_item_tv))
				.setText(R.string.service_agreement);
		((TextView) versionIntroItem.findViewById(R.id.setting_item_tv))
				.setText(R.string.version_intro);

		// The label shows the version name with a V prefix, for example 2.3.1 becomes V2.3.1.
		version = WhistleUtils.getVersionName(AboutActivity.this);
		versionText.setText("V" + version);

		topIcon.setOnClickListener(this);
        iconCode.setOnClickListener(this);
        versionUpdatePanel.setOnClickListener(this);
		serviceAgreementItem.setOnClickListener(this);
		versionIntroItem.setOnClickListener(this);
        backButton.setOnClickListener(this);

		shareToFriendsItem.setOnClickListener(this);

		// Lollipop and later get one top background drawable, older releases the other.
		topPanel
				.setBackgroundResource(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.bg_about_whistle_top_panel_lollipop
						: R.drawable.bg_about_whistle_top_panel_kitkat);

		// The footer is hidden whenever the wording resource is empty.
		boolean supportByTextVisible = !TextUtils.isEmpty(getString(R.string.main_footer_support_wording));
		supportByText.setVisibility(supportByTextVisible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.top_icon:
        case R.id.icon_code: {
			// Quick taps (under a second apart) are counted; hints start at the fourth, the ninth opens the eggshell page
			AboutPresenter clickPresenter = (AboutPresenter) mPresenter;
			clickPresenter.currentClickTime = System.currentTimeMillis();
			// A slow tap resets the count to 0, so the first tap of a run counts as 0. Count 4 is
			// reached on the fifth quick tap and count 9 on the tenth; the initial lastClickTime
			// of 0 makes the very first tap slow.
			if (clickPresenter.currentClickTime - clickPresenter.lastClickTime < 1000L) {
				clickPresenter.clickCount++;
			} else {
				clickPresenter.clickCount = 0;
			}
			// Only exactly 9 opens the page. Further quick taps reach 10, 11 and so on and fall
			// into the hint branch, where showClickHint shows the success text again.
			if (clickPresenter.clickCount == 9) {
				((AboutView) clickPresenter.view).showClickHint(clickPresenter.clickCount);
				((AboutView) clickPresenter.view).openEggshell();
			} else if (clickPresenter.clickCount >= 4) {
				((AboutView) clickPresenter.view).showClickHint(clickPresenter.clickCount);
			}
			// Saved after the comparison so the next tap is measured against this one, not against
			// the first tap of the run.
			clickPresenter.lastClickTime = clickPresenter.currentClickTime;
			break;
		}
		case R.id.service_agreement:

			String protocolUrl = app.cloudConfig.getApp_cfg().getProtocol_url();
			// An empty or null URL falls back to the local agreement page. Otherwise the school,
			// or he when no domain is configured, is appended as a path part, followed by
			// ?platform=android&version= and the version code.
			if(TextUtils.isEmpty(protocolUrl)) {
				Intent intent = new Intent(AboutActivity.this,
						ServiceArgumentActivity.class);
				startActivity(intent);
			} else {
				// The slash is added only when missing, so the school part is neither glued to the
				// last path part nor preceded by a double slash.
				if (!protocolUrl.endsWith("/")) {
					protocolUrl += "/";
				}
                protocolUrl += app.hasConfigDomain() ? app.getSchool() : "he";
				protocolUrl += "?platform=android&version=";
				protocolUrl += WhistleUtils.getVersionCode(this);
				WhistleUtils.openUrl(this, protocolUrl);
			}

			break;
		case R.id.version_update_panel:
			AboutPresenter presenter = (AboutPresenter) mPresenter;
			// Taps do nothing until the update check has reported needUpdate. While UpdateUtils
			// reports a download in progress, only a toast is shown instead of the dialog.
			if(presenter.updateAvailable) {
				if (UpdateUtils.downloading) {
					((AboutView) presenter.view).showDownloading();
				} else {
					((AboutView) presenter.view).showUpdateDialog(presenter.updateInfo);
				}
			}
			break;
		case R.id.version_intro:

			String versionUrl = app.cloudConfig.getApp_cfg().getVersion_url();
			// Unlike the agreement row, there is no local fallback: a null URL is treated as
			// empty, so the built address starts with the slash and school.
			versionUrl = versionUrl == null ? "" : versionUrl;

			if (!versionUrl.endsWith("/")) {
				versionUrl += "/";
			}
            versionUrl += app.hasConfigDomain() ? app.getSchool() : "he";
			versionUrl += "?platform=android&version=";
			versionUrl += WhistleUtils.getVersionCode(this);
			WhistleUtils.openUrl(this, versionUrl);
			break;

        case R.id.iv_back:
            finish();
            break;
		case R.id.share_to_friends:
			// The popup is set up by hand: the status bar height comes from the visible frame's
			// top, and the size is the full display. The close button is placed below the tv_qq
			// view with 200-pixel margins.
			SharePopupWindow sharePopupWindow = new SharePopupWindow(AboutActivity.this);
			Rect frame = new Rect();
			sharePopupWindow.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			sharePopupWindow.statusBarHeight = frame.top;
			DisplayMetrics metrics = new DisplayMetrics();
			sharePopupWindow.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			sharePopupWindow.screenWidth = metrics.widthPixels;
			sharePopupWindow.screenHeight = metrics.heightPixels;
			sharePopupWindow.setWidth(sharePopupWindow.screenWidth);
			sharePopupWindow.setHeight(sharePopupWindow.screenHeight);
			sharePopupWindow.contentLayout = (RelativeLayout) LayoutInflater.from(sharePopupWindow.activity)
					.inflate(R.layout.center_music_more_window, null);
			sharePopupWindow.setContentView(sharePopupWindow.contentLayout);
			ImageView closeView = (ImageView) sharePopupWindow.contentLayout.findViewById(R.id.center_music_window_close);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.bottomMargin = 200;
			params.addRule(RelativeLayout.BELOW, R.id.tv_qq);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			params.topMargin = 200;
			closeView.setLayoutParams(params);
			closeView.setOnClickListener(sharePopupWindow);
			sharePopupWindow.contentLayout.findViewById(R.id.rl_dismiss).setOnClickListener(sharePopupWindow);
			sharePopupWindow.bindViews(sharePopupWindow.contentLayout);
			Resources resources = sharePopupWindow.activity.getResources();
			Bitmap background;
			// A blur the popup already holds is reused; otherwise one is made from the window's
			// drawing cache.
			if (sharePopupWindow.blurBitmap != null) {
				background = sharePopupWindow.blurBitmap;
			} else {
				// Blurred background: screenshot of the window scaled down to 1/8 and then blurred
				long startTime = System.currentTimeMillis();
				View decorView = sharePopupWindow.activity.getWindow().getDecorView();
				decorView.setDrawingCacheEnabled(true);
				decorView.buildDrawingCache(true);
				sharePopupWindow.screenCache = decorView.getDrawingCache();
				// Width and height are cut to an eighth, so a 1080 by 1920 cache gives a 135 by
				// 240 bitmap. The 0.125 canvas scale draws the whole cache into it with bitmap
				// filtering before StackBlur runs.
				sharePopupWindow.blurBitmap = Bitmap.createBitmap((int) (sharePopupWindow.screenCache.getWidth() / 8.0F),
						(int) (sharePopupWindow.screenCache.getHeight() / 8.0F), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(sharePopupWindow.blurBitmap);
				canvas.scale(0.125F, 0.125F);
				Paint paint = new Paint();
				paint.setFlags(Paint.FILTER_BITMAP_FLAG);
				canvas.drawBitmap(sharePopupWindow.screenCache, 0.0F, 0.0F, paint);
				sharePopupWindow.blurBitmap = StackBlur.blur(sharePopupWindow.blurBitmap);
				AppLogger.info(sharePopupWindow.tag, "blur time is:" + (System.currentTimeMillis() - startTime));
				background = sharePopupWindow.blurBitmap;
			}
			sharePopupWindow.setBackgroundDrawable(new BitmapDrawable(resources, background));
			// With a background drawable set, outside-touchable and focusable let a touch outside
			// or the back key dismiss the popup.
			sharePopupWindow.setOutsideTouchable(true);
			sharePopupWindow.setFocusable(true);
			sharePopupWindow.showAtLocation(mainPanel, Gravity.BOTTOM, 0, 0);
			break;
		default:
			break;
		}
	}

	@Override
	public void showUpdateState(boolean showUpdate) {
		// True hides the label and shows the new-version badge. False shows the up-to-date text
		// and disables the view that contains versionUpdateText.
		if (showUpdate) {
			versionUpdateLabel.setVisibility(View.GONE);
			newVersionBadge.setVisibility(View.VISIBLE);
		} else {
			versionUpdateLabel.setText(R.string.already_new_version);
			((ViewGroup) versionUpdateText.getParent()).setEnabled(false);
		}
	}

	@Override
	public void openEggshell() {
		Intent intent = new Intent(this, EggshellActivity.class);
		startActivity(intent);
	}

	@Override
	public void showDownloading() {
		ToastUtils.show("下载中，请稍后...");
	}

	@Override
	public void showUpdateDialog(UpdateInfo updateInfo) {
		UpdateUtils.showUpdateDialog(this, updateInfo, false);
	}

	@Override
	public void showClickHint(int clickCount) {
		if(toast == null) {
			toast = ToastUtils.makeText("", Toast.LENGTH_SHORT);
            toast.setDuration(Toast.LENGTH_SHORT);
		}

		// At 9 or more the success text shows; below that the remaining count is 9 minus
		// clickCount, so a count of 4 asks for 5 more.
		if(clickCount >= 9) {
			toast.setText(R.string.open_choose_school_succeed);
            toast.show();

		} else {
			toast.setText(getString(R.string.need_more_click, 9-clickCount));
            toast.show();
		}

	}

}
