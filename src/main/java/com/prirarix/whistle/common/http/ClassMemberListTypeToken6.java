/*
 * Gson type token for DataObject<ClassMemberListBean>, which WhistleHttpApi.getClassMembers uses
 * to parse its reply.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.ClassMemberListBean;

public final class ClassMemberListTypeToken6 extends TypeToken<DataObject<ClassMemberListBean>> {
}
