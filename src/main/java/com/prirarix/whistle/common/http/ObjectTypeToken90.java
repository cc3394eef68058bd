/*
 * Gson type token that describes DataObject<Object> for response parsing.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;

public final class ObjectTypeToken90 extends TypeToken<DataObject<Object>> {
}
