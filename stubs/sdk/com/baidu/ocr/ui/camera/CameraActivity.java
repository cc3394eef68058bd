// Stand-in for the Baidu OCR SDK: written for this project, not the vendor's code.
package com.baidu.ocr.ui.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.WordSimple;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes a photo with the camera app into the extra "outputFilePath" and has its text recognised.
 * The stand-in has no recognition service: it reads the text a PNG photo carries in its iTXt
 * chunks, one line a line; a photo without text ends in onRecognizeError. Leaving the camera
 * closes the screen.
 */
public abstract class CameraActivity extends Activity {
    private static final int REQUEST_TAKE_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(getIntent().getStringExtra("outputFilePath")))), REQUEST_TAKE_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TAKE_PHOTO) {
            return;
        }
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        List<WordSimple> lines = new ArrayList<>();
        try (DataInputStream photo = new DataInputStream(new FileInputStream(getIntent().getStringExtra("outputFilePath")))) {
            byte[] signature = new byte[8];
            photo.readFully(signature);
            boolean png = new String(signature, 1, 3, StandardCharsets.US_ASCII).equals("PNG");
            while (png && photo.available() > 0) {
                byte[] chunk = new byte[photo.readInt()];
                byte[] type = new byte[4];
                photo.readFully(type);
                photo.readFully(chunk);
                photo.skipBytes(4);
                // keyword, compression flag and method (0: not compressed), language, translated
                // keyword, text
                String[] parts = new String(chunk, StandardCharsets.UTF_8).split("\0", 6);
                if ("iTXt".equals(new String(type, StandardCharsets.US_ASCII)) && parts.length == 6) {
                    for (String line : parts[5].split("\n")) {
                        lines.add(new WordSimple(line));
                    }
                }
            }
        } catch (IOException e) {
            onRecognizeError(new OCRError("photo unreadable: " + e.getMessage()));
            return;
        }
        if (lines.isEmpty()) {
            onRecognizeError(new OCRError("no text in the photo"));
        } else {
            onRecognizeResult(new GeneralResult(lines));
        }
    }

    protected abstract void onRecognizeResult(GeneralResult result);

    protected abstract void onRecognizeError(OCRError error);
}
