/*
 * Two-way JSON contract: toJSONObject serializes, JsonCreator rebuilds instances.
 */
package com.prirarix.baselib.util;

import org.json.JSONObject;

public interface JsonConvertible {
    JSONObject toJSONObject();
    
    interface JsonCreator<T>{
        T createFromJsonObject(JSONObject json);
    }
}
