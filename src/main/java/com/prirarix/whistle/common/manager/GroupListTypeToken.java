package com.prirarix.whistle.common.manager;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.CustomOrgListBean;

import java.util.List;

/**
 * Gson type of the stored custom group list.
 */
public final class GroupListTypeToken extends TypeToken<List<CustomOrgListBean.GroupInfo>> {
}
