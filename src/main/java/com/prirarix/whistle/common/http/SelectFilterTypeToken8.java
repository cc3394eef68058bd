/*
 * Gson type token for a DataObject carrying a List<SelectFilterBean>; WhistleHttpApi.getFilters
 * uses it.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.SelectFilterBean;

import java.util.List;

public final class SelectFilterTypeToken8 extends TypeToken<DataObject<List<SelectFilterBean>>> {
}
