/*
 * Gson type token for a DataObject carrying QRCodeInfoBean, with the generic type kept.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.QRCodeInfoBean;

public final class QRCodeInfoTypeToken3 extends TypeToken<DataObject<QRCodeInfoBean>> {
}
