/*
 * Gson type token for a DataObject carrying a QRUrl payload.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.QRUrl;

public final class CheckQRUrlStatusTypeToken20 extends TypeToken<DataObject<QRUrl>> {
}
