package com.ralvalor.poc.sdk.record.api;

import com.ralvalor.poc.sdk.utils.IPHost;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds IRecordApi on the MIS server from IPHost (Retrofit, Gson, RxJava2). The calls run on the
 * subscribing thread; callers pick their schedulers. Built again when the server setting changes.
 */
public class RecordApiFactory {

    private static IRecordApi recordApi;
    private static String baseUrl;

    public static synchronized IRecordApi getRecordApi() {
        String url = IPHost.getMisServer();
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        if (recordApi == null || !url.equals(baseUrl)) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            recordApi = retrofit.create(IRecordApi.class);
            baseUrl = url;
        }
        return recordApi;
    }
}
