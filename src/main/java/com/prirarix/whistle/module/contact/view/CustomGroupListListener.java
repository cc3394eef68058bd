package com.prirarix.whistle.module.contact.view;

import com.prirarix.baselib.widget.WhistleLoadingView;
import com.prirarix.whistle.common.entity.CustomOrgListBean;
import com.prirarix.whistle.common.http.DataObject;
import com.prirarix.whistle.common.http.DefaultResponseListener;
import com.prirarix.whistle.common.http.HttpResponse2;

/**
 * Keeps the custom groups of the receiver picker's root list, then goes on to load the
 * authorities.
 */
final class CustomGroupListListener extends DefaultResponseListener {
    private final AuthoritySelectFragment fragment;

    CustomGroupListListener(AuthoritySelectFragment fragment, WhistleLoadingView loadingView, boolean showToast) {
        super(loadingView, showToast);
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(HttpResponse2 response) {
        // The loading view stays on until the authorities are loaded too.
        CustomOrgListBean customGroupList = (CustomOrgListBean) ((DataObject) response.data).getData();
        // A missing list leaves groups null, not empty. loadAuthority runs either way, so the root
        // list still loads.
        fragment.groups = customGroupList == null ? null : customGroupList.getGroup_info();
        fragment.loadAuthority();
    }
}
