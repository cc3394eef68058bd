package com.prirarix.calendar.asr;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.RecognizerIntent;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the speech settings in the preferences into the extras of a recognition request. The
 * language is read under "asr_language" and defaults to Mandarin, the language DateParser reads.
 */
public class SettingsReader {

    private Context context;

    public SettingsReader(Context context) {
        this.context = context;
    }

    /**
     * All values are strings, because AsrRecognizer.start casts each one to String.
     */
    public Map<String, Object> read(SharedPreferences prefs) {
        Map<String, Object> params = new HashMap<>();
        params.put(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // A stored language replaces the default, even when it is empty. An empty one is then
        // logged by RecognitionEngine.
        params.put(RecognizerIntent.EXTRA_LANGUAGE, prefs.getString("asr_language", "zh-CN"));
        params.put(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        return params;
    }
}
