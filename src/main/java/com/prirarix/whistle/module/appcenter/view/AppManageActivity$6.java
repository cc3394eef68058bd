package com.prirarix.whistle.module.appcenter.view;

import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;

/**
 * Listens for the save request; on success it tells other screens the list changed and closes this
 * one.
 */
final class AppManageActivity$6
  extends DefaultResponseListener
{
  final AppManageActivity activity;

  AppManageActivity$6(AppManageActivity paramAppManageActivity, WhistleLoadingView paramWhistleLoadingView)
  {
    super(paramWhistleLoadingView);
    this.activity = paramAppManageActivity;
  }
  
  @Override
  public final void onSuccess(HttpResponse2 paramHttpResponse2)
  {
    // The broadcast goes out before finish() so listeners can reload the edited order.
    BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_receive_service_manager_edit");
    this.activity.finish();
    super.onSuccess(paramHttpResponse2);
  }
  
  @Override
  public final void onFailure(HttpResponse2 paramHttpResponse2)
  {
    // On failure the screen stays open with the local edits, so the user can save again.
    DataObject dataObject = (DataObject)paramHttpResponse2.data;
    ToastUtils.show(dataObject.getMsg());
    super.onFailure(paramHttpResponse2);
  }
}
