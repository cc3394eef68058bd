package com.prirarix.calendar.asr;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.Map;

/**
 * Records speech between start and stop and has the device's speech service recognise it; the
 * outcome goes to the listener. Without a speech service on the device, start reports an error at
 * once.
 */
public class AsrRecognizer {

    private Context context;
    private AsrErrorEvent listener;
    private SpeechRecognizer recognizer;

    public AsrRecognizer(Context context, AsrErrorEvent listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * @param params the extras of the recognition request, from {@link SettingsReader}
     */
    public void start(Map<String, Object> params) {
        // This is reported through the listener, so callers see the same error event as a failed
        // recognition.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            listener.onError(SpeechRecognizer.ERROR_CLIENT);
            return;
        }
        // One recognizer is created on the first start and reused until release.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(listener);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Every value must be a String or this cast throws ClassCastException; SettingsReader
            // only puts strings.
            intent.putExtra(param.getKey(), (String) param.getValue());
        }
        recognizer.startListening(intent);
    }

    public void stop() {
        if (recognizer != null) {
            // This ends the recording; the result still arrives later through the listener.
            recognizer.stopListening();
        }
    }

    public void release() {
        if (recognizer != null) {
            // After release, the next start creates a new recognizer.
            recognizer.destroy();
            recognizer = null;
        }
    }
}
