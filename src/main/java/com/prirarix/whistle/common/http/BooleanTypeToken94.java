/*
 * Gson type token for a DataObject whose payload is a single Boolean.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;

public final class BooleanTypeToken94 extends TypeToken<DataObject<Boolean>> {
}
