/*
 * Gson type token for DataObject<CheckStudentNumberBean>, which WhistleHttpApi.checkStudentNumber
 * uses as its reply type.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.CheckStudentNumberBean;

public final class CheckStudentNumberTypeToken54 extends TypeToken<DataObject<CheckStudentNumberBean>> {
}
