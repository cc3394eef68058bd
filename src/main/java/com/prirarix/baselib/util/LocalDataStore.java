/*
 * Stores booleans and Gson-serialized lists in the app-private preferences file named by
 * LOCAL_DATA. Writes use commit, which saves synchronously before returning.
 */
package com.prirarix.baselib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 本地存储工具类
 */

public final class LocalDataStore {

	private final static String LOCAL_DATA = "local_data";
	private static Gson gson = new Gson();

	/**
	 * 获取Boolean类型的数据 默认值为true
	 * @param context
	 * @param key
	 * @return
	 */
	public static boolean getBoolean2(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(LOCAL_DATA,
				Context.MODE_PRIVATE);
		// A key that was never written reads as true.
		return sp.getBoolean(key, true);
	}

	/**
	 * 添加或更新boolean类型的数据
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void putBoolean(Context context, String key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences(LOCAL_DATA,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * 添加或更新list
	 * @param context
	 * @param key
	 * @param list
	 * @param <T>
	 */
	public static <T> void putList(Context context, String key, List<T> list){
		SharedPreferences sp = context.getSharedPreferences(LOCAL_DATA, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The whole list is kept as one JSON string under the key, replacing any previous value.
		editor.putString(key, gson.toJson(list));
		editor.commit();
	}

	/**
	 * 获取list 默认值为null
	 * @param context
	 * @param key
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T extends List> T getList(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(LOCAL_DATA,
				Context.MODE_PRIVATE);
		// A key that was never written, or holds an empty string, gives null rather than an empty
		// list.
		String jsonData = sp.getString(key, "");
		if(TextUtils.isEmpty(jsonData)){
			return null;
		}
		Type type = new TypeToken<T>() {
		}.getType();
		T list = gson.fromJson(jsonData,type);
		return list;
	}
}
