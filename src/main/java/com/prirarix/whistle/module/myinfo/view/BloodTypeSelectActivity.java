/*
 * Shows five blood-type options as check-mark images and returns the chosen one to the caller.
 * onCreate pre-selects the option whose code matches the incoming KEY_BLOOD_TYPE extra.
 * changeBloodType updates the bloodType field and the marks when a container is tapped. The
 * title-bar finish button hands bloodType back as the TextContent extra with RESULT_OK, and back
 * returns RESULT_CANCELED.
 */
package com.prirarix.whistle.module.myinfo.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;

import java.util.ArrayList;
import java.util.List;

public class BloodTypeSelectActivity extends SwipeBackActivity {

    private ImageView aImageView, bImageView, oImageView, abImageView, otherImageView;
    /**
     * Holds the five images in the order onCreate adds them; selectBloodImage walks this list so
     * that only one mark shows as checked.
     */
    private List<ImageView> bloodImageViews = new ArrayList<ImageView>();
    /**
     * Holds the current code: "A", "B", "O", "AB" or "其他". onCreate replaces it with the incoming
     * extra, which is null when the extra is absent.
     */
    private String bloodType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_select_layout);
        setIphoneTitle(R.string.friend_info_bloodtype);
        aImageView = (ImageView) findViewById(R.id.blood_a);
        bImageView = (ImageView) findViewById(R.id.blood_b);
        oImageView = (ImageView) findViewById(R.id.blood_o);
        abImageView = (ImageView) findViewById(R.id.blood_ab);
        otherImageView = (ImageView) findViewById(R.id.blood_other);

        bloodImageViews.add(aImageView);
        bloodImageViews.add(bImageView);
        bloodImageViews.add(oImageView);
        bloodImageViews.add(abImageView);
        bloodImageViews.add(otherImageView);

        bloodType = getIntent().getStringExtra("KEY_BLOOD_TYPE");

        // An empty or unrecognised code leaves all five images as the layout draws them. Matching
        // is case-sensitive, so "a" selects nothing.
        if (!TextUtils.isEmpty(bloodType)) {
            if (bloodType.equals("A")) {
                selectBloodImage(aImageView);
            } else if (bloodType.equals("B")) {
                selectBloodImage(bImageView);
            } else if (bloodType.equals("O")) {
                selectBloodImage(oImageView);
            } else if (bloodType.equals("AB")) {
                selectBloodImage(abImageView);
            } else if (bloodType.equals("其他")) {
                selectBloodImage(otherImageView);
            }
        }

    }

    /**
     * Maps the tapped container's id to a code and its image; any other id changes neither the
     * field nor the marks.
     */
    public void changeBloodType(View v) {
        int viewId = v.getId();
        if (viewId == R.id.blood_a_container) {
            bloodType = "A";
            selectBloodImage(aImageView);
        } else if (viewId == R.id.blood_b_container) {
            bloodType = "B";
            selectBloodImage(bImageView);
        } else if (viewId == R.id.blood_o_container) {
            bloodType = "O";
            selectBloodImage(oImageView);
        } else if (viewId == R.id.blood_ab_container) {
            bloodType = "AB";
            selectBloodImage(abImageView);
        } else if (viewId == R.id.blood_other_container) {
            bloodType = "其他";
            selectBloodImage(otherImageView);
        }
    }

    /**
     * Compares by reference, so it needs one of the five image fields; any other view unchecks all
     * five.
     */
    private void selectBloodImage(ImageView view) {
        for (ImageView imageView : bloodImageViews) {
            if (view == imageView) {
                imageView.setImageResource(R.drawable.vote_single_checked);
            } else {
                imageView.setImageResource(R.drawable.vote_unchecked);
            }
        }
    }

    @Override
    protected View createLeftView() {
        return generateDefaultLeftView();
    }

    @Override
    public final void onBackPressed() {
        // Marks the result as cancelled before the default back handling finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected View createRightView() {
        TextView rightView = generateTextRightView(getString(R.string.finish));
        rightView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copies every extra of the launching intent, including KEY_BLOOD_TYPE, and then
                // adds TextContent, so the caller gets the original value alongside the new one.
                Intent intent = new Intent();
                intent.putExtras(getIntent());
                intent.putExtra("TextContent", bloodType);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        return rightView;
    }
}
