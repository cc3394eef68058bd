/*
 * Handles the collect button of one search result row. The inherited AppCollectClickListener does
 * the collection work, and the overrides mirror its outcome into AppSearchFragment2 and show a
 * toast. The map given is the same object held in the fragment's resultData, so writing to it
 * changes what the list shows.
 */
package com.prirarix.whistle.module.appcenter.view;

import android.content.Context;
import android.view.View;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.listener.AppCollectClickListener;
import com.prirarix.whistle.common.manager.NativeAppManager;
import com.prirarix.whistle.common.utils.DisplayUtils;

import java.util.Map;

final class SearchCollectionCallback extends AppCollectClickListener {
  /**
   * item supplies the app id for the disabled-app prompt; the fragment passes the same bean as
   * data and item.
   */
  final AppSearchFragment2 fragment; final Map map; final AppBean item;

  SearchCollectionCallback(AppSearchFragment2 fragment, AppBean data, Context context, NativeAppManager appManager, Map map, AppBean item) {
    super(data, context, appManager);
    this.fragment = fragment; this.map = map; this.item = item;
  }

  @Override
  public final void updateCollectionState() {
    super.updateCollectionState();
    // appBean is inherited and is read after super.updateCollectionState, so both the stored flag
    // and the toast text follow its new state.
    boolean isCollection = appBean.isCollection();
    map.put(fragment.fromKeys[4], isCollection);
    fragment.adapter.notifyDataSetChanged();
    int message = appBean.isCollection() ? R.string.add_succeed : R.string.cancel_succeed;
    ToastUtils.makeText(fragment.context, message, 0).show();
  }

  @Override
  public final void onCollectFailed(DataObject<Object> result) {
    super.onCollectFailed(result);
    // Status 60082 opens the confirmAppDisable prompt for this app, whose listener reruns the
    // fragment's last search; any other failure shows the server's message.
    if (result.getStatus() == 60082) {
      DisplayUtils.confirmAppDisable(fragment.context, item.getApp_id(), new ContinuousClickListener() {
        @Override
        public final void onContinuousClick(View v) {
          fragment.research();
        }
      });
    } else {
      ToastUtils.makeText(result.getMsg(), 0).show();
    }
  }
}
