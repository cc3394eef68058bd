/*
 * Application subclass whose only change is supplying a BranchConfig when the base application
 * asks for its feedback configuration.
 */
package com.fenvolix.school;

import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.feedback.FeedbackConfig;

public class BranchApplication extends WhistleApplication {
    @Override
    public final FeedbackConfig createDatabaseHelper() {
        return new BranchConfig();
    }
}
