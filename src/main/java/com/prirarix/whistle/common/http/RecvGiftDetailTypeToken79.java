/*
 * Gson type token for a DataObject carrying a RecvGiftDetail payload.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.RecvGiftDetail;

public final class RecvGiftDetailTypeToken79 extends TypeToken<DataObject<RecvGiftDetail>> {
}
