/*
 * Gson type token for DataObject<Object>, keeping the generic argument through getType().
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;

public final class ObjectTypeToken68 extends TypeToken<DataObject<Object>> {
}
