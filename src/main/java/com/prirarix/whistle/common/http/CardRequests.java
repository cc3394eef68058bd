package com.prirarix.whistle.common.http;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * The card lists of the card manager as Observables: the cards the user has added and the cards
 * still to add. Each emits the reply once.
 */
public final class CardRequests {

    public static Observable<DataObject> getAddedCards() {
        return Observable.create(new ObservableOnSubscribe<DataObject>() {
            @Override
            public void subscribe(final ObservableEmitter<DataObject> emitter) {
                // The request starts on each subscribe, so every subscriber sends its own.
                WhistleHttpApi.getInstance().collectCard(new HttpCallback() {
                    @Override
                    public void onResponse(HttpResponse2 response) {
                        // The reply reaches subscribers only through onNext, cast to DataObject
                        // whatever its status.
                        emitter.onNext((DataObject) response.data);
                    }
                });
            }
        });
    }

    public static Observable<DataObject> getUnaddedCards() {
        return Observable.create((ObservableOnSubscribe) new UncollectCardSubscriber());
    }
}
