/*
 * Adds, edits and deletes agendas for CreateAgendaActivity and reports each outcome back to it.
 * Local adds and edits run through CalendarDataManager on an io thread, with results delivered on
 * the main thread. A plain add ends in SaveResultConsumer, while edits and deletes pass a status
 * code to onUpdateResult, where -1 means no response or a failed request. Changing a repeating
 * agenda instead posts the old and new agenda as JSON through a Retrofit AgendaDataHelper. Times
 * stay in milliseconds until normalizeFullDay has run, and only after that does toSeconds convert
 * them for the request.
 */
package com.prirarix.calendar.presenter;

import android.content.Context;

import com.prirarix.baselib.http.BaseDataObject;
import com.prirarix.baselib.http.BaseHttpCallback;
import com.prirarix.baselib.http.RetrofitHelper;
import com.prirarix.baselib.util.GsonUtils;
import com.prirarix.baselib.view.IPresenter;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.model.AgendaDataHelper;
import com.prirarix.calendar.model.CalendarDataManager;
import com.prirarix.calendar.view.CreateAgendaActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.HashMap;

public final class CreateAgendaPresenter extends IPresenter<CreateAgendaActivity> {
    public Context context;
    CalendarDataManager dataManager;

    public CreateAgendaPresenter(Context context2) {
        this.context = context2;
        this.dataManager = CalendarDataManager.getInstance(context2);
    }

    public final void addAgenda(final AgendaBean agenda) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            public final void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                // addAgenda's code is reduced to a flag: 0 means saved, and any other value counts
                // as a failure.
                emitter.onNext(dataManager.addAgenda(agenda) == 0);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SaveResultConsumer(this));
    }

    public final void saveAgenda(final AgendaBean agenda) {
        // Runs on the calling thread before the save is queued, so the stored times are already
        // cut to midnight.
        normalizeFullDay(agenda);
        Observable.create(new ObservableOnSubscribe<Integer>() {
            public final void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                emitter.onNext(dataManager.modifyAgenda(agenda));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Integer>() {
            public final void accept(Integer result) throws Exception {
                CreateAgendaPresenter.this.view.onUpdateResult(result.intValue());
            }
        });
    }

    /**
     * Cuts full-day agendas of type 0 to local midnight; Calendar fields 11 to 14 are HOUR_OF_DAY,
     * MINUTE, SECOND and MILLISECOND. Times must still be in milliseconds. An end time of 0 stays
     * 0, and all other agendas are left untouched.
     */
    public static void normalizeFullDay(AgendaBean agenda) {
        if (agenda.isFullDay() && agenda.getAgendaType() == 0) {
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(agenda.getStartTime());
            instance.set(11, 0);
            instance.set(12, 0);
            instance.set(13, 0);
            instance.set(14, 0);
            agenda.setStartTime(instance.getTimeInMillis());
            if (agenda.getEndTime() != 0) {
                instance.setTimeInMillis(agenda.getEndTime());
                instance.set(11, 0);
                instance.set(12, 0);
                instance.set(13, 0);
                instance.set(14, 0);
                agenda.setEndTime(instance.getTimeInMillis());
            }
        }
    }

    public final void deleteAgenda(AgendaBean delAgenda) {
        CalendarDataManager.getInstance(this.context).delAgenda(delAgenda, new BaseHttpCallback() {
            public final void afterReq(Object obj) {
                BaseDataObject baseDataObject = (BaseDataObject) obj;
                // A null response is reported as -1, the same code used when the repeat update
                // fails.
                if (baseDataObject == null) {
                    CreateAgendaPresenter.this.view.onUpdateResult(-1);
                } else {
                    CreateAgendaPresenter.this.view.onUpdateResult(baseDataObject.getStatus());
                }
            }
        });
    }

    public final void updateRepeatAgenda(AgendaBean oldAgenda, AgendaBean newAgenda) {
        // Order matters: normalizeFullDay works on milliseconds, so it must run before toSeconds.
        // Both beans are changed in place and still hold seconds after this call returns.
        normalizeFullDay(newAgenda);
        toSeconds(oldAgenda);
        toSeconds(newAgenda);
        AgendaDataHelper agendaDataHelper = RetrofitHelper.getBaseRetrofit().create(AgendaDataHelper.class);
        HashMap hashMap = new HashMap();
        hashMap.put("", String.valueOf(oldAgenda.getId()));
        // Both agendas are serialized with Gson, with their times in seconds, under separate old
        // and new keys.
        hashMap.put("schedule_info_old", GsonUtils.toJson(oldAgenda));
        hashMap.put("schedule_info_new", GsonUtils.toJson(newAgenda));
        agendaDataHelper.updateRepeatAgenda(hashMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BaseDataObject>() {
            public final void onComplete() {
            }

            // Any failure of the request is passed to the activity as -1.
            public final void onError(Throwable throwable) {
                CreateAgendaPresenter.this.view.onUpdateResult(-1);
            }

            public final void onNext(BaseDataObject baseDataObject) {
                // The server's status is passed through unchanged.
                CreateAgendaPresenter.this.view.onUpdateResult(baseDataObject.getStatus());
            }

            public final void onSubscribe(Disposable disposable) {
            }
        });
    }

    /**
     * Converts the four time fields from milliseconds to seconds by integer division, so 90,500
     * becomes 90. A second call would divide again, so each bean must pass through it only once.
     */
    private static void toSeconds(AgendaBean clone) {
        if (clone.getStartTime() != 0) {
            clone.setStartTime(clone.getStartTime() / 1000);
        }
        if (clone.getEndTime() != 0) {
            clone.setEndTime(clone.getEndTime() / 1000);
        }
        if (clone.getCustomRemind() != 0) {
            clone.setCustomRemind(clone.getCustomRemind() / 1000);
        }
        if (clone.getRepeatEndTime() != 0) {
            clone.setRepeatEndTime(clone.getRepeatEndTime() / 1000);
        }
    }
}
