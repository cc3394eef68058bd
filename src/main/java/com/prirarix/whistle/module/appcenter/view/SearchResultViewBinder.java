/*
 * Binds the non-text values of app search rows. Boolean values set selection or visibility, an
 * Integer shows or hides the subscription icon, and a Float sets the rating bar. Returning true
 * marks the view as done, and false leaves it to the adapter.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.view.View;
import android.widget.RatingBar;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.widget.MultiLayoutAdapter;

final class SearchResultViewBinder implements MultiLayoutAdapter.ViewBinder {
  final AppSearchFragment2 fragment;

  SearchResultViewBinder(AppSearchFragment2 fragment) {
    this.fragment = fragment;
  }

  @Override
  public final boolean setViewValue(View view, Object data, Object textRepresentation) {
    boolean result = true;
    // Each branch checks the view id and the value type, so a value of another type for the same
    // view falls through to false.
    if (view.getId() == R.id.app_add_icon && data instanceof Boolean) { // 收藏图标
      view.setSelected((Boolean) data);
    } else if (view.getId() == R.id.add_subscription && data instanceof Boolean) { // 订阅图标
      view.setSelected((Boolean) data);
    } else if (view.getId() == R.id.add_subscription && data instanceof Integer) { // 订阅图标是否显示
      // Value 2 hides the icon; any other integer shows it.
      view.setVisibility(((Integer) data) == 2 ? View.GONE : View.VISIBLE);
    } else if (view.getId() == R.id.app_new_tip_bg && data instanceof Boolean) { // 是否是新应用
      view.setVisibility((Boolean) data ? View.VISIBLE : View.GONE);
    } else if (view.getId() == R.id.sub_app_new_tip_bg && data instanceof Boolean) { // 是否是新订阅号
      view.setVisibility((Boolean) data ? View.VISIBLE : View.GONE);
    } else if (view.getId() == R.id.service_rating && data instanceof Float) {
      ((RatingBar) view).setRating((Float) data);
    } else {
      result = false;
    }
    return result;
  }
}
