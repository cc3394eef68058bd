package com.prirarix.baselib.util;

import android.content.Context;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.facade.service.SerializationService;

import java.lang.reflect.Type;

/**
 * ARouter's object extras (withObject and @Autowired objects) as Gson JSON.
 */
@Route(path = "/app/service/json")
public class GsonSerializationService implements SerializationService {

    @Override
    public void init(Context context) {
    }

    @Override
    public <T> T json2Object(String input, Class<T> clazz) {
        return GsonUtils.getGson().fromJson(input, clazz);
    }

    @Override
    public String object2Json(Object instance) {
        return GsonUtils.toJson(instance);
    }

    @Override
    public <T> T parseObject(String input, Type clazz) {
        return GsonUtils.getGson().fromJson(input, clazz);
    }
}
