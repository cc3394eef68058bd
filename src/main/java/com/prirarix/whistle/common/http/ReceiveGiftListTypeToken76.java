/*
 * Gson type token for the DataObject<ReceiveGiftList> envelope, keeping the nested generic type.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.ReceiveGiftList;

public final class ReceiveGiftListTypeToken76 extends TypeToken<DataObject<ReceiveGiftList>> {
}
