/*
 * Gson type token for DataObject<Object>, which WhistleHttpApi.setWebScanStatus uses as its reply
 * type.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;

public final class SetWebScanStatusType extends TypeToken<DataObject<Object>> {
}
