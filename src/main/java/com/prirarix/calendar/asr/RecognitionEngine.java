package com.prirarix.calendar.asr;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.prirarix.baselib.permission.PermissionUtils;
import com.prirarix.baselib.util.FileLogger;

import java.util.Map;

/**
 * Checks, before a recording, that the device can recognise speech as asked: a recognition
 * service, the microphone permission and a language. What is missing goes to the log. When done
 * it sends message 100, carrying itself, to the handler, which releases it.
 */
public class RecognitionEngine {

    private static final String TAG = RecognitionEngine.class.getSimpleName();

    private Context context;
    private Handler handler;

    public RecognitionEngine(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * A missing requirement is only logged and blocks nothing: message 100 is sent whichever check
     * fails.
     */
    public void init(Map<String, Object> params) {
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            FileLogger.error(TAG, "no speech recognition service");
        }
        if (!PermissionUtils.hasPermissions(context, new String[]{Manifest.permission.RECORD_AUDIO})) {
            FileLogger.error(TAG, "no permission to record audio");
        }
        // The language must be stored as a String. A null or empty value counts as missing.
        if (TextUtils.isEmpty((String) params.get(RecognizerIntent.EXTRA_LANGUAGE))) {
            FileLogger.error(TAG, "no recognition language");
        }
        // This is delivered on the handler's thread, and the handler releases this engine.
        handler.obtainMessage(100, this).sendToTarget();
    }

    /**
     * Drops the context and the handler, so calling init after this throws NullPointerException.
     */
    public void release() {
        context = null;
        handler = null;
    }
}
