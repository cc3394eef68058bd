/*
 * Gson type token whose getType() yields DataObject<UserLoginResult> for parsing login replies.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.UserLoginResult;

public final class UserLoginTypeToken38 extends TypeToken<DataObject<UserLoginResult>> {
}
