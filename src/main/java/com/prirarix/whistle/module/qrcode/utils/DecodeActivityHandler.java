package com.prirarix.whistle.module.qrcode.utils;

import android.os.Handler;
import android.os.Message;

import com.google.zxing.Result;
import com.prirarix.whistle.R;
import com.prirarix.whistle.module.qrcode.camera.CameraManager;
import com.prirarix.whistle.module.qrcode.decode.DecodeWorkerThread;
import com.prirarix.whistle.module.qrcode.decode.ScanQrCodeDecoder;
import com.prirarix.whistle.module.qrcode.view.QRDecodeActivity;

/**
 * The scan screen's handler on the main thread. With a camera it keeps asking the decode worker
 * for frames until one decodes; it also takes the result of decoding an album photo.
 */
public final class DecodeActivityHandler extends Handler {

    /**
     * PREVIEW while camera frames are being requested; SUCCESS after a code is found; DONE when
     * there is no camera.
     */
    public enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final QRDecodeActivity activity;
    public CameraManager cameraManager;
    public DecodeWorkerThread decodeThread;
    public State state;

    public DecodeActivityHandler(QRDecodeActivity activity, CameraManager cameraManager, int mode) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeWorkerThread(activity, mode);
        decodeThread.start();
        cameraManager.startPreview();
        requestFrame();
    }

    /**
     * Without a camera: only album photo results arrive.
     */
    public DecodeActivityHandler(QRDecodeActivity activity, int mode) {
        this.activity = activity;
        // DONE sends any decode_failed to the album-photo branch, which needs no camera or worker.
        state = State.DONE;
    }

    private void requestFrame() {
        state = State.PREVIEW;
        cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
    }

    @Override
    public void handleMessage(Message message) {
        // With an open camera it resumes asking for frames; otherwise the activity starts the
        // preview again.
        if (message.what == R.id.restart_preview) {
            if (cameraManager != null && cameraManager.isOpen()) {
                requestFrame();
            } else {
                activity.startPreview();
            }
        } else if (message.what == R.id.decode_succeeded) {
            // Leaving PREVIEW ends the frame loop: no further frames are requested.
            state = State.SUCCESS;
            dismissLoading();
            new ScanQrCodeDecoder(activity).decode((Result) message.obj);
        } else if (message.what == R.id.decode_failed) {
            if (state == State.PREVIEW) {
                // this frame had no code: try the next one
                requestFrame();
            } else {
                // an album photo without a code
                dismissLoading();
                new ScanQrCodeDecoder(activity).showDecodeFailed();
                activity.startPreview();
            }
        }
    }

    private void dismissLoading() {
        // No loading dialog exists while scanning from the camera.
        if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
            activity.loadingDialog.dismiss();
        }
    }
}
