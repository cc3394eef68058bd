/*
 * Custom binding for search result rows: Boolean values set the selected state of the collect icon
 * or the subscribe button, or show and hide the new-app tip. An Integer on the subscribe button
 * hides it when it equals 2 and shows it otherwise.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.view.View;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

final class SearchItemBinder implements MultiLayoutAdapter.ViewBinder {
	final AppSearchFragment searchFragment;

	SearchItemBinder(AppSearchFragment fragment) {
		this.searchFragment = fragment;
	}

	@Override
	public final boolean setViewValue(View view, Object value, Object data) {
		boolean enable = false;
		// Returns true only for these four pairs of view id and value type; anything else, such as
		// a click listener value, returns false.
		if (view.getId() == R.id.app_add_icon && value instanceof Boolean) {
			view.setSelected(((Boolean) value).booleanValue());
			enable = true;
		} else if (view.getId() == R.id.add_subscription && value instanceof Boolean) {
			view.setSelected(((Boolean) value).booleanValue());
			enable = true;
		} else if (view.getId() == R.id.add_subscription && value instanceof Integer) {
			view.setVisibility(((Integer) value).intValue() == 2 ? View.GONE : View.VISIBLE);
			enable = true;
		} else if (view.getId() == R.id.app_new_tip_bg && value instanceof Boolean) {
			view.setVisibility(((Boolean) value).booleanValue() ? View.VISIBLE : View.GONE);
			enable = true;
		}
		return enable;
	}
}
