package com.ralvalor.poc.sdk.record.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The IHttpClient that {@link HttpClientFactory} hands out: BaseHttpClient on its own OkHttpClient,
 * with DEFAULT_HTTP_TIMEOUT seconds to connect, read and write.
 */
public class HttpClientProxy extends BaseHttpClient {

    public HttpClientProxy() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_HTTP_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_HTTP_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_HTTP_TIMEOUT, TimeUnit.SECONDS)
                .build();
    }
}
