/*
 * Setting row that wraps a PortedSwitch from an inflated layout and fades an "on" image in step
 * with the switch. Position updates from 0 to 1 map linearly to alpha between minAlpha and
 * maxAlpha. A checked change snaps the alpha to the full or empty end and forwards the change to
 * checkedChangeListener. A click toggles the switch with animation, and while the row is disabled
 * all touches are swallowed.
 */
package com.prirarix.whistle.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.utils.AppLogger;

public class AnanSettingSwitch extends RelativeLayout {

	private PortedSwitch switchButton;
	private ImageView onImage;

	private int maxAlpha =255;
	private int minAlpha =0;

	public AnanSettingSwitch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnanSettingSwitch(Context context) {
		this(context, null);
	}

	public AnanSettingSwitch(Context context, final AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final View view = LayoutInflater.from(context).inflate(
				R.layout.anan_setting_switch_layout, null);
		onImage = (ImageView) view.findViewById(R.id.on_iv);
		// Starts fully transparent; only the position and checked callbacks make the image
		// visible.
		onImage.setAlpha(0);
		switchButton = (PortedSwitch) view.findViewById(R.id.switch_btn);
		addView(view);
		context.obtainStyledAttributes(attrs,
				R.styleable.AnanTabSwitch, defStyle, 0);
		
		switchButton.positionListener= new PortedSwitch.OnPositionChangeListener() {
			
			@Override
			public void onPositionChanged(double position) {
				// For example, position 0.5 gives (255 - 0) * 0.5 = 127.5, truncated to an alpha
				// of 127.
				int p = (int) ((maxAlpha - minAlpha) * position);
				onImage.setAlpha(p + minAlpha);
			}
		};
		switchButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AppLogger.debug("AnanSettingSwitch", "onCheckedChanged   isChecked:"+isChecked);
						// The external listener is public and may be null; it runs before the
						// image alpha is snapped.
						if(checkedChangeListener!=null){
						    checkedChangeListener.onCheckedChanged(buttonView, isChecked);
						}
						double p = isChecked ? 1 : 0;
						int tmp =  (int) ((maxAlpha - minAlpha) * p);
						onImage.setAlpha(tmp+ minAlpha);
					}
				});
		
		switchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppLogger.debug("AnanSettingSwitch","onclicked ");
				switchButton.setCheckedAnimated(!switchButton.isChecked());
			}
		});
		
	}
	
	 @Override
	    public boolean dispatchTouchEvent(MotionEvent ev) {
	        // Returning true without dispatching means a disabled row consumes every touch, so the
	        // switch cannot be toggled.
	        if(!isEnabled()){
	            return true;
	        }
	        return super.dispatchTouchEvent(ev);
	    }

	public CompoundButton.OnCheckedChangeListener checkedChangeListener;

	public final void setChecked(boolean isChecked){
		switchButton.setChecked(isChecked);
	}
		
}
