/*
 * Plays a notification-stream tone and vibrates. playReceiveAlert checks the IM settings for sound
 * and for vibration separately, while the success and error sounds play without any check. All
 * three sounds go through playTone, which shares one ToneGenerator across calls.
 */
package com.prirarix.whistle.common.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.prirarix.whistle.common.app.WhistleApplication;

/**
 * Sounds and vibration that tell the user a notice arrived, or how sending one went.
 */
public class MessageAlertManager {
    public WhistleApplication application;

    public MessageAlertManager(WhistleApplication application) {
        this.application = application;
    }

    /**
     * Follows the sound and vibrate settings.
     */
    public final void playReceiveAlert() {
        IMSettingManager settings = application.imSettingManager;
        if (settings.isSoundEnabled()) {
            playTone(ToneGenerator.TONE_PROP_BEEP);
        }
        if (settings.isVibrateEnabled()) {
            Vibrator vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
            // A single 300 ms pulse, separate from the 200 ms tone.
            vibrator.vibrate(300);
        }
    }

    public static void playSuccessSound() {
        playTone(ToneGenerator.TONE_PROP_ACK);
    }

    public static void playErrorSound() {
        playTone(ToneGenerator.TONE_PROP_NACK);
    }

    /**
     * Created on first use and then kept. playTone is synchronized, so two threads cannot both
     * create it.
     */
    private static ToneGenerator toneGenerator;

    private static synchronized void playTone(int tone) {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        // Each tone lasts 200 ms. Starting a tone on the shared generator stops any tone that is
        // still playing.
        toneGenerator.startTone(tone, 200);
    }
}
