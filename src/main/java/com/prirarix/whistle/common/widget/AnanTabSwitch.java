/*
 * A compound switch made of a PortedSwitch between two icons, with the icons' alpha cross-faded as
 * the switch moves. Drawables, the two alpha values and the dragable flag come from the
 * AnanTabSwitch styleable attributes. Drag position changes and checked changes both use the same
 * alpha formula. Checked changes are forwarded to the caller's listener before the alphas are set.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.utils.AppLogger;

public class AnanTabSwitch extends RelativeLayout {

	private ImageView			leftIcon, rightIcon;
	private PortedSwitch		switchButton;
	private CompoundButton.OnCheckedChangeListener	checkedChangeListener;

	private Drawable			leftSrc, rightSrc;
	private int					enableAlpha, disableAlpha;

	public AnanTabSwitch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnanTabSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Inflated with no parent, so layout_ attributes on the inflated root are not applied, and
		// addView gives the root default layout params.
		View rootView = LayoutInflater.from(context).inflate(R.layout.anan_tab_switch_layout, null);
		leftIcon = (ImageView) rootView.findViewById(R.id.left_iv);
		rightIcon = (ImageView) rootView.findViewById(R.id.right_iv);
		switchButton = (PortedSwitch) rootView.findViewById(R.id.switch_btn);
		addView(rootView);

		// 解析属性
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AnanTabSwitch, defStyle, 0);
		leftSrc = array.getDrawable(R.styleable.AnanTabSwitch_leftSrc);
		rightSrc = array.getDrawable(R.styleable.AnanTabSwitch_rightSrc);
		// Both alphas default to 255. When the two values are equal the difference is zero, so no
		// fade happens.
		enableAlpha = array.getInt(R.styleable.AnanTabSwitch_enableAlpha, 255);
		disableAlpha = array.getInt(R.styleable.AnanTabSwitch_disableAlpha, 255);
		boolean dragable = array.getBoolean(R.styleable.AnanTabSwitch_dragable, true);
		AppLogger.debug("Switch", "setDragable   : " + dragable);
		switchButton.dragable = dragable;

		leftIcon.setImageDrawable(leftSrc);
		rightIcon.setImageDrawable(rightSrc);
		leftIcon.setAlpha(enableAlpha);
		rightIcon.setAlpha(disableAlpha);
		switchButton.onPositionChangeListener = new PortedSwitch.OnPositionChangeListener() {
			@Override
			public void onPositionChanged(double positionRate) {
				// Example: enable 255, disable 100, rate 0.5 gives (int)(155*0.5)=77, so left is
				// 178 and right is 177. At rate 1 the two values swap: left 100, right 255.
				int result = (int) ((enableAlpha - disableAlpha) * positionRate);
				leftIcon.setAlpha(enableAlpha - result);
				rightIcon.setAlpha(disableAlpha + result);
			}
		};
		
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppLogger.debug("AnanSwitch", "onCheckedChanged   isChecked:" + isChecked);
				if (checkedChangeListener != null) {
					checkedChangeListener.onCheckedChanged(buttonView, isChecked);
				}
				// Checked snaps the alphas to rate 1 and unchecked to rate 0, which matches the
				// ends of a drag.
				double percent = isChecked ? 1.0 : 0.0;
				int result = (int) ((enableAlpha - disableAlpha) * percent);
				leftIcon.setAlpha(enableAlpha - result);
				rightIcon.setAlpha(disableAlpha + result);
			}
		});

	}

	/**
	 * Replaces any earlier listener. Null stops forwarding, while the internal alpha listener
	 * stays in place.
	 */
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		checkedChangeListener = listener;
	}
}
