/*
 * Phone numbers are paired with icons by index, and a click opens the call popup with both lists.
 */
package com.prirarix.whistle.common.listener;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.utils.DialHelper;
import com.prirarix.whistle.common.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers the given phone numbers in the call popup; a user gives his mobile and landline numbers.
 */
public class CallClickListener implements View.OnClickListener {
    private final List<String> numbers;
    private final List<Integer> icons;
    private final Activity activity;

    public CallClickListener(List<String> numbers, List<Integer> icons, Activity activity) {
        this.numbers = numbers;
        this.icons = icons;
        this.activity = activity;
    }

    /**
     * Empty or missing numbers are skipped, so the lists end up with zero, one or two entries. A
     * mobile number gets its icon from PhoneUtils and a landline gets a fixed icon. This
     * constructor keeps the two lists the same length.
     */
    public CallClickListener(UserBean user, Activity activity) {
        this(new ArrayList<String>(), new ArrayList<Integer>(), activity);
        if (!TextUtils.isEmpty(user.getCelphone())) {
            numbers.add(user.getCelphone());
            icons.add(PhoneUtils.getPhoneIconRes(user.getCelphone()));
        }
        if (!TextUtils.isEmpty(user.getLandline())) {
            numbers.add(user.getLandline());
            icons.add(R.drawable.icon_landline);
        }
    }

    @Override
    public void onClick(View v) {
        DialHelper.showCallPopup(activity, numbers, icons);
    }
}
