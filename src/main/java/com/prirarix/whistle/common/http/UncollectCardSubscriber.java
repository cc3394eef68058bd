/*
 * Adapts the callback-based dispatcher to RxJava. Subscribing posts the uncollectCard request with
 * an empty parameter map, and the reply's DataObject is emitted through onNext when the callback
 * fires. Nothing here calls onComplete or onError, so the stream stays open after the item.
 */
package com.prirarix.whistle.common.http;

import com.google.gson.reflect.TypeToken;
import com.prirarix.whistle.common.entity.CardListResultBean;

import java.lang.reflect.Type;
import java.util.HashMap;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public final class UncollectCardSubscriber implements ObservableOnSubscribe<DataObject<CardListResultBean>> {
    @Override
    public final void subscribe(final ObservableEmitter<DataObject<CardListResultBean>> emitter) throws Exception {
        WhistleHttpApi.getInstance();
        HttpCallback callback = new HttpCallback() {
            @Override
            public final void onResponse(HttpResponse2 response) {
                emitter.onNext((DataObject) response.data);
            }
        };
        HashMap<String, String> map = new HashMap<>();
        // The type token tells the dispatcher to parse into DataObject<CardListResultBean>, which
        // matches the emitted type.
        Type type = new TypeToken<DataObject<CardListResultBean>>() {
        }.getType();
        HttpDispatcher.dispatch(new HttpResponse2(400043, "m=app&a=uncollectCard", map, callback, type,
                HttpRequest.HttpMethod.POST));
    }
}
