/*
 * When run, sets the application's startupDone flag to true.
 */
package com.prirarix.whistle.common.app;

public final class StartupDoneTask implements Runnable {
    final WhistleApplication application;

    public StartupDoneTask(WhistleApplication whistleApplication) {
        this.application = whistleApplication;
    }

    @Override
    public final void run() {
        this.application.startupDone = true;
    }
}
