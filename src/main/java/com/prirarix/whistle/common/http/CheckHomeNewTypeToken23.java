/*
 * Gson type token for the DataObject<CheckHomeNewResult> envelope, so Gson builds the nested bean.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.CheckHomeNewResult;

public final class CheckHomeNewTypeToken23 extends TypeToken<DataObject<CheckHomeNewResult>> {
}
