package com.prirarix.whistle.module.notice.view;

import com.prirarix.whistle.common.app.BaseFragment;

/**
 * One list tab of the read-status screen of a sent notice.
 */
public abstract class BaseReadFragment extends BaseFragment {

    /**
     * Reloads the list from its first page.
     */
    public abstract void onRefresh();
}
