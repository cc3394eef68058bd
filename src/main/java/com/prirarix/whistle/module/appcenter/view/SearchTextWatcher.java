/*
 * Shows the search box's clear button only while the box holds text, checking after every edit;
 * the other two callbacks do nothing.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

final class SearchTextWatcher implements TextWatcher {
  final AppSearchFragment2 fragment;

  SearchTextWatcher(AppSearchFragment2 fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onTextChanged(CharSequence s, int start,
      int before, int count) {
  }
  @Override
  public final void beforeTextChanged(CharSequence s, int start,
      int count, int after) {
  }
  @Override
  public final void afterTextChanged(Editable s) {
    // Runs on every edit, including the setText("") calls from the clear button and
    // onHiddenChanged, so clearing the box also hides the button.
    fragment.clearButton.setVisibility(TextUtils.isEmpty(fragment.searchEdit.getText().toString()) ? View.GONE : View.VISIBLE);
  }
}
