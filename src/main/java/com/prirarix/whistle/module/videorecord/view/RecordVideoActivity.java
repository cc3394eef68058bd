/*
 * Drives one recording through three states with a single button: idle, recording after
 * startRecord succeeds, and recorded after stopRecord succeeds, when the button sends. The camera
 * opens when the preview surface is created and is released when it is destroyed or in onDestroy,
 * which also stops a running recording. The ticker counts seconds on timeText and stops the
 * recording at the duration limit; an optional delayed post sends the video by itself. Every exit
 * sets RESULT_OK, and the result_code extra tells the caller what happened.
 */
package com.prirarix.whistle.module.videorecord.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.prirarix.baselib.view.BaseActivity;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.utils.FileUtils;
import com.prirarix.whistle.common.utils.WhistleUtils;
import com.prirarix.whistle.module.videorecord.recordlib.FocusView;

import java.io.File;

/**
 * Records one video with the device camera, up to "duration" seconds, and returns it: extras
 * result_code (1 recorded, 2 cancelled, 3 go to the video square), video_path and image_path.
 * "question" is shown above the preview and "question_toast" when recording starts; "show_square"
 * shows the square button; "down_time" seconds after recording the video is sent by itself
 * (0: only by the send button).
 */
public class RecordVideoActivity extends BaseActivity implements SurfaceHolder.Callback {
    /**
     * Values of the result_code extra; the activity result code itself is RESULT_OK on every exit.
     */
    public static final int RESULT_RECORDED = 1;
    public static final int RESULT_CANCEL = 2;
    public static final int RESULT_SQUARE = 3;

    private SurfaceView previewView;
    private TextView timeText;
    private TextView recordBtn;
    private Camera camera;
    private MediaRecorder recorder;
    /**
     * Limit in seconds from the "duration" extra, 60 when absent; also passed to the recorder in
     * milliseconds.
     */
    private int duration;
    private int downTime;
    /**
     * Seconds recorded so far, shown as "seconds of duration"; reset to 0 at each start.
     */
    private int seconds;
    private String videoPath;
    /**
     * recording holds between a successful start and stop, and recorded after a clean stop;
     * together they pick the record button's action.
     */
    private boolean recording;
    private boolean recorded;

    /**
     * Runs once a second while recording; with a duration of 60 the 60th tick shows 60 of 60 and
     * stops instead of rescheduling.
     */
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            seconds++;
            timeText.setText(getString(R.string.record_video_time, seconds, duration));
            if (seconds >= duration) {
                stopRecord();
            } else {
                timeText.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Posted downTime seconds after a clean stop; removed in sendVideo and onDestroy, so it cannot
     * send twice or after the screen closes.
     */
    private Runnable autoSend = new Runnable() {
        @Override
        public void run() {
            sendVideo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_video);
        Intent intent = getIntent();
        duration = intent.getIntExtra("duration", 60);
        downTime = intent.getIntExtra("down_time", 0);
        String question = intent.getStringExtra("question");

        previewView = (SurfaceView) findViewById(R.id.record_preview);
        timeText = (TextView) findViewById(R.id.record_time);
        recordBtn = (TextView) findViewById(R.id.record_btn);
        TextView questionText = (TextView) findViewById(R.id.record_question);
        View squareBtn = findViewById(R.id.record_square);

        // record type 258 is an answer to the question shown on top
        if (intent.getIntExtra("record_type", 257) == 258 && !TextUtils.isEmpty(question)) {
            questionText.setText(question);
            questionText.setVisibility(View.VISIBLE);
        }
        squareBtn.setVisibility(intent.getBooleanExtra("show_square", false) ? View.VISIBLE : View.GONE);
        // Shows 0 of the limit before any recording starts.
        timeText.setText(getString(R.string.record_video_time, 0, duration));
        // The camera is opened only in surfaceCreated, once the preview surface exists.
        previewView.getHolder().addCallback(this);
        final FocusView focusView = (FocusView) findViewById(R.id.record_focus);
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the camera opens or after it is released are ignored.
                if (camera == null) {
                    return;
                }
                focusView.setVisibility(View.VISIBLE);
                // The focus view stays visible until the callback runs, whether focusing succeeded
                // or not.
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        focusView.setVisibility(View.GONE);
                    }
                });
            }
        });

        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked first: once a video is done the button only sends and never starts a new
                // recording.
                if (recorded) {
                    sendVideo();
                } else if (recording) {
                    stopRecord();
                } else {
                    startRecord();
                }
            }
        });
        findViewById(R.id.record_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(RESULT_CANCEL);
            }
        });
        squareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(RESULT_SQUARE);
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() returns null when the device has no back camera; the next call then
            // throws and lands in the same catch.
            camera = Camera.open();
            // Rotates the preview to portrait, matching the 90-degree orientation hint given to
            // the recorder.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(this, R.string.record_video_camera_failed);
            // Any failure to open or preview closes the screen as cancelled.
            finishWith(RESULT_CANCEL);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the surface stops a running recording and frees the camera.
        releaseCamera();
    }

    private void startRecord() {
        if (camera == null) {
            return;
        }
        File dir = new File(WhistleUtils.getTempPath());
        dir.mkdirs();
        // A timestamped name gives each recording its own file in the temp folder.
        videoPath = new File(dir, "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        try {
            // MediaRecorder can only use the camera once it is unlocked; releaseRecorder locks it
            // again.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // The setters must run in this order: sources, then output format, then encoders, file
            // and surface, then prepare and start; out of order they throw.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setOrientationHint(90);
            // The recorder also stops by itself at the limit; the ticker calls stopRecord at the
            // same second.
            recorder.setMaxDuration(duration * 1000);
            recorder.setOutputFile(videoPath);
            recorder.setPreviewDisplay(previewView.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the recorder is freed and the camera relocked; recording stays false, so
            // the button still starts.
            releaseRecorder();
            ToastUtils.show(this, R.string.record_video_failed);
            return;
        }
        recording = true;
        seconds = 0;
        recordBtn.setText(R.string.record_video_stop);
        String toast = getIntent().getStringExtra("question_toast");
        if (!TextUtils.isEmpty(toast)) {
            ToastUtils.show(this, toast);
        }
        // First tick one second after the start.
        timeText.postDelayed(ticker, 1000);
    }

    private void stopRecord() {
        // A second call, from the ticker at the limit, a button tap or releaseCamera, does
        // nothing.
        if (!recording) {
            return;
        }
        recording = false;
        timeText.removeCallbacks(ticker);
        try {
            // stop() throws when no valid data was recorded, e.g. when stopped right after
            // starting; the file is then deleted and the screen reset for another try.
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
            new File(videoPath).delete();
            recordBtn.setText(R.string.record_video_start);
            timeText.setText(getString(R.string.record_video_time, 0, duration));
            ToastUtils.show(this, R.string.record_video_failed);
            return;
        }
        releaseRecorder();
        recorded = true;
        recordBtn.setText(R.string.record_video_send);
        if (downTime > 0) {
            // downTime is in seconds; multiplying by 1000L gives milliseconds as a long.
            timeText.postDelayed(autoSend, downTime * 1000L);
        }
    }

    private void sendVideo() {
        // A manual send cancels a pending auto-send.
        timeText.removeCallbacks(autoSend);
        // A mini-kind thumbnail of the file; null when one can't be made, and then image_path is
        // null.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        Intent data = new Intent();
        data.putExtra("result_code", RESULT_RECORDED);
        data.putExtra("video_path", videoPath);
        data.putExtra("image_path", thumb == null ? null : FileUtils.saveBitmap("thumb", thumb));
        setResult(RESULT_OK, data);
        finish();
    }

    private void finishWith(int resultCode) {
        Intent data = new Intent();
        data.putExtra("result_code", resultCode);
        setResult(RESULT_OK, data);
        finish();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            // Gives the camera back to this activity after the recorder used it.
            camera.lock();
        }
    }

    private void releaseCamera() {
        if (recording) {
            stopRecord();
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Pending ticks and auto-sends are removed so they don't run after destroy; releaseCamera
        // does nothing more if surfaceDestroyed already released the camera.
        timeText.removeCallbacks(ticker);
        timeText.removeCallbacks(autoSend);
        releaseCamera();
        super.onDestroy();
    }
}
