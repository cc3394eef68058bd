/*
 * Wraps another HttpCallback for paged organisation-tree requests. On success it writes the page
 * size, search text and offset given at construction into the returned OrgTreeBean, so whoever
 * receives the bean knows which page and query it belongs to. Every response, including failures,
 * is then forwarded unchanged.
 */
package com.prirarix.whistle.common.http;

import com.prirarix.whistle.common.entity.OrgTreeBean;

public final class OrgTreePagingCallback32 extends HttpCallback {
    public OrgTreePagingCallback32(String searchStr, int offset, HttpCallback callback) {
        // The page size is fixed at 100 here rather than taken from the caller.
        this.limit = 100;
        this.searchStr = searchStr;
        this.offset = offset;
        this.callback = callback;
    }

    @Override
    public void onResponse(HttpResponse2 response) {
        DataObject<OrgTreeBean> result = (DataObject<OrgTreeBean>) response.data;
        if (result.isOk()) {
            // The cast is redundant given the generic type, but it also means getData() must
            // return an OrgTreeBean.
            OrgTreeBean orgTreeBean = (OrgTreeBean) result.getData();
            orgTreeBean.setLimit(limit);
            orgTreeBean.setSearchStr(searchStr);
            orgTreeBean.setOffset(offset);
        }
        callback.onResponse(response);
    }

    private final HttpCallback callback;
    private final int limit;
    private final String searchStr;
    private final int offset;
}
