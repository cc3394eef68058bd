/*
 * Gson type token for DataObject<Object>, which WhistleHttpApi.unbindService uses as its reply
 * type.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;

public final class UnbindServiceTypeToken extends TypeToken<DataObject<Object>> {
}
