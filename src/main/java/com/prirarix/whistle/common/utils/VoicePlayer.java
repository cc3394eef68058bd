/*
 * Plays voice chat messages through a MediaPlayer, one at a time, and reports start, completion
 * and errors to a VoicePlayListener by message ID. play uses the message's direction and status to
 * start playback, ask the user to wait, or start a download. startPlayback routes audio to the
 * earpiece when settingManager.isHeadPhoneModel() is true. Otherwise it uses the speaker and
 * registers the proximity sensor so onSensorChanged can switch outputs. On completion the player
 * is released and playNext takes the first message from pendingMessages. currentMsgId is static,
 * so every instance shares it; it holds the ID being played, or null.
 */
package com.prirarix.whistle.common.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.manager.IMSettingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoicePlayer implements SensorEventListener{
    public static String currentMsgId;   //当前正在播放的消息ID
    public EMMessage message;
    /**
     * Consumed from the front by playNext after each natural completion; filled by callers.
     */
    public List<EMMessage> pendingMessages = new ArrayList<>();
    /**
     * True from mediaPlayer.start() until stop, completion or error; stop does nothing while it is
     * false.
     */
    public boolean isPlaying = false;
    private MediaPlayer mediaPlayer;
    private VoicePlayListener listener;
    private Context context;
    private IMSettingManager settingManager;
    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    /**
     * Assigned only in startPlayback, so stop and onSensorChanged expect a playback to have
     * started.
     */
    private AudioManager audioManager;
    public static final String TAG = VoicePlayer.class.getSimpleName();

    /**
     * <pre>
     *  Objects: 语音播放对象
     *  通过VoicePlayListener接口可以实时获取到当前播放信息，包括当前播放的Message ID，当前状态等。
     *  通过调用{@link #play(EMMessage)} 播放语音消息
     * </pre>
     *
     */
    public VoicePlayer(VoicePlayListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        settingManager = WhistleApplication.getInstance2().imSettingManager;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    /**
     * 停止播放
     */
    public final void stop() {
        // stop releases the player but leaves the field set; clearing isPlaying is what makes a
        // second stop skip it.
        if (mediaPlayer != null && isPlaying) {
            mediaPlayer.stop();
            mediaPlayer.release();
            listener.onPlayComplete(message.getMsgId());
            currentMsgId = null;
            isPlaying = false;
            // Undoes the routing chosen in startPlayback: the sensor listener in speaker mode, the
            // audio mode in headphone mode.
            if (!settingManager.isHeadPhoneModel()) {
                sensorManager.unregisterListener(this);
                AppLogger.debug(TAG, "unregister sensor listener ");
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    /**
     * 播放一个语音消息，一次只能对单个文件进行播放
     */
    public final void play(EMMessage aMessage) {
        message = aMessage;
        EMVoiceMessageBody body = (EMVoiceMessageBody) aMessage.getBody();
        // Sent messages play straight from their local file; received ones play only after a
        // successful download whose file exists.
        if (aMessage.direct() == EMMessage.Direct.SEND) {
            AppLogger.debug(TAG, "play send voice ---> " + aMessage.getMsgId());
            startPlayback();
        } else if (aMessage.status() == EMMessage.Status.SUCCESS) {
            File file = new File(body.getLocalUrl());
            if (file.exists() && file.isFile()) {
                startPlayback();
            } else {
                AppLogger.error(TAG, "file not exist");
            }
        } else if (aMessage.status() == EMMessage.Status.INPROGRESS) {
            Toast.makeText(context, R.string.Is_download_voice_click_later, Toast.LENGTH_SHORT).show();
        } else if (aMessage.status() == EMMessage.Status.FAIL) {
            Toast.makeText(context, R.string.Is_download_voice_click_later, Toast.LENGTH_SHORT).show();
            // Retries a failed download in the background; playback does not start when it
            // finishes, so the user taps again.
            new AsyncTask<Void, EMMessage, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    EMClient.getInstance().chatManager().downloadAttachment(aMessage);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                }
            }.execute();
        }
    }

    /**
     * 开始播放
     */
    private void startPlayback() {
        currentMsgId = message.getMsgId();
        mediaPlayer = new MediaPlayer();// play new audio
        EMVoiceMessageBody body = (EMVoiceMessageBody) message.getBody();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The else branch casts context to Activity, so in speaker mode the player must be built
        // with an Activity.
        if (settingManager.isHeadPhoneModel()) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        } else {
            ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // Registered only in speaker mode, so onSensorChanged can move sound to the earpiece
            // when the phone is held to the ear.
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            AppLogger.debug(TAG, "register sensor listener ");
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        try {
            mediaPlayer.setDataSource(body.getLocalUrl());
            // prepare() is synchronous, so a bad file or source surfaces as IOException in the
            // catch below.
            mediaPlayer.prepare();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    isPlaying = false;
                    listener.onPlayError(message.getMsgId());
                    currentMsgId = null;
                    // Returning false makes MediaPlayer also call the completion listener, which
                    // then releases the player and plays the next message.
                    return false;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.release();
                    // Nulled after release so that nothing else touches the released player.
                    mediaPlayer = null;
                    isPlaying = false;
                    listener.onPlayComplete(message.getMsgId());
                    currentMsgId = null;
                    if (!settingManager.isHeadPhoneModel()) {
                        sensorManager.unregisterListener(VoicePlayer.this);
                        AppLogger.debug(TAG, "unregister sensor listener ");
                    } else {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                    playNext();
                }
            });
            mediaPlayer.start();
            isPlaying = true;

            if (message.direct() == EMMessage.Direct.RECEIVE) {
                // The local flag is set before the read ack is sent and reset if sending throws;
                // group chats and chat rooms only get the local flag.
                if (!message.isAcked()) {
                    try {
                        EMMessage.ChatType chatType = message.getChatType();
                        message.setAcked(true);
                        if (chatType != EMMessage.ChatType.GroupChat && chatType != EMMessage.ChatType.ChatRoom) {
                            EMClient.getInstance().chatManager().ackMessageRead(message.getFrom(), message.getMsgId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        message.setAcked(false);
                    }
                }

                // The first playback of a received voice message marks it listened in the SDK.
                if (!message.isListened()) {
                    EMClient.getInstance().chatManager().setVoiceMessageListened(message);
                }
            }
            // onPlayStart fires only after start() and the ack steps have run without an
            // IOException.
            listener.onPlayStart(message.getMsgId());
        } catch (IOException e) {
            // A load failure undoes the player and routing set up above, and reports an error
            // instead of a start.
            e.printStackTrace();
            listener.onPlayError(message.getMsgId());
            mediaPlayer.release();
            mediaPlayer = null;
            if (!settingManager.isHeadPhoneModel()) {
                sensorManager.unregisterListener(this);
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }

            currentMsgId = null;
            isPlaying = false;
        }
    }

    /**
     * 播放下一个文件
     */
    private void playNext() {
        List<EMMessage> pendingMessages = this.pendingMessages;
        if (pendingMessages != null && pendingMessages.size() != 0) {
            stop();
            EMMessage message = pendingMessages.get(0);
            // The head is removed before play so each queued message plays at most once from the
            // queue.
            pendingMessages.remove(0);
            AppLogger.debug(TAG, "playNext msgId ---> " + message.getMsgId());
            play(message);
        }
    }

    /**
     * Every callback carries a message ID; onPlayComplete comes both from stop and from natural
     * completion.
     */
    public static interface VoicePlayListener {
        public void onPlayStart(String msgId);

        public void onPlayComplete(String msgId);

        public void onPlayError(String msgId);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        // Proximity sensors often report only near or their maximum range, so a value equal to the
        // maximum is read as the phone being away from the ear.
        if (distance == proximitySensor.getMaximumRange()) {
            // 远离手机
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            AppLogger.debug(TAG, "onSensorChanged: " + " -----> normal");
        } else {
            // 贴近手机
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            AppLogger.debug(TAG, "onSensorChanged: " + " -----> in call");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
