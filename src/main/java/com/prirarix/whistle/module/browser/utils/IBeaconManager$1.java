package com.prirarix.whistle.module.browser.utils;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Result of the request to turn Bluetooth on: binds the beacon search when the user agreed.
 */
public class IBeaconManager$1 implements PreferenceManager.OnActivityResultListener {
    private IBeaconManager manager;
    private IBeaconManager.BeaconCallback callback;

    public IBeaconManager$1(IBeaconManager manager, IBeaconManager.BeaconCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1111 is handled. Returning false leaves any other result to other
        // listeners.
        if (requestCode != 1111) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            // Binding leads to onBeaconServiceConnect, which starts ranging and calls onSuccess.
            manager.beaconManager.bind(manager);
        } else {
            // A refusal reports failure at once, without binding.
            callback.onFailed();
        }
        return true;
    }
}
