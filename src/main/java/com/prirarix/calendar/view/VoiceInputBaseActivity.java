/*
 * Base class for voice input screens. It owns the data manager, the permission list and the speech
 * recognizer, and it tracks whether the screen is resumed so subclasses can ignore events while
 * paused. initRecognizer must run before startRecognition or stopRecognition, because it creates
 * the recognizer and the settings reader they use. The activity is registered on the event bus in
 * onCreate, and onDestroy releases the recognizer and unregisters it.
 */
package com.prirarix.calendar.view;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.prirarix.baselib.util.EventBusHelper;
import com.prirarix.baselib.view.TitleBarActivity;
import com.prirarix.calendar.asr.AsrErrorEvent;
import com.prirarix.calendar.asr.AsrRecognizer;
import com.prirarix.calendar.asr.RecognitionEngine;
import com.prirarix.calendar.asr.SettingsReader;
import com.prirarix.calendar.model.CalendarDataManager;

import java.util.Map;

public class VoiceInputBaseActivity extends TitleBarActivity {
    private static final String logTag = VoiceInputActivity.class.getSimpleName();
    private int state;
    /**
     * True only between onResume and onPause.
     */
    protected boolean resumed;

    /**
     * Subclasses request these permissions before initializing the recognizer.
     */
    protected final String[] requiredPermissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private SettingsReader settingsReader;
    protected AsrRecognizer recognizer;
    protected CalendarDataManager dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = CalendarDataManager.getInstance(context);
        EventBusHelper.register(this);
    }

    /**
     * Initialize the Recognizer.
     */
    protected final void initRecognizer() {
        AsrErrorEvent callback = new AsrErrorEvent();
        recognizer = new AsrRecognizer(this, callback);
        settingsReader = new SettingsReader(this);
        state = 2;
    }

    protected final void startRecognition() {
        final SharedPreferences prefs
                = PreferenceManager.getDefaultSharedPreferences(VoiceInputBaseActivity.this);
        // The same settings, read from the default shared preferences, configure both the engine
        // and the recognizer.
        Map<String, Object> parameters = settingsReader.read(prefs);
        // The no-argument Handler is bound to the calling thread's looper. Message 100 carries the
        // engine itself, which is released while holding its lock.
        new RecognitionEngine(getApplicationContext(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        RecognitionEngine engine = (RecognitionEngine) msg.obj;
                        synchronized (engine) {
                            engine.release();
                        }
                        break;
                }
            }
        }).init(parameters);
        recognizer.start(parameters);
    }

    protected final void stopRecognition() {
        recognizer.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        // The recognizer is null if initRecognizer never ran, for example when permission was
        // denied.
        if (recognizer != null) {
            recognizer.release();
        }
        EventBusHelper.unregister(this);
        super.onDestroy();
    }
}
