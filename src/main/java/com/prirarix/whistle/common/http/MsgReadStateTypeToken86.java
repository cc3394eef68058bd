/*
 * Gson type token for DataObject<MsgReadState>; WhistleHttpApi uses it for the unread and
 * unreceipted people lists.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.MsgReadState;

public final class MsgReadStateTypeToken86 extends TypeToken<DataObject<MsgReadState>> {
}
