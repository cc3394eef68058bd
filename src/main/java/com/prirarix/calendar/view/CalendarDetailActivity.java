/*
 * Shows one agenda or to-do read-only and offers edit and delete. The bean arrives by router
 * injection; onCreate finds the views, and showAgenda turns the bean's times and index fields into
 * text. The right title button opens the editor for result with requestCode, and onActivityResult
 * swaps in the edited bean and redraws. onDeleteClick builds a popup whose labels and listeners
 * are paired by position. A repeating agenda can drop one occurrence or all later ones, by saving
 * a changed series locally or by a server delete when nothing earlier is left to keep. A
 * non-repeating agenda always uses the server delete.
 */
package com.prirarix.calendar.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.prirarix.baselib.http.BaseDataObject;
import com.prirarix.baselib.http.RetrofitHelper;
import com.prirarix.baselib.util.EventBusHelper;
import com.prirarix.baselib.view.TitleBarActivity;
import com.prirarix.baselib.widget.CommonListPopup;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.calendar.R;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.model.AgendaDataHelper;
import com.prirarix.calendar.model.AgendaOptHelper;
import com.prirarix.calendar.model.CalendarDataManager;
import com.prirarix.calendar.model.CalendarTypeManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单个日程信息
 */

@Route(path = "/app/calendar/calendarDetail")
public class CalendarDetailActivity extends TitleBarActivity {

    /**
     * Set by the injector from a serialized string extra, and replaced by the editor's result in
     * onActivityResult.
     */
    @Autowired(name = "key_calender_content")
    AgendaBean agendaBean;

    private TextView titleView;

    private TextView beginTimeView;

    private TextView endTimeView;

    private TextView locationView;//地点

    private TextView repeatView;//是否重复

    private TextView remindView;//提醒设置

    private TextView typeView;//日程类型

    private TextView remarksView;//备注

    private View deleteView;//删除

    private CalendarDataManager dataManager;

    /**
     * Used both to launch the editor and to match its result; the field shares its name with
     * onActivityResult's parameter, hence this.requestCode there.
     */
    public final int requestCode = 1214;


    /**
     * Gives date, full weekday name and 24-hour time; format is passed epoch milliseconds as a
     * long.
     */
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 EEEE HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIphoneTitle("");
        setContentView(R.layout.calendar_detail_activity_layout);
        dataManager = CalendarDataManager.getInstance(this);
        titleView = (TextView) findViewById(R.id.calendar_title);
        beginTimeView = (TextView) findViewById(R.id.begin_time);
        endTimeView = (TextView) findViewById(R.id.end_time);
        locationView = (TextView) findViewById(R.id.calendar_location);
        repeatView = (TextView) findViewById(R.id.calendar_repeat);
        remindView = (TextView) findViewById(R.id.calendar_remind);
        typeView = (TextView) findViewById(R.id.calendar_type);
        remarksView = (TextView) findViewById(R.id.calendar_remarks);
        deleteView = findViewById(R.id.calendar_delete);
        // Must run after every view is looked up, since showAgenda writes into all of them.
        showAgenda();
    }

    @SuppressLint("")
    private void showAgenda() {
        titleView.setText(agendaBean.getTitle());
        // A start time of 0 counts as absent and leaves the text empty; the end time below is
        // handled the same way.
        String beginStr = (agendaBean.getStartTime() == 0) ? "" : ("" + dateFormat.format(agendaBean.getStartTime()));
        beginTimeView.setText(beginStr);
        String endStr = (agendaBean.getEndTime() == 0) ? "" : ("" + dateFormat.format(agendaBean.getEndTime()));
        endTimeView.setText(endStr);
        locationView.setText(agendaBean.getLocation());
        // repeats is an index into the repeat labels, so it must lie within that array; the same
        // holds for remind with the notify labels and for type with the custom name list.
        repeatView.setText(AgendaOptHelper.getRepeatText()[agendaBean.getRepeats()]);

        if (agendaBean.getAgendaType() == 1) { //待办
            // A to-do shows the first to-do label when either remind or the custom remind time is
            // 0; otherwise it shows the custom time itself.
            String notifyTodoStr = (agendaBean.getRemind() == 0 ||
                    agendaBean.getCustomRemind() == 0L) ?
                    AgendaOptHelper.getNotifyTodoText()[0] :
                    dateFormat.format(agendaBean.getCustomRemind());
            remindView.setText(notifyTodoStr);
        } else {  //日程
            remindView.setText(AgendaOptHelper.getNotifyText()[agendaBean.getRemind()]);
        }
        List<String> customNameList = CalendarTypeManager.getInstance(this).getCustomNameList();

        typeView.setText(customNameList.get(agendaBean.getType()));

        String remarks = agendaBean.getRemark();
        // Empty or null remarks hide the view; the string concatenation keeps a null remark from
        // reaching setText.
        remarksView.setVisibility(TextUtils.isEmpty(remarks) ? View.GONE : View.VISIBLE);
        remarksView.setText("" + remarks);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the editor launched by the title button is taken; data is then
        // expected to hold the edited bean.
        if (resultCode == RESULT_OK && this.requestCode == requestCode) {
            // Here the bean comes back as a Serializable extra, whereas the first one was parsed
            // from a string by the injector.
            agendaBean = (AgendaBean) data.getSerializableExtra("key_calender_content");
            //刷新界面
            showAgenda();
        }
    }


    /**
     * menuList and listeners must keep the same length and order, since the popup pairs label i
     * with listener i.
     */
    public void onDeleteClick(View view) {
        List<String> menuList = new ArrayList<>();
        List<View.OnClickListener> listeners = new ArrayList<>();

        // repeats above 0 marks a repeating series, which gets the two-option menu.
        if (agendaBean.getRepeats() > 0) {
            menuList.add("仅删除此日程");
            menuList.add("删除所有将来日程");

            listeners.add(new View.OnClickListener() {  //删除此日程
                @Override
                public void onClick(View v) {
                    // Captured in a final local so the background task works on the bean shown
                    // when the option was tapped, even if the field is reassigned later.
                    final AgendaBean agendaBean = CalendarDetailActivity.this.agendaBean;
                    Observable.create(new ObservableOnSubscribe<Integer>() {
                        @Override
                        public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                            // An agenda back from the editor has no raw series: it is its own.
                            AgendaBean raw = agendaBean.getRaw() != null ? agendaBean.getRaw() : agendaBean;
                            // The start time is in milliseconds and goes into delDays as seconds,
                            // so 1700000000000 becomes 1700000000. The series is then saved
                            // locally on an io thread, and the result is delivered on the main
                            // thread.
                            raw.getDelDays().add(agendaBean.getStartTime() / 1000L);
                            e.onNext(CalendarDataManager.getInstance(baseApp).modifyAgenda(raw));
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<Integer>() {
                                @Override
                                public void accept(Integer integer) throws Exception {
                                    // modifyAgenda returning 0 counts as success: an event is
                                    // posted, the screen closes and a toast shows. Any other value
                                    // only shows a toast.
                                    if (integer == 0) {
                                        EventBusHelper.getInstance().post("");
                                        finish();
                                        ToastUtils.show("");
                                    } else {
                                        ToastUtils.show("");
                                    }
                                }
                            });
                }
            });
            listeners.add(new View.OnClickListener() {  //删除所有将来
                @Override
                public void onClick(View v) {
                    final AgendaBean agendaBean = CalendarDetailActivity.this.agendaBean;
                    // With no raw series, or when this occurrence starts the series, there is
                    // nothing earlier to keep, so the whole agenda is removed through the server.
                    if (agendaBean.getRaw() == null || agendaBean.getRaw().getStartTime() == agendaBean.getStartTime()) {
                        // 删除第一个日程 结束日程; without a raw series the agenda is its own first one
                        deleteAgenda(agendaBean);
                    } else {//本地删除
                        Observable.create(new ObservableOnSubscribe<Integer>() {
                            @Override
                            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                                // Otherwise the series end is set to this occurrence's start and
                                // saved locally, keeping the occurrences before it.
                                agendaBean.getRaw().setRepeatEndTime(agendaBean.getStartTime());
                                e.onNext(CalendarDataManager.getInstance(baseApp).modifyAgenda(agendaBean.getRaw()));
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<Integer>() {
                                    @Override
                                    public void accept(Integer integer) throws Exception {
                                        if (integer == 0) {
                                            EventBusHelper.getInstance().post("");
                                            finish();
                                            ToastUtils.show("");
                                        } else {
                                            ToastUtils.show("");
                                        }
                                    }
                                });
                    }
                }
            });
        } else {
            // A non-repeating agenda gets a single entry that removes it through the server.
            menuList.add("");
            listeners.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAgenda(agendaBean);
                }
            });
        }

        new CommonListPopup(this, menuList, listeners);
    }

    /**
     * 删除此日程
     */
    final void deleteAgenda(AgendaBean bean) {
        // Sends the bean id as a string in a one-entry map; the request runs on an io thread and
        // reports on the main thread.
        Map<String, String> params = new HashMap<>();
        params.put("", String.valueOf(bean.getId()));
        AgendaDataHelper agendaService = RetrofitHelper.getBaseRetrofit().create(AgendaDataHelper.class);
        agendaService.delAgenda(params).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseDataObject>() {
                    @Override
                    public void accept(BaseDataObject baseDataObject) throws Exception {
                        // isOk decides between closing with an event and only showing a toast; a
                        // network or parse error reaches the second consumer, which also only
                        // shows a toast.
                        if (baseDataObject.isOk()) {
                            EventBusHelper.getInstance().post("");
                            finish();
                            ToastUtils.show("");
                        } else {
                            ToastUtils.show("");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.show("");
                    }
                });
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    @Override
    protected View createRightView() {
        // The editor is opened with the current bean and an int extra of 110, and its result
        // returns through onActivityResult under requestCode.
        View view = generateTextRightView("");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ARouter.getInstance().build("/app/calendar/createAgenda")
                        .withSerializable("key_calender_content", agendaBean)
                        .withInt("key_calender_is4", 110)
                        .navigation(CalendarDetailActivity.this, requestCode);
            }
        });
        return view;
    }
}
