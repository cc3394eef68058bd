/*
 * A press-and-hold voice screen that records speech while the button is held and turns the
 * recognized text into a saved agenda item. Releasing the button stops recording and asks for a
 * save, unless the finger slid up by the swipe threshold or more. The result arrives separately as
 * an AsrResultEvent, so asrDone and submitRequested decide which event comes last, and that one
 * calls saveAgenda. Saving runs on an IO thread and then posts the bean on the bus. Because this
 * activity also subscribes to AgendaBean, that post reaches createSuccess and closes the screen.
 */
package com.prirarix.calendar.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.prirarix.baselib.permission.PermissionActivity;
import com.prirarix.baselib.permission.PermissionUtils;
import com.prirarix.baselib.util.EventBusHelper;
import com.prirarix.baselib.util.FileLogger;
import com.prirarix.baselib.util.NetworkUtils;
import com.prirarix.baselib.util.TimeUtils;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.baselib.widget.SemiCircleWaveView;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.baselib.widget.WhistleIconFont;
import com.prirarix.calendar.R;
import com.prirarix.calendar.asr.AsrErrorEvent;
import com.prirarix.calendar.asr.AsrResultEvent;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.parse.DateParser;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

@Route(path = "/app/calendar/voice")
public class VoiceInputActivity extends VoiceInputBaseActivity {

    private static final String logTag2 = VoiceInputActivity.class.getSimpleName();
    /**
     * Set only on a press with network available. A release is ignored unless this is true.
     */
    private boolean recordAllowed;
    /**
     * Set by whichever runs first: the permission grant or the first press. It prevents a second
     * initRecognizer call.
     */
    private boolean initialized;
    private IconicsImageView voiceButton;
    private SemiCircleWaveView waveView;

    /**
     * asrDone marks that the current press's result was parsed. submitRequested marks that the
     * release asked for a save before the result arrived.
     */
    private boolean asrDone;
    private boolean submitRequested;
    private AgendaBean agenda;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIphoneTitle("语音识别");
        setContentView(R.layout.calendar_activity_voice);

        // On grant the recognizer is initialized. On denial the screen closes.
        checkPermission();

        waveView = findViewById(R.id.wave_view);
        // The wave view is a square as wide as the screen, pinned to the bottom of the layout.
        int screenWidth = UiUtils.getScreenSize(this).x;
        RelativeLayout.LayoutParams layoutParams
                = new RelativeLayout.LayoutParams(screenWidth, screenWidth);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        waveView.setLayoutParams(layoutParams);

        voiceButton = findViewById(R.id.btn_voice_input);
        voiceButton.setImageDrawable(buildIcon(WhistleIconFont.Icon.ico_calendar_voice, 18));
        voiceButton.setOnTouchListener(touchListener);

        // -1 is Activity.RESULT_OK. The left title button replaces it with RESULT_CANCELED.
        setResult(-1);
    }

    private void checkPermission() {
        requestPermission(requiredPermissions, new PermissionActivity.PermissionHandler() {
            @Override
            public void onGranted() {
                initRecognizer();
                initialized = true;
            }

            @Override
            public void onDenied(Context context, List<String> deniedPermissions) {
                super.onDenied(context, deniedPermissions);
                finish();
            }
        });
    }


    @Override
    protected View createLeftView() {
        View left = generateDefaultLeftView();
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        return left;
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        /**
         * downY and upY is compared.
         * If swipe up the move area is greater than swipeThreshold,
         * Record button will not submit the audio info.
         */
        private float downY;
        private int swipeThreshold = 150;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw Y grows downward, so downY minus the release Y is how far the finger
                    // moved up.
                    downY = event.getRawY();
                    if (NetworkUtils.isNetworkAvailable(baseApp)) {
                        recordAllowed = true;

                        if (!PermissionUtils.hasPermissions(VoiceInputActivity.this, requiredPermissions)) {
                            checkPermission();
                        }
                        voiceButton.setImageDrawable(buildIcon(WhistleIconFont.Icon.ico_calendar_voice_pre, 0));
                        if (!waveView.waving) {
                            waveView.waving = true;
                            waveView.invalidate();
                        }
                        if (!initialized) {
                            initRecognizer();
                            initialized = true;
                        }
                        // The flags are reset for each press, so a result or release from an
                        // earlier press cannot trigger a save for this one.
                        asrDone = false;
                        submitRequested = false;
                        startRecognition();
                    } else {
                        recordAllowed = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (recordAllowed) {
                        voiceButton.setImageDrawable(buildIcon(WhistleIconFont.Icon.ico_calendar_voice, 18));
                        // reset the wave to its initial state
                        if (waveView.waving) {
                            waveView.waving = false;
                            // The wave goes back to a single ring with radius 0 and full alpha
                            // 255.
                            waveView.radii.clear();
                            waveView.alphas.clear();
                            waveView.radii.add(0);
                            waveView.alphas.add(255);
                            waveView.invalidate();
                        }
                        // If the recognizer was never created there is nothing to stop. The event
                        // is consumed and nothing is saved.
                        if (!initialized) {
                            return true;
                        }
                        stopRecognition();
                        // Example: press at Y 900. Releasing at 800 moves up 100, which is under
                        // 150, so it submits. Releasing at 700 moves up 200 and discards the
                        // input. Moving down gives a negative value, which also submits.
                        if (downY - event.getRawY() < swipeThreshold) {
                            // If the result is already parsed it is saved now. Otherwise the flag
                            // lets onAsrFinish save it when it arrives.
                            if (asrDone) {
                                saveAgenda();
                            } else {
                                submitRequested = true;
                            }
                        }
                    }
                    break;
            }
            // Returning true for every event keeps this view receiving the rest of the gesture,
            // including ACTION_UP.
            return true;
        }
    };

    /**
     * The icon is white and 120dp, and contourDP sets the outline width: 18 when idle and 0 while
     * pressed.
     */
    private IconicsDrawable buildIcon(WhistleIconFont.Icon icon, int contourDP) {
        IconicsDrawable i = new IconicsDrawable(this)
                .color(getResources().getColorStateList(R.color.WhiteColor));
        return i.contourWidthDp(contourDP)
                .sizeDp(120).icon(icon);
    }

    @Subscribe
    public void onAsrError(AsrErrorEvent error) {
        ToastUtils.show(this, R.string.calendar_voice_input_wording);
    }

    @Subscribe
    public void onAsrFinish(AsrResultEvent result) {
        // Results that arrive while the screen is paused are dropped. The resumed flag is kept by
        // the base class.
        if (!resumed) {
            return;
        }
        // Only the first recognition candidate is used.
        String wording = result.results[0];
        FileLogger.debug(logTag2, "onAsrFinish : " + wording);
        if (TextUtils.isEmpty(wording)) {
            ToastUtils.show(this, R.string.calendar_voice_input_wording);
            return;
        }
        String place = DateParser.extractPlace(wording);
        String date = DateParser.parseDate(wording);
        String time = DateParser.parseTime(wording);

        boolean isWholeDay = !TextUtils.isEmpty(date) && TextUtils.isEmpty(time);

        long timeTimestamp = 0L;
        // Unlike the image screen, a date or time that fails to parse falls back to the current
        // time. The timestamp stays 0 only when neither a date nor a time was found.
        if (!TextUtils.isEmpty(date) || !TextUtils.isEmpty(time)) {
            if (!TextUtils.isEmpty(date) && TextUtils.isEmpty(time)) {
                Date d = TimeUtils.parseDate(date, "yyyy年MM月dd日");
                timeTimestamp = null == d ? System.currentTimeMillis() : d.getTime();
            } else if (TextUtils.isEmpty(date) && !TextUtils.isEmpty(time)) {
                String today = TimeUtils.formatTime(System.currentTimeMillis(), "yyyy年MM月dd日");
                Date d = TimeUtils.parseDate(today + time, "yyyy年MM月dd日HH:mm");
                timeTimestamp = null == d ? System.currentTimeMillis() : d.getTime();
            } else {
                Date d = TimeUtils.parseDate(date + time, "yyyy年MM月dd日HH:mm");
                timeTimestamp = null == d ? System.currentTimeMillis() : d.getTime();
            }
        }
        // Type 1 marks an item with no time at all, and type 0 marks a timed one.
        int agendaType = 0 == timeTimestamp ? 1 : 0;

        // A timed item less than two days away gets remind value 2, and a later one gets 7. An
        // untimed item gets 0. Example: an item due tomorrow gets 2, and one due in five days gets
        // 7.
        int remind = 1 != agendaType ?
                (TimeUtils.daysBetween(System.currentTimeMillis(), timeTimestamp) < 2 ?
                        2 : 7) : 0;

        agenda = new AgendaBean();
        agenda.setTitle(wording);
        agenda.setFullDay(isWholeDay);
        agenda.setLocation(place);
        agenda.setStartTime(timeTimestamp);
        agenda.setRemind(remind);
        agenda.setRemark(wording);
        agenda.setAgendaType(agendaType);

        // asrDone is set only after the bean is complete, so a release that comes later saves a
        // fully built agenda.
        asrDone = true;
        if (submitRequested) {
            saveAgenda();
        }
    }

    @Subscribe
    public void createSuccess(AgendaBean bean) {
        finish();
    }

    private void saveAgenda() {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                // The emitted flag is true when addAgenda returns a positive value. The subscriber
                // ignores it and posts the bean either way.
                emitter.onNext(dataManager.addAgenda(agenda) > 0);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                long startMillis = 0 != agenda.getStartTime() ? agenda.getStartTime() * 1000 : 0L;
                agenda.setStartTime(startMillis);
                // This post is delivered to createSuccess above, which finishes the activity.
                EventBusHelper.getInstance().post(agenda);
            }
        });
    }
}
