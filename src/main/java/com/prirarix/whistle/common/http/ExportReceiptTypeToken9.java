/*
 * Gson type token whose getType() yields DataObject<ExportReceiptResult> for parsing.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.ExportReceiptResult;

public final class ExportReceiptTypeToken9 extends TypeToken<DataObject<ExportReceiptResult>> {
}
