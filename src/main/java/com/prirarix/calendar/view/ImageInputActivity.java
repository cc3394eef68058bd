/*
 * Turns text recognized by the camera OCR base class into a draft agenda item and hands it to the
 * agenda-creation route. The recognized lines are scanned twice with DateParser: the first pass
 * uses extracted labels, and a second pass runs only for fields still missing and matches whole
 * lines. The date and time strings found are turned into millisecond timestamps, and they travel
 * with the concatenated text in an AgendaBean. The activity is registered on the event bus from
 * onCreate to onDestroy, and any String event closes it.
 */
package com.prirarix.calendar.view;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.WordSimple;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.prirarix.baselib.util.EventBusHelper;
import com.prirarix.baselib.util.TimeUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.calendar.model.AgendaBean;
import com.prirarix.calendar.parse.DateParser;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

@Route(path = "/app/calendar/image")
public class ImageInputActivity extends CameraActivity {
    @Override
    protected void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);
        EventBusHelper.register(this);
    }

    @Override
    protected void onRecognizeResult(final GeneralResult result) {
        // A null or empty word list skips everything below, so no agenda is built and no
        // navigation happens.
        List<? extends WordSimple> words = result.getWordList();
        // An empty string means "not found yet". Each field keeps the first non-empty value a line
        // yields, because later lines are only tried while the field is still empty.
        String content = "";
        String location = "";
        String date = "";
        String time = "";
        String time2 = "";
        String end_date = "";
        String end_time = "";
        if(words != null && words.size() != 0) {
            StringBuilder agenda = new StringBuilder();
            for (WordSimple w : words) {
                String str = w.getWords();
                if (TextUtils.isEmpty(content)) {
                    content = DateParser.extractContent(str);
                }
                if (TextUtils.isEmpty(location)) {
                    location = DateParser.extractLocation(str);
                }
                // A time label is only tried while both date and time are empty, so the first line
                // that yields either one wins and later lines cannot overwrite it.
                if (TextUtils.isEmpty(date) && TextUtils.isEmpty(time)) {
                    time2 = DateParser.extractTimeLabel(str);
                    if (!TextUtils.isEmpty(time2)) {
                        //如果识别到时间段 则识别为一个时间段
                        String[] rangeDatetime = DateParser.parseRange(time2);
                        // A null result means the label is not a range. Otherwise the four slots
                        // are start date, start time, end date and end time.
                        if (rangeDatetime == null) {
                            date = DateParser.parseDate(time2);
                            time = DateParser.parseTime(time2);
                        } else {
                            date = rangeDatetime[0];
                            time = rangeDatetime[1];
                            end_date = rangeDatetime[2];
                            end_time = rangeDatetime[3];
                        }
                    }
                }
                // Every line is appended with no separator, so the title and remark hold all
                // recognized text run together.
                agenda.append(str);
            }

            //如果内容、地点或时间有拿不到的 再按行逐一匹配
            if(TextUtils.isEmpty(content) || TextUtils.isEmpty(location) || (TextUtils.isEmpty(date) && TextUtils.isEmpty(time))){
                for (WordSimple w : words) {
                    String str = w.getWords();
                    // No usable time label came from the first pass, so each line is parsed
                    // directly until a date or time is found.
                    if (TextUtils.isEmpty(date) && TextUtils.isEmpty(time)) {
                        //如果识别到时间段 则识别为一个时间段
                        String[] rangeDatetime = DateParser.parseRange(str);
                        if (rangeDatetime == null) {
                            date = DateParser.parseDate(str);
                            time = DateParser.parseTime(str);
                        } else {
                            date = rangeDatetime[0];
                            time = rangeDatetime[1];
                            end_date = rangeDatetime[2];
                            end_time = rangeDatetime[3];
                        }
                    }
                    if (TextUtils.isEmpty(content)) {
                        String activity = DateParser.extractActivity(str);
                        // Unlike the first pass, the whole line becomes the content when
                        // extractActivity finds anything, not just the extracted part.
                        content = TextUtils.isEmpty(activity) ? "" : str;
                    }
                    if (TextUtils.isEmpty(location)) {
                        String place = DateParser.extractPlace(str);
                        location = TextUtils.isEmpty(place) ? "" : str;
                    }

                }
            }

            // A timestamp of 0 stands for "no start" or "no end". It is also the value used when
            // parsing fails.
            long beginTimestamp = 0L;
            long endTimestamp = 0L;
            boolean isWholeDay = false;
            // Date and time are joined with no separator, so they parse only if they match
            // yyyy年MM月dd日 and HH:mm. A null parse leaves the start at 0.
            if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(time)) {
                Date begin = TimeUtils.parseDate(date + time, "yyyy年MM月dd日HH:mm");
                beginTimestamp = null == begin ? 0L : begin.getTime();
            } else if (!TextUtils.isEmpty(date) && TextUtils.isEmpty(time)) {
                Date begin = TimeUtils.parseDate(date, "yyyy年MM月dd日");
                beginTimestamp = null == begin ? 0L : begin.getTime();
                // The item is marked whole-day only when a date alone was found and it parsed to a
                // non-zero time.
                isWholeDay = 0L != beginTimestamp;
            } else if (TextUtils.isEmpty(date) && !TextUtils.isEmpty(time)) {
                // A time without a date is placed on today. Reassigning date here also makes the
                // end-time branch below reuse today.
                date = TimeUtils.formatTime(System.currentTimeMillis(), "yyyy年MM月dd日");
                Date begin = TimeUtils.parseDate(date + time, "yyyy年MM月dd日HH:mm");
                beginTimestamp = null == begin ? 0L : begin.getTime();
            }

            if(!TextUtils.isEmpty(end_date) && !TextUtils.isEmpty(end_time)){
                Date end = TimeUtils.parseDate(end_date + end_time,"yyyy年MM月dd日HH:mm");
                endTimestamp = null ==  end ? 0L : end.getTime();
            }else if(!TextUtils.isEmpty(end_time)){
                date = TextUtils.isEmpty(date) ? TimeUtils.formatTime(System.currentTimeMillis(), "yyyy年MM月dd日") : date;
                Date end = TimeUtils.parseDate(date + end_time,"yyyy年MM月dd日HH:mm");
                endTimestamp = null ==  end ? 0L : end.getTime();
            }


            AgendaBean agendaBean = new AgendaBean();
            agendaBean.setTitle(agenda.toString());
            agendaBean.setLocation(location);
            agendaBean.setRemark(agenda.toString());
            agendaBean.setStartTime(beginTimestamp);
            agendaBean.setEndTime(endTimestamp);
            agendaBean.setFullDay(isWholeDay);


            ARouter.getInstance()
                    .build("/app/calendar/createAgenda")
                    .withSerializable("key_calender_content", agendaBean)
                    .navigation();
        }
    }

    @Override
    protected void onRecognizeError(final OCRError error) {
        // The toast is posted through runOnUiThread, so showing it does not depend on the thread
        // this callback runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show("文字提取失败 ："+error.getMessage());
            }
        });
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(this);
        super.onDestroy();
    }

    /**
     * Any String posted on the bus finishes this screen, whatever its value.
     */
    @Subscribe
    public void createSuccess(String result){
        finish();
    }
}
