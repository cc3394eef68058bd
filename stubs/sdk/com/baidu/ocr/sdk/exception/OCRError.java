// Stand-in for the Baidu OCR SDK: written for this project, not the vendor's code.
package com.baidu.ocr.sdk.exception;

/**
 * Why a recognition failed.
 */
public class OCRError extends Exception {

    public OCRError(String message) {
        super(message);
    }
}
