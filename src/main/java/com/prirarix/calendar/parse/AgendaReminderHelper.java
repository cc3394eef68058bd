/*
 * Fetches a single agenda item from the server and decides whether a due reminder should pop up.
 * fetchAgenda builds the query, runs the request on the io scheduler and delivers the result on
 * the main thread. remindIfDue hands an item to AgendaReminderDialog on the application's current
 * top activity.
 */
package com.prirarix.calendar.parse;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.prirarix.baselib.BaseApplication;
import com.prirarix.baselib.http.BaseDataObject;
import com.prirarix.baselib.http.BaseHttpCallback;
import com.prirarix.baselib.http.RetrofitHelper;
import com.prirarix.baselib.util.NetworkUtils;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.model.AgendaDataHelper;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public final class AgendaReminderHelper {
    /**
     * 根据ID获取单个日程详情
     *
     * @param id       日程ID
     * @param callback 回调
     */
    @SuppressLint("CheckResult")
    public static void fetchAgenda(String id, final BaseHttpCallback<AgendaBean> callback) {
        final Map<String, String> args = new HashMap<>();
        args.put("id", String.valueOf(id));
        // The customized flag is "1" when the application has a configured domain, else "0". A
        // null id is sent as the text "null".
        args.put("customized", BaseApplication.getInstance().hasConfigDomain() ? "1" : "0");
        final AgendaDataHelper sService = RetrofitHelper.getBaseRetrofit().create(AgendaDataHelper.class);
        // The request is sent only when the network check passes. Otherwise the check shows its
        // toast and the callback is never called.
        if (NetworkUtils.checkNetworkWithToast(BaseApplication.getInstance())) {
            sService.getAgenda(args)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Object>() {

                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Object o) {
                            final BaseDataObject<AgendaBean> data = (BaseDataObject<AgendaBean>) o;
                            // Only status 0 reaches the callback. Any other status, like an error,
                            // ends without a callback; an error only gets the toast in onError.
                            if (data.getStatus() == 0) {
                                callback.afterReq(data.getData());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            NetworkUtils.checkNetworkWithToast(BaseApplication.getInstance());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    public static void remindIfDue(final AgendaBean bean, final long date, final long occurrence) {
        final Activity topActivity = BaseApplication.getInstance().topActivity;
        // date is in seconds and may be up to 180 seconds in the past. With date 1000, a clock at
        // 1150 shows the dialog (1180 ≥ 1150), but a clock at 1200 does not. Future dates always
        // pass.
        if (bean != null && topActivity != null && date + 180 >= System.currentTimeMillis() / 1000L) {
            AgendaReminderDialog.showReminderDialog(BaseApplication.getInstance().topActivity, bean, occurrence);
        }
    }
}
