/*
 * Wraps a PortedSwitch and an ImageView from an inflated layout and fades the image in as the
 * switch moves toward on. Drag and animation positions set the image alpha in proportion through
 * the switch's position listener. A checked change is first forwarded to checkedChangeListener and
 * then snaps the alpha fully off or fully on. A click animates the switch to the opposite state.
 */
package com.prirarix.baselib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prirarix.baselib.R;
import com.prirarix.baselib.util.FileLogger;

@SuppressLint("ViewConstructor")
public class SettingSwitch extends RelativeLayout {

    public PortedSwitch switchButton;
    private ImageView onImage;
    public CompoundButton.OnCheckedChangeListener checkedChangeListener;
    /**
     * The image alpha range; a position fraction is mapped linearly onto it.
     */
    private int maxAlpha = 255;
    private int minAlpha = 0;

    public SettingSwitch(Context context) {
        this(context, null);
    }

    public SettingSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final View view = LayoutInflater.from(context).inflate(R.layout.setting_switch_layout, null);
        onImage = (ImageView) view.findViewById(R.id.on_iv);
        onImage.setAlpha(0);
        switchButton = (PortedSwitch) view.findViewById(R.id.switch_btn);
        addView(view);
        //解析属性
        context.obtainStyledAttributes(attrs, R.styleable.tabSwitch, defStyleAttr, 0);

        switchButton.listener = new PortedSwitch.PositionListener() {
            @Override
            public void onPositionChanged(double position) {
                // A fraction of 0.5 gives (255 - 0) * 0.5 = 127 after truncation.
                final int alpha = (int) ((maxAlpha - minAlpha) * position);
                onImage.setAlpha(alpha + minAlpha);
            }
        };
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FileLogger.debug("AnanSettingSwitch", "onCheckedChanged   isChecked:" + isChecked);
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(buttonView, isChecked);
                }
                double position = 0;
                if (isChecked) {
                    position = 1;
                }
                final int alpha = (int) ((maxAlpha - minAlpha) * position);
                onImage.setAlpha(alpha + minAlpha);
            }
        });
        // PortedSwitch.toggle does nothing, so this listener is what flips the state on a tap,
        // with animation.
        switchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FileLogger.debug("AnanSettingSwitch", "onclicked ");
                switchButton.setCheckedWithAnimation(!switchButton.isChecked());
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While this view is disabled, every touch is consumed here and never reaches the switch.
        if (!this.isEnabled()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Sets the state without animation; the checked listener still runs if the state changes.
     */
    public final void setSwitchChecked(boolean checked){
        switchButton.setChecked(checked);
    }
}
