/*
 * Builds a new Retrofit instance on each call, on top of OkHttpHelper's shared client, converting
 * bodies with the app's Gson and returning RxJava2 types from service methods.
 */
package com.prirarix.baselib.http;

import com.prirarix.baselib.BaseApplication;
import com.prirarix.baselib.util.GsonUtils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHelper {
    public static Retrofit getBaseRetrofit() {
        Retrofit.Builder builder = new Retrofit.Builder().client(OkHttpHelper.getHttpClient());
        // The base URL is the configured URL cut after its last '/'
        String tembaseUrl = BaseApplication.getInstance().getBaseUrl().substring(0, BaseApplication.getInstance().getBaseUrl().lastIndexOf("/") + 1);
        // Retrofit requires the base URL to end in '/', and relative endpoints resolve against it:
        // "host/api/v1/index" becomes "host/api/v1/", so "login" resolves to "host/api/v1/login".
        return builder.baseUrl(tembaseUrl)
                .addConverterFactory(GsonConverterFactory.create(GsonUtils.getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
