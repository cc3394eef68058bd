package com.prirarix.whistle.common.utils;

import com.prirarix.whistle.R;

/**
 * The pictures of the check button of a selectable row: checked, unchecked, or partly checked
 * (an organisation some of whose members are chosen).
 */
public enum CheckBtnResID {
    /**
     * Each state maps to one drawable; the view takes it from getResId.
     */
    CHECKED(R.drawable.icon_select_checked),
    UNCHECKED(R.drawable.icon_select_unchecked),
    CHECKED_PART(R.drawable.icon_select_checked_part);

    private final int resId;

    CheckBtnResID(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
