/*
 * Owns a dedicated thread with its own looper, on which a DecodeHandler runs, and builds the hints
 * that limit which barcode formats that handler tries. Callers start the thread and then call
 * getHandler, which blocks until run has created the handler, so frames can be posted to it. The
 * handler's quit message ends the loop and with it the thread.
 */
package com.prirarix.whistle.module.qrcode.decode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.prirarix.whistle.module.qrcode.view.QRDecodeActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public final class DecodeWorkerThread extends Thread {
    private final QRDecodeActivity activity;
    private Set<BarcodeFormat> industrialFormats;
    private Handler handler;
    private final Map<DecodeHintType, Object> hints;
    private final CountDownLatch latch;
    private Set<BarcodeFormat> oneDFormats;
    private Set<BarcodeFormat> productFormats;
    private Set<BarcodeFormat> qrCodeFormats;

    public DecodeWorkerThread(QRDecodeActivity activity, int mode) {
        this.activity = activity;
        this.latch = new CountDownLatch(1);
        this.hints = new EnumMap(DecodeHintType.class);
        this.productFormats = EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);
        this.industrialFormats = EnumSet.of(BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);
        // The 1D set is the union of the product and industrial sets, built by copying so that
        // productFormats itself is not changed.
        this.oneDFormats = EnumSet.copyOf(this.productFormats);
        this.oneDFormats.addAll(this.industrialFormats);
        this.qrCodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);
        // AZTEC and PDF_417 are always tried. Mode 256 adds every 1D format, 512 adds QR_CODE, 768
        // adds both, and any other mode leaves just those two.
        Collection formats = new ArrayList();
        formats.addAll(EnumSet.of(BarcodeFormat.AZTEC));
        formats.addAll(EnumSet.of(BarcodeFormat.PDF_417));
        switch (mode) {
            case 256:
                formats.addAll(this.oneDFormats);
                break;
            case 512:
                formats.addAll(this.qrCodeFormats);
                break;
            case 768:
                formats.addAll(this.oneDFormats);
                formats.addAll(this.qrCodeFormats);
                break;
        }
        this.hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
    }

    /**
     * Waits on the latch counted down in run, so the returned handler is bound to this thread's
     * looper. If the wait is interrupted, the field is returned as it stands, which is null when
     * run has not yet reached its countdown.
     */
    public final Handler getHandler() {
        try {
            this.latch.await();
        } catch (InterruptedException e) {
        }
        return this.handler;
    }

    @Override
    public final void run() {
        // Looper.prepare must come before creating the handler, because a Handler binds to the
        // calling thread's looper. The latch opens only once the handler exists, and loop then
        // blocks until quit.
        Looper.prepare();
        this.handler = new DecodeHandler(this.activity, this.hints);
        this.latch.countDown();
        Looper.loop();
    }
}
