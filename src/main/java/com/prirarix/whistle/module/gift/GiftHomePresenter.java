package com.prirarix.whistle.module.gift;

import com.prirarix.baselib.view.BasePresenter;

/**
 * Presenter of the gift home; GiftHomeListener hands it the reply of getScore.
 */
public final class GiftHomePresenter<T extends GiftHomeView> extends BasePresenter<T> {
}
