/*
 * Gson type token whose getType() gives DataObject<CardResultBean> for response parsing.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.CardResultBean;

public final class CardResultTypeToken4 extends TypeToken<DataObject<CardResultBean>> {
}
