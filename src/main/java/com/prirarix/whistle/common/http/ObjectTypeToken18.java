/*
 * Gson type token for DataObject<Object>, leaving the payload as a generic Object.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;

public final class ObjectTypeToken18 extends TypeToken<DataObject<Object>> {
}
