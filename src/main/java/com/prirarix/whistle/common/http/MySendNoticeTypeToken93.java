/*
 * Gson type token whose getType() yields DataObject<MySendNoticeList> for response parsing.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.MySendNoticeList;

public final class MySendNoticeTypeToken93 extends TypeToken<DataObject<MySendNoticeList>> {
}
