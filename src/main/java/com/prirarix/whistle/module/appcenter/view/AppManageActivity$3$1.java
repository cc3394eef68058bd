package com.prirarix.whistle.module.appcenter.view;

import android.view.View;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.whistle.common.entity.AppBean;

/**
 * Click handler for one item's remove action, throttled to one click per 500 ms.
 */
final class AppManageActivity$3$1
  extends ContinuousClickListener
{
  final AppManageActivity$3 this$1;
  final AppBean item;

  AppManageActivity$3$1(AppManageActivity$3 param3, AppBean paramAppBean)
  {
    super(500);
    this.this$1 = param3;
    this.item = paramAppBean;
  }
  
  @Override
  public final void onContinuousClick(View paramView)
  {
    // The item is looked up again by id, since a repeated click may come after the same entry was
    // already removed.
    AppBean bean = AppManageActivity.findAppById(this.this$1.this$0.appList, this.item.getApp_id());
    if (bean != null)
    {
      this.this$1.this$0.appList.remove(bean);
      // A full refresh rather than notifyItemRemoved, because adapter positions are shifted by the
      // header.
      this.this$1.this$0.adapter.notifyDataSetChanged();
      this.this$1.this$0.deletedIds.add(bean.getApp_id());
    }
  }
}
