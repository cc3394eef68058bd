/*
 * Gson type token whose getType() yields DataObject<Object> for parsing the envelope.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;

public final class ObjectTypeToken28 extends TypeToken<DataObject<Object>> {
}
