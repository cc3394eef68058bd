/*
 * Null-tolerant read and write helpers for org.json objects. The put methods skip a null target
 * and print, rather than throw, a JSONException; the get methods return null or a caller default
 * when the object, the key or a convertible value is missing. getObjectList turns a JSON array
 * into model objects through a public static CREATOR field found by reflection, the reverse of
 * putObject's use of JsonConvertible.
 */
package com.prirarix.baselib.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject 读写辅助方法。
 */
public final class JsonHelper {

    public final static boolean putBoolean(JSONObject jsonObject,String key,Boolean value){
        // Returns true only when the value was stored; a null jsonObject gives false.
        boolean result = false;
        if(jsonObject!=null){
            try {
                jsonObject.put(key, value);
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * 方便将List或JsonConvertible添加到json对象
     * @param json
     * @param key
     * @param value 如果是JsonConvertible 将直接将其转为JSONObject
     *     如果是List 其元素如果实现了JsonConvertible 也将其转为JSONObject
     *     否则直接使用toString()转为String  然后吧这个String放到JSONArray中
     */
    @SuppressWarnings("unchecked")
    public final static boolean putObject(JSONObject json, String key, Object value) {
        // Each element becomes a JSONObject if it is JsonConvertible, otherwise its toString(), so
        // a list holding the integer 1 and a convertible item becomes ["1", {...}].
        if(value instanceof List){
            List list = (List) value;
            if(list == null){
                System.out.println("putArrayListToJSONObject   list is null!");
                return false;
            }
            JSONArray array = new JSONArray();
            Iterator iter = list.iterator();
            while(iter.hasNext()){
                Object obj = iter.next();
                Object o = null;
                if(obj instanceof JsonConvertible){
                    o = ((JsonConvertible) obj).toJSONObject();
                }else{
                    o = obj.toString();
                }
                array.put(o);
            }
            // From here the value is a JSONArray, so the JsonConvertible check below only applies
            // to values that were not lists.
            value = array;
        }
        if(value instanceof JsonConvertible){//如果是实现Json接口的对象 自动获取JSONObject
            value = ((JsonConvertible) value).toJSONObject();
        }
        try {
            json.put(key, value);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 这个方法是不会被抛出异常
     * @param jsonObject
     * @param key
     * @param value
     */
    public static void putInt(JSONObject jsonObject,String key,int value){
        if(jsonObject!=null){
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 这个方法是不会被抛出异常
     * @param jsonObject
     * @param key
     * @param value
     */
    public static void putDouble(JSONObject jsonObject,String key,double value){
        if(jsonObject==null){
            return;
        }
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 这个方法是不会被抛出异常
     * @param jsonObject
     * @param key
     * @param value
     */
    public static void putString(JSONObject jsonObject,String key,String value){
        // A null value is skipped, leaving any existing entry for the key in place.
        if(jsonObject!=null&&value!=null){
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 这个方法是不会被抛出异常
     *
     * @param jsonObject
     * @param key
     * @return
     */
    public static String getString(JSONObject jsonObject, String key) {
        String result = null;
        Object value = null;
        if (jsonObject != null && jsonObject.has(key)) {
            try {
                // isNull covers both a missing key and JSON null; getString coerces other types,
                // so a stored number 5 comes back as "5".
                value = jsonObject.isNull(key) ? null : jsonObject.getString(key);
                result = value == null||value==JSONObject.NULL ? null : value.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 这个方法是不会被抛出异常
     *
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public static long getLong(JSONObject jsonObject, String key,
            long defaultValue) {
        long result = defaultValue;
        if (jsonObject != null && jsonObject.has(key)) {
            try {
                result = jsonObject.getLong(key);
            } catch (JSONException e) {
                try {
                    Object value = jsonObject.get(key);
                    // Either way defaultValue is returned: an empty string returns it without
                    // printing, while a value such as "abc" prints the trace first.
                    if (value != null && value instanceof String && ((String) value).equals("")) {
                        return defaultValue;
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 这个方法是不会被抛出异常
     *
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public static boolean getBoolean(JSONObject jsonObject, String key,
            boolean defaultValue) {
        boolean result = defaultValue;
        if (jsonObject != null && jsonObject.has(key)) {
            try {
                result = jsonObject.getBoolean(key);
            } catch (JSONException e) {
                try {
                    Object value = jsonObject.get(key);
                    // Same rule as getLong: getBoolean accepts true/false values and their
                    // strings, an empty string returns defaultValue quietly, and anything else
                    // returns it after printing.
                    if (value != null && value instanceof String && ((String) value).equals("")) {
                        return defaultValue;
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 这个方法是不会被抛出异常
     * @param jsonObject
     * @param key
     * @param defaultValue
     * @return
     */
    public static int getInt(JSONObject jsonObject,String key,int defaultValue){
        int result = defaultValue;
        if(jsonObject!=null&&jsonObject.has(key)){
            try {
                // Unlike getLong there is no empty-string case; any conversion failure prints the
                // trace and keeps defaultValue.
                result = jsonObject.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * <p>
     * 获取jsonObj 下关键字key对应的JSONArray并将其中的所有jsonObject生成对应的c类, 找不到时返回一个空的ArrayList
     * @param jsonObj
     * @param key
     * @param c
     * @return
     */
    @SuppressWarnings("rawtypes")
    public static ArrayList getObjectList(JSONObject jsonObj, String key,Class c){
        ArrayList list = new ArrayList();
        Object obj = getRawValue(jsonObj, key);
        // A missing key or JSON null gives an empty list, but a present value of any other
        // non-array type throws RuntimeException to the caller.
        if(obj==null||obj==JSONObject.NULL){
            return list;
        }
        if (!(obj instanceof JSONArray)) {
            throw new RuntimeException("Key("+key+") in jsonObj is not a kind of JSONOArray, which is the class of "+obj.getClass().getName());
        }
        JSONArray jsonArray = (JSONArray) obj;
        int size = jsonArray.length();
        if(size>0){
            JsonConvertible.JsonCreator creator = null;
            try {
                //反射  获取其对应的CREATOR
                creator = (JsonConvertible.JsonCreator) c.getField("CREATOR").get(null);
            } catch (SecurityException e) {
                creator = null;
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                creator=null;
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                creator = null;
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                creator = null;
                e.printStackTrace();
            }
            for(int i=0;i<size;i++){
                Object tempObj = null;
                try {
                    tempObj = jsonArray.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(tempObj!=null){
                    // Only JSONObject elements go through the creator; other elements, and every
                    // element when there is no creator, are added as they are. A null result or an
                    // IllegalArgumentException from the creator drops that element.
                    if(creator!=null&&tempObj instanceof JSONObject){
                        try{
                            Object object = creator.createFromJsonObject((JSONObject) tempObj);
                            if(object!=null){
                                list.add(object);
                            }
                        }catch(IllegalArgumentException e){
                            e.printStackTrace();
                        }
                    }else{
                        list.add(tempObj);
                    }

                }
            }
        }
        return list;
    }

    public static JSONObject getJSONObject(JSONObject obj, String key){
        JSONObject subObject = null;
        try {
            if(obj!=null&&obj.has(key)){
                // A value that is not a JSONObject, JSON null included, makes getJSONObject throw;
                // the catch below turns that into a null result, as does a missing key.
                subObject = obj.getJSONObject(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return subObject;
    }

    public static JSONArray getJSONArray(JSONObject obj, String key){
        JSONArray subArray = null;
        try {
            if (obj != null && obj.has(key)) {
                // A missing key or a value that is not an array yields null, not an empty array.
                subArray = obj.getJSONArray(key);
                if (subArray == null) {
                    subArray = new JSONArray();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return subArray;
    }

    private static Object getRawValue(JSONObject obj, String key){
        Object value = null;
        if(obj!=null&&key!=null){
            try {
                if(obj.has(key)){
                    // Can return JSONObject.NULL for an explicit JSON null, so callers check for
                    // it as well as for null.
                    value = obj.get(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }
}
