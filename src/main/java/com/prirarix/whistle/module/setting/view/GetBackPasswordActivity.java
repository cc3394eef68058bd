package com.prirarix.whistle.module.setting.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.IphoneTitleBarActivity;
import com.prirarix.whistle.common.entity.UserBean;

/**
 * Password recovery, opened from the login screen: hosts the steps of GetBackPasswordStepFragment,
 * each added above the one before, and keeps what the steps learn about the account.
 */
public class GetBackPasswordActivity extends IphoneTitleBarActivity {

    int containerId;
    FragmentManager fragmentManager;

    /**
     * These fields are package-private so the step fragments in this package can read and fill
     * them. They live only as long as this activity.
     */
    String studentNumber;
    UserBean userInfo;
    String enteredPhone;
    boolean hasVerifyPhone = false;
    private TextView backTextView;

    public static void start(Context context, String studentNumber) {
        Intent intent = new Intent(context, GetBackPasswordActivity.class);
        intent.putExtra("student_number", studentNumber);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps are not restored: they have no empty constructor and read the user and phone
        // kept in this activity, which are not saved.
        super.onCreate(null);
        setContentView(R.layout.activity_get_back_password_layout);
        setIphoneTitle(R.string.get_back_password);

        studentNumber = getIntent().getStringExtra("student_number");
        containerId = R.id.container;
        fragmentManager = getSupportFragmentManager();
        // The first step is added without a back stack entry, so the back stack counts only the
        // later steps.
        fragmentManager.beginTransaction().add(containerId, new GetBackPasswordStepFragment(1)).commit();
    }

    @Override
    protected View createLeftView() {
        // generateDefaultLeftView must return a TextView, since setBackButtonText changes its
        // text.
        backTextView = (TextView) generateDefaultLeftView();
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        return backTextView;
    }

    void setBackButtonText(int resId) {
        backTextView.setText(resId);
    }

    /**
     * A later step goes back to the one below it; the first step closes the screen.
     */
    private void handleBack() {
        // The count is taken before the pop. A count of 1 means the pop returns to the first step,
        // so the label becomes back_to. A larger count leaves a later step on top, so the label
        // stays pre_step.
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0) {
            fragmentManager.popBackStack();
            setBackButtonText(count == 1 ? R.string.back_to : R.string.pre_step);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same path as the title button, so it also steps back one
        // page at a time.
        handleBack();
    }
}
