/*
 * Gson type token for DataObject<QRCodeBean>, which WhistleHttpApi.getTimeLimitedStr uses as its
 * reply type.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.module.my_card.QRCodeBean;

public final class QRCodeTypeToken107 extends TypeToken<DataObject<QRCodeBean>> {
}
