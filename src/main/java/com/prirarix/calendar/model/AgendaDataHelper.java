/*
 * Declares six form-posted calls to one PHP entry point, told apart only by the a= query value.
 * Each map entry becomes one form field, so callers put every argument into the map as a string.
 */
package com.prirarix.calendar.model;

import com.prirarix.baselib.http.BaseDataObject;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The agenda routes of the main server, built by RetrofitHelper; times are sent in seconds and
 * agendas as the JSON of an AgendaBean.
 */
public interface AgendaDataHelper {

    @FormUrlEncoded
    @POST("index.php?m=schedule&a=createAgenda")
    Call<BaseDataObject> createAgenda(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("index.php?m=schedule&a=updateAgenda")
    Call<BaseDataObject> updateAgenda(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("index.php?m=schedule&a=getAgendaList")
    Call<BaseDataObject<AgendaListBean>> getAgendaList(@FieldMap Map<String, String> params);

    /**
     * This call and the two after it return RxJava Observables rather than Calls. The Retrofit
     * instance therefore needs an RxJava call adapter, and no request is sent until the Observable
     * is subscribed.
     */
    @FormUrlEncoded
    @POST("index.php?m=schedule&a=delAgenda")
    Observable<BaseDataObject> delAgenda(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("index.php?m=schedule&a=updateRepeatAgenda")
    Observable<BaseDataObject> updateRepeatAgenda(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("index.php?m=schedule&a=getAgenda")
    Observable<BaseDataObject<AgendaBean>> getAgenda(@FieldMap Map<String, String> params);
}
