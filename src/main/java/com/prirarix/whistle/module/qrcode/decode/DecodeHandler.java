/*
 * Runs on the decode worker's looper. It takes raw camera preview frames, turns each a quarter
 * turn, crops it to the activity's framing rectangle and hands the crop to a ZXing reader set up
 * with the hints given at construction. Every frame it processes is answered on the activity's
 * handler with a success message carrying the Result, or with a failure message. A quit message
 * stops all further handling and ends the looper, so it is the last message acted on.
 */
package com.prirarix.whistle.module.qrcode.decode;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.prirarix.whistle.R;
import com.prirarix.whistle.module.qrcode.camera.CameraManager;
import com.prirarix.whistle.module.qrcode.utils.DecodeActivityHandler;
import com.prirarix.whistle.module.qrcode.view.QRDecodeActivity;

import java.util.Map;

public final class DecodeHandler extends Handler {
    private final QRDecodeActivity activity;
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Cleared only by the quit message; once false, every later message is ignored, including
     * frames still queued.
     */
    private boolean running = true;

    public DecodeHandler(QRDecodeActivity activity, Map<DecodeHintType, Object> map) {
        this.reader.setHints(map);
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        if (this.running) {
            if (message.what == R.id.decode) {
                // message.obj must be the frame's byte array; the dimensions used to rotate it
                // come from the camera's current preview size, not from the message arguments.
                byte[] data = (byte[]) message.obj;
                int frameWidth = message.arg1;
                decode(data, message.arg2);
            } else if (message.what == R.id.quit) {
                this.running = false;
                Looper.myLooper().quit();
            }
        }
    }

    private void decode(byte[] data, int frameHeight) {
        Result result;
        CameraManager cameraManager = this.activity.cameraManager;
        // size is dereferenced right below, so a frame arriving after the camera is closed is dropped.
        Camera.Size size = cameraManager.camera != null ? cameraManager.camera.getParameters().getPreviewSize() : null;
        if (size == null) {
            return;
        }
        // rotate the preview frame by 90 degrees
        byte[] rotated = new byte[data.length];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Pixel (x, y) moves to row x, column height - y - 1 of a frame that is height
                // pixels wide. For a 4x2 frame, data[1] (x=1, y=0) lands at 2*1 + 2 - 0 - 1 = 3,
                // which is row 1, column 1. Only the first width*height bytes are moved, and the
                // rest of rotated stays zero.
                rotated[(size.height * x) + (size.height - y) - 1] = data[(size.width * y) + x];
            }
        }
        // Width and height swap so they describe the rotated frame, which the framing rectangle's
        // coordinates are measured against.
        int swap = size.width;
        size.width = size.height;
        size.height = swap;
        int width = size.width;
        int height = size.height;
        Rect framingRect = this.activity.framingRect;
        PlanarYUVLuminanceSource source;
        if (framingRect == null) {
            source = null;
        } else {
            // The crop must lie inside the rotated width and height, or the ZXing constructor
            // rejects it.
            source = new PlanarYUVLuminanceSource(rotated, width, height, framingRect.left, framingRect.top, framingRect.width(), framingRect.height(), false);
        }
        if (source != null) {
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                result = this.reader.decodeWithState(binaryBitmap);
            } catch (ReaderException e) {
                result = null;
            } finally {
                // Resetting in finally clears the state kept by decodeWithState, so the next frame
                // starts fresh whether this one decoded or threw.
                this.reader.reset();
            }
        } else {
            result = null;
        }
        DecodeActivityHandler handler = this.activity.decodeHandler;
        // Each frame read from an open camera produces exactly one success or failure message, so the activity can request
        // the next frame; nothing is sent when the activity handler is gone.
        if (result == null) {
            if (handler != null) {
                Message.obtain(handler, R.id.decode_failed).sendToTarget();
            }
        } else if (handler != null) {
            Message.obtain(handler, R.id.decode_succeeded, result).sendToTarget();
        }
    }
}
