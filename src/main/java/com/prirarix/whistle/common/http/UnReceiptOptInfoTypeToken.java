package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.UnReceiptOptInfoList;

/**
 * 获取未回复的回执选项详细信息
 */
public final class UnReceiptOptInfoTypeToken extends TypeToken<DataObject<UnReceiptOptInfoList>> {
}
