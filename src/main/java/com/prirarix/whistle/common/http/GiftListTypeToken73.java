/*
 * Gson type token for a DataObject carrying a GiftList payload.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.GiftList;

public final class GiftListTypeToken73 extends TypeToken<DataObject<GiftList>> {
}
