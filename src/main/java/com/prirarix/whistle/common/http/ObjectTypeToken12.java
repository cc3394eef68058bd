/*
 * Gson type token for a DataObject envelope with an untyped Object payload.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;

public final class ObjectTypeToken12 extends TypeToken<DataObject<Object>> {
}
