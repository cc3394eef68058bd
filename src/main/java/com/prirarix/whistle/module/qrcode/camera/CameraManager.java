package com.prirarix.whistle.module.qrcode.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.prirarix.whistle.common.utils.DisplayUtils;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera for the QR scanner, shows its preview in portrait and hands single
 * preview frames to the decoder.
 */
public final class CameraManager {
    private final Context context;
    public Camera camera;
    public final ConfigManager configManager = new ConfigManager();
    private boolean previewing;

    /**
     * The preview size chosen for the screen (landscape, as the camera gives it).
     */
    public static final class ConfigManager {
        public Point cameraResolution;

        void configure(Context context, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            int screenWidth = DisplayUtils.getScreenWidth(context);
            // the preview is rotated to portrait, so its height faces the screen width
            Camera.Size best = parameters.getPreviewSize();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    // Strict "<" keeps the earlier size on a tie, and the search starts from the
                    // current preview size. For a screen 1080 wide, 1920x1080 (off by 0) beats
                    // 1280x720 (off by 360).
                    if (Math.abs(size.height - screenWidth) < Math.abs(best.height - screenWidth)) {
                        best = size;
                    }
                }
            }
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
            // Kept in the camera's landscape order; the frames' arg1 and arg2 carry these as width
            // and height.
            cameraResolution = new Point(best.width, best.height);
        }
    }

    public CameraManager(Context context) {
        this.context = context;
    }

    public boolean isOpen() {
        return camera != null;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        if (theCamera == null) {
            // Opens the first back-facing camera; null when the device has none.
            theCamera = Camera.open();
            if (theCamera == null) {
                throw new IOException("no camera");
            }
            camera = theCamera;
        }
        // A second call reuses the open camera and only rebinds the surface and settings.
        theCamera.setPreviewDisplay(holder);
        // Rotates only what is displayed; the frame data stays landscape.
        theCamera.setDisplayOrientation(90);
        configManager.configure(context, theCamera);
    }

    public void closeDriver() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            // The flag makes repeated start and stop calls harmless.
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // The pending one-shot callback is cleared first, so no frame arrives after the
            // preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Sends the next preview frame to the handler as message "what", with the frame width and
     * height as arg1 and arg2.
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            // One-shot: exactly one frame per request, so the receiver must request again for the
            // next.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    Point resolution = configManager.cameraResolution;
                    Message.obtain(handler, what, resolution.x, resolution.y, data).sendToTarget();
                }
            });
        }
    }
}
