/*
 * Hosts a ContactsFragment in the wrapper layout with the title bar hidden, and lets the fragment
 * hold back the back key.
 */
package com.prirarix.whistle.module.contact.view;

import android.os.Bundle;

import com.prirarix.whistle.R;
import com.prirarix.whistle.common.app.SwipeBackActivity;

public class ContactsActivity extends SwipeBackActivity {

    private ContactsFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideIphoneTitleBar();
        setHideIMEWithoutEt(true);
        setContentView(R.layout.activity_fm_wrapper);
        fragment = new ContactsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // While fragment.isReady() returns true the back press is swallowed; otherwise normal back
        // handling runs.
        if (fragment.isReady()) {
            return;
        }
        super.onBackPressed();
    }
}
