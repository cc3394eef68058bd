package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.GetMessageInfoResult;

/**
 * 获取消息列表详细信息
 */
public final class MsgInfoTypeToken extends TypeToken<DataObject<GetMessageInfoResult>> {
}
