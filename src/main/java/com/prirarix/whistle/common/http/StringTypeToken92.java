/*
 * Gson type token for a DataObject whose payload is a single String.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;

public final class StringTypeToken92 extends TypeToken<DataObject<String>> {
}
