// Stand-in for the Tencent TBS browser engine SDK: written for this project, not the vendor's code.
package com.tencent.smtt.sdk;

import android.content.Context;

/**
 * Set-up of the browser engine. The stand-in has no engine of its own: the app's pages run in the
 * system WebView, which needs no set-up, so init reports at once that the system view is in use.
 */
public class QbSdk {

    /**
     * Told when the engine set-up is done.
     */
    public interface PreInitCallback {

        void onCoreInitFinished();

        /**
         * @param isX5Core false when pages use the system WebView
         */
        void onViewInitFinished(boolean isX5Core);
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        // Calls back before returning; the SDK does so later.
        callback.onCoreInitFinished();
        callback.onViewInitFinished(false);
    }
}
