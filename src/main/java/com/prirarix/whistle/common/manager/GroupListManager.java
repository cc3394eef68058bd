package com.prirarix.whistle.common.manager;

import com.prirarix.whistle.common.app.WhistleApplication;
import com.prirarix.whistle.common.db.PreferenceUtils;
import com.prirarix.whistle.common.entity.CustomOrgListBean;
import com.prirarix.whistle.common.http.HttpCallback;
import com.prirarix.whistle.common.http.HttpResponse2;
import com.prirarix.whistle.common.http.WhistleHttpApi;
import com.prirarix.whistle.common.utils.WhistleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's custom notice groups: loaded from the server, kept in memory and in the pref
 * "group_list" so they show at once on the next start.
 */
public class GroupListManager {
    public WhistleApplication application;
    /**
     * Final and filled in place, so anyone holding this list sees later changes without fetching
     * it again.
     */
    public final List<CustomOrgListBean.GroupInfo> groups = new ArrayList<>();

    public GroupListManager(WhistleApplication application) {
        this.application = application;
    }

    /**
     * The reply fills groups through WhistleHttpApi.getCustomGroupList.
     */
    public final void fetchGroupList() {
        WhistleHttpApi.getInstance().getCustomGroupList(new HttpCallback() {
            @Override
            public void onResponse(HttpResponse2 response) {
            }
        });
    }

    public final void notifyGroupListChanged() {
        // Call this after every change to groups, or the next start shows the list as last saved.
        PreferenceUtils.putString("group_list", WhistleUtils.gson.toJson(groups));
    }

    /**
     * Returns null when no group has this id.
     */
    public final CustomOrgListBean.GroupInfo getGroupInfo(String groupId) {
        for (CustomOrgListBean.GroupInfo group : groups) {
            // A null groupId matches no group. Each stored group must have an id, or this line
            // throws.
            if (group.getGroup_id().equals(groupId)) {
                return group;
            }
        }
        return null;
    }
}
