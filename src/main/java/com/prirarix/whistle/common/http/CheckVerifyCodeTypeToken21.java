package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.CheckVerifyCodeResult;

/**
 * 验证码验证
 */
public final class CheckVerifyCodeTypeToken21 extends TypeToken<DataObject<CheckVerifyCodeResult>> {
}
