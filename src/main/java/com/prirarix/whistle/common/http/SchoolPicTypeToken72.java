/*
 * Gson type token whose getType() yields DataObject<SchoolPicBean>.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.SchoolPicBean;

public final class SchoolPicTypeToken72 extends TypeToken<DataObject<SchoolPicBean>> {
}
