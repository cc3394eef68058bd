/*
 * Gson type token for a DataObject whose payload is a List<ReceiptBean>;
 * WhistleHttpApi.setMsgReceiptState parses its reply with it.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.ReceiptBean;

import java.util.List;

public final class ReceiptListTypeToken7 extends TypeToken<DataObject<List<ReceiptBean>>> {
}
