/*
 * Gson type token for the DataObject<SendGiftList> envelope, with the generic argument kept.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.SendGiftList;

public final class SendGiftListTypeToken77 extends TypeToken<DataObject<SendGiftList>> {
}
