/*
 * Gson type token whose getType() yields DataObject<UnReceiptOptInfoList> for response parsing.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.UnReceiptOptInfoList;

public final class ReceiptOptInfoType extends TypeToken<DataObject<UnReceiptOptInfoList>> {
}
