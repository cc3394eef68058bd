/*
 * Gson type token for DataObject<OrgTreeBean>, which WhistleHttpApi.getUsrAuthorityList uses for
 * its reply.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.OrgTreeBean;

public final class OrgTreeTypeToken97 extends TypeToken<DataObject<OrgTreeBean>> {
}
