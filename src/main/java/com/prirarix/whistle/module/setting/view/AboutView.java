package com.prirarix.whistle.module.setting.view;

import com.prirarix.baselib.swipeback.SwipeBackView;
import com.prirarix.whistle.common.entity.UpdateInfo;

/**
 * The About screen as its presenter sees it: the update state and dialog, and the logo taps that
 * lead to the school switch page.
 */
public interface AboutView extends SwipeBackView {

    void showUpdateState(boolean showUpdate);

    /**
     * Called once the logo taps lead on to the school switch page.
     */
    void openEggshell();

    void showDownloading();

    void showUpdateDialog(UpdateInfo updateInfo);

    /**
     * clickCount is the number of logo taps so far.
     */
    void showClickHint(int clickCount);
}
