/*
 * When run, sets the application's resumeAllowed flag back to true; lockResumeFor2Minutes posts it
 * with a two-minute delay.
 */
package com.prirarix.whistle.common.app;

public final class ResumeAllowedTask implements Runnable {
    final WhistleApplication application;

    public ResumeAllowedTask(WhistleApplication whistleApplication) {
        this.application = whistleApplication;
    }

    @Override
    public final void run() {
        this.application.resumeAllowed = true;
    }
}
