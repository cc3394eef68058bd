package com.prirarix.whistle.common.listener;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.prirarix.baselib.listener.ContinuousClickListener;
import com.prirarix.baselib.util.BroadcastUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.entity.AppBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpDispatcher;
import com.prirarix.whistle.common.http.HttpRequest;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.ObjectTypeToken12;
import com.prirarix.whistle.common.manager.NativeAppManager;
import com.prirarix.whistle.common.utils.DisplayUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.appcenter.view.AppSearchFragment;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public final class AppEditClickListener extends ContinuousClickListener {
    private ImageView icon;

    private boolean fromRecommend = false;
    private AppBean appBean;
    Context context;
    private NativeAppManager appManager;

    AppSearchFragment callback;
    private Map<String, Object> extras;

    private String[] keys;
    private Dialog loadingDialog;

    public AppEditClickListener(Context context, AppBean appBean, NativeAppManager appManager, AppSearchFragment fragment,Map<String, Object> extras,
                                String[] keys) {
        this.context = context;
        this.appBean = appBean;
        this.appManager = appManager;
        this.callback = fragment;
        this.extras = extras;
        this.keys = keys;
    }

    private void handleAppConflict() {
        if (fromRecommend) {
            DisplayUtils.confirmAppDisable(context, appBean.getApp_id(), null);
        } else if (callback != null) {
            DisplayUtils.confirmAppDisable(context, appBean.getApp_id(), null);
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onContinuousClick(View v) {
        if (WhistleUtils.checkNetworkWithToast(context)) {
            loadingDialog = WhistleUtils.showLoadingDialog(context, "", false);
            if (!fromRecommend) {
            	icon = (ImageView) v;
            }


            if (appBean.isRecommend()) {//该应用已经推荐了的,则取消推荐/再推荐
                if(appBean.getIsCanelRecomend()){//取消的推荐再推荐
                    String sessionId = WhistleApplication.getInstance2().getSessionId();
                    String appId = appBean.getApp_id();
                    HttpCallback resultCallback = new HttpCallback() {
                        @Override
                        public void onResponse(HttpResponse2 r) {
                            AppEditClickListener.this.reset();
                            DataObject result = (DataObject) r.data;
                            if (!result.isOk()) {
                            	if (result.getStatus() == 60082) {
                                	handleAppConflict();
                                } else {
                                	ToastUtils.makeText(String.format(context.getString(R.string.operation_failed_with_reason), result.getMsg()), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                appBean.setIsRecommend(true);
                                appBean.setIsCanelRecomend(false);
                                icon.setSelected(true);
                                if (extras != null && keys != null) {
                                	extras.put(keys[4], true);
                                }
                                ToastUtils.makeText(context, R.string.app_add_succeed, Toast.LENGTH_SHORT).show();
                            }
                            dismissLoadingDialog();
                        }
                    };
                    NativeAppManager.AppStatusCallback wrappedCallback = new NativeAppManager.AppStatusCallback(appManager, resultCallback, appId, true);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("aid", sessionId);
                    params.put("app_id", appId);
                    Type type = new ObjectTypeToken12().getType();
                    HttpDispatcher.dispatch(new HttpResponse2(400015, "m=app&a=reCancelRecommendApp", params, wrappedCallback,
                            type, HttpRequest.HttpMethod.GET));

                }else{//推荐了的
                    String sessionId = WhistleApplication.getInstance2().getSessionId();
                    String appId = appBean.getApp_id();
                    HttpCallback resultCallback = new HttpCallback() {
                        @Override
                        public void onResponse(HttpResponse2 r) {
                            AppEditClickListener.this.reset();
                            DataObject result = (DataObject) r.data;
                            if (!result.isOk()) {
                            	if (result.getStatus() == 60082) {
                                	handleAppConflict();
                                } else {
                                	ToastUtils.makeText(String.format(context.getString(R.string.operation_failed_with_reason), result.getMsg()), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                appBean.setIsRecommend(false);
                                if (extras != null && keys != null) {
                                	extras.put(keys[4], false);
                                }
                                if (appBean.isCollection()) {
                                    appManager.removeCollection(appBean.getApp_id(), appBean.getApp_name(), new HttpCallback() {
                                        @Override
                                        public void onResponse(HttpResponse2 r) {
                                            AppEditClickListener.this.reset();
                                            DataObject result = (DataObject) r.data;
                                            if (!result.isOk()) {
                                                ToastUtils.makeText(String.format(context.getString(R.string.operation_failed_with_reason), result.getMsg()), Toast.LENGTH_SHORT).show();
                                            } else {
                                                appBean.setIscollection(!appBean.isCollection());
                                                icon.setSelected(appBean.isCollection());
                                                if (extras != null && keys != null) {
                                                	extras.put(keys[4], appBean.isCollection());
                                                }
                                                ToastUtils.makeText(context, R.string.app_del_succeed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else {
                                    icon.setSelected(false);
                                    ToastUtils.makeText(context, R.string.app_del_succeed, Toast.LENGTH_SHORT).show();
                                }
                            }
                            dismissLoadingDialog();
                        }
                    };
                    NativeAppManager.AppStatusCallback wrappedCallback = new NativeAppManager.AppStatusCallback(appManager, resultCallback, appId, false);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("aid", sessionId);
                    params.put("app_id", appId);
                    Type type = new ObjectTypeToken12().getType();
                    HttpDispatcher.dispatch(new HttpResponse2(400014, "m=app&a=cancelRecommendApp", params, wrappedCallback,
                            type, HttpRequest.HttpMethod.GET));
                }
            } else {//当前应用没有推荐，收藏/取消收藏
                if (appBean.isCollection()) {
                    appManager.removeCollection(appBean.getApp_id(), appBean.getApp_name(), new HttpCallback() {
                        @Override
                        public void onResponse(HttpResponse2 r) {
                            AppEditClickListener.this.reset();
                            DataObject result = (DataObject) r.data;
                            if (!result.isOk()) {
                            	if (result.getStatus() == 60082) {
                                	handleAppConflict();
                                } else {
                                	ToastUtils.makeText(String.format(context.getString(R.string.operation_failed_with_reason), result.getMsg()), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                appBean.setIscollection(!appBean.isCollection());
                                icon.setSelected(appBean.isCollection());
                                if (extras != null && keys != null) {
                                    extras.put(keys[4], appBean.isCollection());
                                }
                                ToastUtils.makeText(context, R.string.app_del_succeed, Toast.LENGTH_SHORT).show();
                            }
                            dismissLoadingDialog();
                        }
                    });
                } else {
                    appManager.addCollection(appBean.getApp_id(), appBean.getApp_name(), new HttpCallback() {
                        @Override
                        public void onResponse(HttpResponse2 r) {
                            AppEditClickListener.this.reset();
                            DataObject result = (DataObject) r.data;
                            if (!result.isOk()) {
                            	if (result.getStatus() == 60082) {
                                	handleAppConflict();
                                } else {
                                	ToastUtils.makeText(String.format(context.getString(R.string.operation_failed_with_reason), result.getMsg()), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                appBean.setIscollection(!appBean.isCollection());
                                icon.setSelected(appBean.isCollection());
                                if (extras != null && keys != null) {
                                    extras.put(keys[4], appBean.isCollection());
                                }
                                ToastUtils.makeText(context, R.string.app_add_succeed, Toast.LENGTH_SHORT).show();
                            }
                            dismissLoadingDialog();
                        }
                    });
                }
                BroadcastUtils.sendBroadcast("com.prirarix.whistle.action_receive_service_manager_edit");
            }
        }
    }
}
