// Stand-in for the Baidu OCR SDK: written for this project, not the vendor's code.
package com.baidu.ocr.ui.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.GeneralResult;

/**
 * Takes a photo with the camera app and has its text recognised. The stand-in has no recognition
 * service, so each photo taken ends in onRecognizeError; leaving the camera closes the screen.
 */
public abstract class CameraActivity extends Activity {
    private static final int REQUEST_TAKE_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TAKE_PHOTO) {
            return;
        }
        if (resultCode == RESULT_OK) {
            onRecognizeError(new OCRError("no text recognition service"));
        } else {
            finish();
        }
    }

    protected abstract void onRecognizeResult(GeneralResult result);

    protected abstract void onRecognizeError(OCRError error);
}
