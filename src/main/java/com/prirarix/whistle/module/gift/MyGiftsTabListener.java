/*
 * Moves MyGiftsActivity's pager straight to the tab the user selected, with smooth scrolling off,
 * by writing through the activity's package-visible viewPager field.
 */
package com.prirarix.whistle.module.gift;

import com.prirarix.whistle.common.widget.SingleSelectLayout;

final class MyGiftsTabListener implements SingleSelectLayout.OnSelectChangeListener {
    final MyGiftsActivity activity;

    MyGiftsTabListener(MyGiftsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSelectChanged(int checkedPosition, int position) {
        activity.viewPager.setCurrentItem(checkedPosition, false);
    }
}
