package com.ralvalor.poc.sdk.record.http;

import java.util.Map;

/**
 * One request for {@link IHttpClient#request}: the url, the method (POST unless set), the
 * headers, and the parameters as a JSON string (BaseHttpClient sends "{}" when they are empty).
 */
public class HttpRequest {
    private String url;
    private String method = IHttpClient.METHOD_TYPE_POST;
    private Map<String, String> headers;
    private String paramJsonString;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getParamJsonString() {
        return paramJsonString;
    }
}
