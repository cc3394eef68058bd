/*
 * Shows short messages in one shared Toast, centred on screen with a custom layout. The instance
 * is built once from the application context when the class is first used. showMessage and
 * showStyledMessage both set the text and duration on it, then show it. Colour and size set by
 * showStyledMessage stay on the shared view for later showMessage calls.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;

/**
 * 独立居中消息显示
 *
 */
public final class CenterToast extends Toast {

	private static CenterToast instance;
	private Context context;
	private TextView textView = null;

	private CenterToast(Context context) {
		super(context);
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.center_toast, null);
		textView = (TextView) view.findViewById(R.id.text);
		setView(view);
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
	}
	static {
		// Runs on the first use of the class, so WhistleApplication.getInstance2() must already
		// return a usable context then.
		instance = new CenterToast(WhistleApplication.getInstance2());
	}
	/**
	 * The duration is reset to LENGTH_SHORT on every call.
	 */
	private static CenterToast prepareText(CharSequence s) {
		instance.setText(s);
		instance.setDuration(Toast.LENGTH_SHORT);
		return instance;
	}

	public final void show() {
		super.show();
	}

	@Override
	public final void setText(CharSequence s) {
		textView.setText(s);
	}

	public final void setText(int resId) {
		textView.setText(resId);
	}

	public static void showMessage(String text) {
		CenterToast.prepareText(text).show();
	}

	public static void showStyledMessage(String str, String size, String color) {
		// A null or empty colour becomes white. The size comes from LEVEL, in dip units.
		if (TextUtils.isEmpty(color))
			color = "#ffffff";
		instance.textView.setTextColor(Color.parseColor(color));
		instance.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LEVEL.getLevel(size).textSize);
		CenterToast.prepareText(str).show();
	}

	static enum LEVEL {
		S("S", 16), M("M", 24), L("L", 50);

		int textSize;
		String type;

		private LEVEL(String type, int textSize) {
			this.textSize = textSize;
			this.type = type;
		}

		/**
		 * Case-insensitive. An unknown or null type falls back to S (16).
		 */
		public static LEVEL getLevel(String type) {
			for (LEVEL level : LEVEL.values()) {
				if (level.type.equalsIgnoreCase(type)) {
					return level;
				}
			}
			return S;
		}
	}

}
