/*
 * Builds the campus card screen from the current user and the cloud config, then asks the server
 * for a time-limited string and draws it, joined to the config's QR url, as a QR bitmap. onCreate
 * fills the texts, head and background once and runs refreshQRCode. Each tap on the code image
 * runs refreshQRCode again, and its callback replaces the bitmap on success or shows a toast and
 * keeps the old image on failure. The background comes from a per-identity image when the school
 * set a non-empty one, else from the single campus card image.
 */
package com.prirarix.whistle.module.my_card;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prirarix.baselib.swipeback.SwipeBackPresenter;
import com.prirarix.baselib.swipeback.SwipeBackView;
import com.prirarix.baselib.util.UiUtils;
import com.prirarix.baselib.widget.ToastUtils;
import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;
import com.prirarix.whistle.common.entity.CloudConfig;
import com.prirarix.whistle.common.entity.UserBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.imageloader.ImageLoaderUtils;
import com.prirarix.whistle.common.widget.CustomHeadView;

/**
 * The user's campus card: name, student number, school and head on the identity's card
 * background, with a QR code of the configured QR url and a time-limited string the server issued
 * for this user. Scanning it shows this user's card; tapping the code fetches a fresh string.
 */
public class MyCardActivity extends SwipeBackActivity<SwipeBackView, SwipeBackPresenter<SwipeBackView>>
        implements View.OnClickListener {

    /**
     * Target of every QR bitmap; assigned in onCreate before the first refreshQRCode so the
     * callback always finds it set.
     */
    private ImageView qrCodeImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIphoneTitle(R.string.my_card_title);
        setContentView(R.layout.activity_my_card);
        UserBean user = app.getCurrentUser();
        CloudConfig cloudConfig = app.cloudConfig;
        ((CustomHeadView) $(R.id.chv_my_card_head)).setUser(user);
        ((TextView) $(R.id.tv_my_card_name)).setText(user.getName());
        ((TextView) $(R.id.tv_my_card_number)).setText(getString(R.string.my_card_student_number, user.getStudent_number()));
        ((TextView) $(R.id.tv_my_card_school)).setText(cloudConfig.getName());

        // the identity's own background when the school set one, else the school's single card
        String background = cloudConfig.getCampuscard_bgd_img();
        // Per-identity backgrounds; when this is null the single campus card image set just above
        // is used.
        CloudConfig.SchoolCardBg cardBg = cloudConfig.getCampuscard_bgd_img_new();
        if (cardBg != null) {
            // Teacher is tested before student, so a user for whom both hold gets the teacher
            // image; a user who is neither gets the other image.
            String identityBg = user.isTeacher() ? cardBg.getTeacher_bkg_img()
                    : user.isStudent() ? cardBg.getStudent_bkg_img() : cardBg.getOther_bkg_img();
            // An empty or null image for this identity keeps the fallback, e.g. a school that set
            // only the student image shows the single card image to teachers.
            if (!TextUtils.isEmpty(identityBg)) {
                background = identityBg;
            }
        }
        ImageLoaderUtils.displayImage((ImageView) $(R.id.iv_my_card_bg), background);

        // The click listener is set before the first request, so a tap while that request is
        // pending starts another one.
        qrCodeImage = $(R.id.iv_my_card_qrcode);
        qrCodeImage.setOnClickListener(this);
        refreshQRCode();
    }

    @Override
    protected View createLeftView() {
        return super.generateDefaultLeftView();
    }

    @Override
    public void onClick(View view) {
        refreshQRCode();
    }

    private void refreshQRCode() {
        WhistleHttpApi.getInstance().getTimeLimitedStr(new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 response) {
                // The payload is read as a DataObject wrapping a QRCodeBean; a null wrapper, a
                // not-ok status and a missing bean all end in the same toast with the previous
                // image left in place.
                DataObject<QRCodeBean> dataObject = (DataObject<QRCodeBean>) response.data;
                if (dataObject == null || !dataObject.isOk() || dataObject.getData() == null) {
                    ToastUtils.show(MyCardActivity.this, R.string.my_card_qrcode_failed);
                    return;
                }
                // A trailing slash is added only when missing, so a url ending in "card" becomes
                // "card/" plus the short string, and one already ending in "card/" is not doubled.
                String qrUrl = app.cloudConfig.getQRUrl();
                // the scanner reads the short string as whatever follows the last "/"
                String text = (qrUrl.endsWith("/") ? qrUrl : qrUrl + "/") + dataObject.getData().getShort_url();
                // One side in pixels, used both for the encoder and the bitmap so the matrix and
                // the pixel array match; at a density of 3 this is 600, giving 360000 pixels.
                int size = UiUtils.dpToPx(MyCardActivity.this, 200);
                try {
                    BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
                    int[] pixels = new int[size * size];
                    for (int y = 0; y < size; y++) {
                        for (int x = 0; x < size; x++) {
                            // Row-major fill: module (x, y) goes to index y * size + x, the layout
                            // createBitmap reads with the stride equal to the width.
                            pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                        }
                    }
                    qrCodeImage.setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888));
                } catch (WriterException e) {
                    // An encode failure shows the same toast as a failed request, and the old
                    // image stays.
                    ToastUtils.show(MyCardActivity.this, R.string.my_card_qrcode_failed);
                }
            }
        });
    }
}
