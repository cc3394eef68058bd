/*
 * Gives Gson the full generic type List of AppBean for parsing JSON arrays.
 */
package com.prirarix.whistle.module.appcenter.adapter;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.AppBean;

import java.util.List;

public final class AppBeanListTypeToken extends TypeToken<List<AppBean>> {
}
