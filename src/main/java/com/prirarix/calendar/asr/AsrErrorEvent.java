package com.prirarix.calendar.asr;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.prirarix.baselib.util.EventBusHelper;

import java.util.List;

/**
 * Listens to the speech recogniser and reports on the event bus: the recognised phrases as an
 * {@link AsrResultEvent}, a failure, or speech that matched nothing, as this event.
 */
public class AsrErrorEvent implements RecognitionListener {

    @Override
    public void onResults(Bundle results) {
        List<String> phrases = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // A missing or empty phrase list counts as no match. Subscribers then get this error
        // event, never an empty result array.
        if (phrases == null || phrases.isEmpty()) {
            onError(SpeechRecognizer.ERROR_NO_MATCH);
            return;
        }
        EventBusHelper.getInstance().post(new AsrResultEvent(phrases.toArray(new String[0])));
    }

    @Override
    public void onError(int error) {
        // The error code is not carried, so every failure reaches subscribers as the same event.
        EventBusHelper.getInstance().post(this);
    }

    /**
     * Only the final result or an error is reported, so the remaining callbacks do nothing.
     */
    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
