package com.prirarix.whistle.module.appcenter.view;

import com.prirarix.baselib.view.IView;
import com.prirarix.whistle.common.entity.AppBean;

import java.util.List;

/**
 * The "my apps" managing screen as MyAppManagerPresenter drives it.
 */
public interface AppManageView extends IView {

    /**
     * Shows the home block and the rest of the apps.
     */
    void showApps(List<AppBean> topApps, List<AppBean> bottomApps);

    /**
     * Shows the given text to the user.
     */
    void showToast(String text);

    /**
     * Called once the new order is saved.
     */
    void onSaved();
}
