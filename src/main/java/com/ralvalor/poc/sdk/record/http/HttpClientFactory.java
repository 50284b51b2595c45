package com.ralvalor.poc.sdk.record.http;

/**
 * 创建HttpClient的工厂类
 */
public class HttpClientFactory {

    /**
     * Create http client http client.
     *
     * @return the http client
     */
    public static IHttpClient createHttpClient() {
        // Each call builds a new instance instead of sharing one.
        return new HttpClientProxy();
    }
}
