package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.ReceiptOptInfoList;

/**
 * 获取回执选项详细信息
 */
public final class ReceiptOptInfoTypeToken extends TypeToken<DataObject<ReceiptOptInfoList>> {
}
