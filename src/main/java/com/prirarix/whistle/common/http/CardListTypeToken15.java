package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.CardListResultBean;

/**
 * 卡片列表
 */
final class CardListTypeToken15 extends TypeToken<DataObject<CardListResultBean>> {
}
