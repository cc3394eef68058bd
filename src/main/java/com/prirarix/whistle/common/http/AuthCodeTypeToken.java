/*
 * Gson type token for DataObject<AuthCodeBean>, which WhistleHttpApi.useAuthCode uses to parse its
 * reply.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.AuthCodeBean;

public final class AuthCodeTypeToken extends TypeToken<DataObject<AuthCodeBean>> {
}
