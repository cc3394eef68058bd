/*
 * Gson type token whose getType() yields DataObject<GetAllSchoolAppResultBean>, keeping the
 * generic argument for parsing.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.GetAllSchoolAppResultBean;

public final class AllSchoolAppTypeToken19 extends TypeToken<DataObject<GetAllSchoolAppResultBean>> {
}
