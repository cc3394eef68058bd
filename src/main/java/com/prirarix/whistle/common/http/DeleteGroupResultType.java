/*
 * Gson type token for a DataObject whose payload is left as a plain Object.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;

public final class DeleteGroupResultType extends TypeToken<DataObject<Object>> {
}
