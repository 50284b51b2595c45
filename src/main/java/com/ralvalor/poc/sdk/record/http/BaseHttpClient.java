/*
 * Builds OkHttp requests from URLs, headers and parameters, runs them asynchronously on the shared
 * httpClient, and reports each result through a Callback keyed by an int request id. Every entry
 * point except downloadFile funnels into realRequest. realRequest registers the Call in
 * requestCallMap before enqueueing it, and removes it, along with any upload body, when OkHttp
 * reports a failure or a response. dealOnResponse turns a response into onSuccess for HTTP 200 or
 * onFailed for anything else; transport errors arrive as E_IO, and missing or unreadable bodies as
 * E_RESPONSE_BODY. httpClient must be assigned before the first request, since realRequest and
 * downloadFile call it directly.
 */
package com.ralvalor.poc.sdk.record.http;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.ralvalor.poc.common.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class BaseHttpClient implements IHttpClient {

    /**
     * Instance-level and computed from the runtime class, so log lines carry the subclass name.
     */
    protected String TAG = getClass().getSimpleName();
    /**
     * http默认请求超时时间，单位秒
     */
    protected static final int DEFAULT_HTTP_TIMEOUT = 30;
    /**
     * 默认请求ContentType
     */
    protected static final String DEFAULT_CONTENT_TYPE = "application/json";
    protected static final String CONTENT_TYPE_FORM = "multipart/form-data";
    protected static final String TYPE_UPLOAD_FILE = "application/octet-stream";
    /**
     * 请求结果正确的抬头——200
     */
    protected static final int HTTP_RESPONSE_OK = 200;
    /**
     * The Http client.
     */
    protected OkHttpClient httpClient;
    /**
     * The Request counter.
     */
    private int requestCounter = 0;
    /**
     * The Request call map. Concurrent: requests start and cancel on the callers' threads and
     * finish on OkHttp's.
     */
    private Map<Integer, Call> requestCallMap = new ConcurrentHashMap<>();
    /**
     * Upload bodies keyed by request id, so cancelRequest can stop an upload through the body's
     * cancel flag; an entry goes when its request finishes.
     */
    private Map<Integer, UploadFileRequestBody> uploadRequestBodyMap = new ConcurrentHashMap<>();

    @Override
    public int request(HttpRequest req, Callback callback) {
        checkNotNull(req);
        // Unlike the exec overloads, no empty-URL check happens here; the method, URL, JSON string
        // and headers from req go straight into dealRequest.
        return dealRequest(req.getMethod(), req.getUrl(), req.getParamJsonString(), req.getHeaders(), callback);
    }

    /**
     * 校验参数
     *
     * @param obj the obj
     */
    protected void checkNotNull(Object obj) {
        if (null == obj) {
            throw new NullPointerException("checkNotNull: obj is null");
        }
    }

    @Override
    public int exec(String url, Map<String, Object> paramMap, Map<String, String> headers, final Callback callback) {
        // An empty or null URL returns 0 without sending anything. Since getRequestId
        // pre-increments from 0, real ids start at 1, so 0 never names a live request.
        if (TextUtils.isEmpty(url)) {
            LogUtils.ELog(TAG, "url is null");
            return 0;
        }
        // Defaults to POST, so paramMap is sent as a JSON body.
        return exec(METHOD_TYPE_POST, url, paramMap, headers, callback);
    }

    @Override
    public int exec(String methodType, String url, Object paramMap, final Map<String, String> headers, final Callback callback) {
        if (TextUtils.isEmpty(url)) {
            LogUtils.ELog(TAG, "url is null");
            return 0;
        }
        return dealRequest(methodType, url, paramMap, headers, callback);
    }

    @Override
    public int execFormData(String url, Map<String, String> params, Map<String, String> headers, final Callback callback) {
        // Here an empty URL throws instead of returning 0 as exec does.
        if (TextUtils.isEmpty(url)) {
            LogUtils.ELog(TAG, "url is null");
            throw new NullPointerException("url is null");
        }
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        LogUtils.DLog(TAG, "execFormData: url: " + url);
        if (null != headers && !headers.isEmpty()) {
            LogUtils.DLog(TAG, "execFormData: headers:" + headers.toString());
            addHeader(builder, headers);
        }
        // No fields post an empty body; OkHttp refuses a POST without one.
        RequestBody body = RequestBody.create(null, new byte[0]);
        // Non-empty params replace the empty body with a multipart body holding one form-data part
        // per entry.
        if (params != null && !params.isEmpty()) {
            body = createRequestBody(params);
        }
        builder.post(body);
        final int requestId = getRequestId();
        realRequest(requestId, builder.build(), callback);
        return requestId;
    }


    /**
     * Returns null for null or empty params; execFormData only calls it with a non-empty map, so
     * that null never reaches builder.post.
     */
    private RequestBody createRequestBody(Map<String, String> params) {
        if (params != null && !params.isEmpty()) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            Set<String> keys = params.keySet();
            for (String key : keys) {
                String value = params.get(key);
                builder.addFormDataPart(key, value);
            }
            return builder.build();
        }
        return null;
    }

    @Override
    public int execGet(String url, Map<String, String> headers, Callback callback) {
        // Like execFormData, an empty URL throws; the null parameter passed on leaves the body
        // unset, because GET carries none.
        if (TextUtils.isEmpty(url)) {
            LogUtils.ELog(TAG, "url is null");
            throw new NullPointerException("url is null");
        }
        return exec(METHOD_TYPE_GET, url, null, headers, callback);
    }

    /**
     * Shared path for the JSON-body methods: it serialises paramObj into one string, picks the
     * HTTP verb from methodType, and hands the built request to realRequest, returning the new id.
     */
    private int dealRequest(final String methodType, String url, Object paramObj, final Map<String, String> headers, final Callback callback) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        LogUtils.DLog(TAG, "exec: url: " + url);
        if (null != headers && !headers.isEmpty()) {
            LogUtils.DLog(TAG, "exec: headers:" + headers.toString());
            addHeader(builder, headers);
        }
        // Fallback body when paramObj is null, empty, or neither a String nor a Map; for example,
        // a PUT with an empty map sends exactly {}.
        String param = "{}";
        // A non-empty String is taken as already-encoded JSON and sent unchanged.
        if (paramObj instanceof String) {
            String paramJsonObj = (String) paramObj;
            if (!TextUtils.isEmpty(paramJsonObj)) {
                param = paramJsonObj;
                LogUtils.DLog(TAG, "exec: request: " + param);
            }
        } else if (paramObj instanceof Map) {
            Map<String, Object> paramMap = (Map<String, Object>) paramObj;
            if (null != paramMap && !paramMap.isEmpty()) {
                // Gson serialises the map, so a map of a to the Integer 1 becomes {"a":1}.
                param = new Gson().toJson(paramMap);
                LogUtils.DLog(TAG, "exec: request: " + param);
            }
        }
        // Switching on a null methodType throws NullPointerException; an unlisted verb sets no
        // method, leaving the builder's default GET.
        switch (methodType) {
            case METHOD_TYPE_PUT:
                builder.put(RequestBody.create(MediaType.parse(DEFAULT_CONTENT_TYPE), param));
                break;
            case METHOD_TYPE_PATHCH:
                builder.patch(RequestBody.create(MediaType.parse(DEFAULT_CONTENT_TYPE), param));
                break;
            case METHOD_TYPE_GET:
                // GET ignores param, since OkHttp forbids a body on it.
                builder.get();
                break;
            case METHOD_TYPE_POST:
                builder.post(RequestBody.create(MediaType.parse(DEFAULT_CONTENT_TYPE), param));
                break;
            case METHOD_TYPE_DELETE:
                // DELETE still carries the JSON body, including the {} fallback.
                builder.delete(RequestBody.create(MediaType.parse(DEFAULT_CONTENT_TYPE), param));
                break;
        }
        Request request = builder.build();
        final int requestId = getRequestId();
        realRequest(requestId, request, callback);
        return requestId;
    }

    /**
     * Real request int.
     *
     * @param requestId the request id
     * @param request   the request
     * @param callback  the callback
     * @return the int
     */
    private int realRequest(final int requestId, Request request, final Callback callback) {
        Call call = httpClient.newCall(request);
        // Registered before enqueue, so cancelRequest can find the call even when it is issued
        // right after the id is returned.
        requestCallMap.put(requestId, call);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.ELog(TAG, "exec: onFailure: " + e.toString());
                // Clearing both maps here and in onResponse keeps them holding only in-flight
                // requests.
                requestCallMap.remove(requestId);
                uploadRequestBodyMap.remove(requestId);
                if (null != callback) {
                    callback.onFailed(requestId, E_IO, e.toString());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Cleared before the body is read, so a cancelRequest during a slow body read no
                // longer finds the call.
                requestCallMap.remove(requestId);
                uploadRequestBodyMap.remove(requestId);
                dealOnResponse(requestId, response, callback);
            }
        });
        return requestId;
    }

    /**
     * Gets request id.
     *
     * @return the request id
     */
    private synchronized int getRequestId() {
        // Pre-increment under the instance lock gives each concurrent caller a distinct id: 1, 2,
        // 3 and so on.
        return ++requestCounter;
    }

    @Override
    public void cancelRequest(int requestId) {
        // Unknown or finished ids find no call and are ignored.
        Call call = requestCallMap.get(requestId);
        if (null != call) {
            UploadFileRequestBody uploadFileRequestBody = uploadRequestBodyMap.get(requestId);
            LogUtils.DLog(TAG, "cancelRequest: requestId: " + requestId);
            if (null != uploadFileRequestBody) {
                LogUtils.DLog(TAG, "cancelRequest: cancel upload");
                // Uploads stop through the body's flag instead of Call.cancel: writeTo ends its
                // loop after the current chunk and the request completes with what was sent. The
                // result still arrives through onResponse or onFailure, which clear both entries.
                uploadFileRequestBody.setCanceled(true);
            } else {
                // Other requests are cancelled outright; OkHttp then reports onFailure, which
                // removes the entry too, while removing it here drops it at once.
                call.cancel();
                requestCallMap.remove(requestId);
            }
        }
    }

    /**
     * Deal on response.
     *
     * @param requestId the request id
     * @param response  the response
     * @param callback  the callback
     */
    private void dealOnResponse(int requestId, Response response, Callback callback) {
        // A missing response or body is reported as E_RESPONSE_BODY without reading anything.
        if (null != response && null != response.body()) {
            // Set once the callback has its answer, so a callback that throws is not also told of a
            // failure.
            boolean answered = false;
            try {
                // bytes() reads the whole body into memory and closes it; new String decodes it
                // with the platform default charset.
                byte[] responseDataBytes = response.body().bytes();
                String responseDataStr = new String(responseDataBytes);
                int code = response.code();
                LogUtils.DLog(TAG, "exec: response: responseCode: " + code + ", responseBody: " + responseDataStr);
                // From here on, an exception can only come from the callback itself; it is logged,
                // not reported.
                answered = true;
                // Only 200 counts as success, so a 201 or 204 goes to onFailed with that HTTP code
                // and its body. Positive HTTP codes stay apart from the negative E_IO and
                // E_RESPONSE_BODY.
                if (HTTP_RESPONSE_OK == code) {
                    if (null != callback) {
                        callback.onSuccess(requestId, responseDataStr);
                    }
                } else {
                    if (null != callback) {
                        callback.onFailed(requestId, code, responseDataStr);
                    }
                }
            } catch (Exception e) {
                LogUtils.ELog(TAG, "dealOnResponse: error: " + e);
                if (!answered && null != callback) {
                    callback.onFailed(requestId, E_RESPONSE_BODY, "unknown error: " + e.toString());
                }
            }
        } else {
            LogUtils.ELog(TAG, "exec: response: response is null");
            if (null != callback) {
                callback.onFailed(requestId, E_RESPONSE_BODY, "response is null");
            }
        }
    }

    /**
     * 添加请求头
     *
     * @param builder the builder
     * @param headers the headers
     */
    private void addHeader(Request.Builder builder, Map<String, String> headers) {
        Set<String> headerKeys = headers.keySet();
        for (String headerKey : headerKeys) {
            String headerValue = headers.get(headerKey);
            builder.addHeader(headerKey, headerValue);
        }
    }

    /**
     * Streams a file region as an octet-stream POST, where lastUploadSize is the start offset and
     * blockSize the most bytes to send. The UploadFileCallback receives both progress and the
     * final result, keyed by the returned id.
     */
    @Override
    public int uploadFile(HttpUploadFileRequest request, UploadFileCallback uploadFileCallback) {
        checkNotNull(request);
        Request.Builder builder = new Request.Builder();
        String url = request.getUrl();
        builder.url(url);
        LogUtils.DLog(TAG, "exec: url: " + url);
        Map<String, String> headers = request.getHeaders();
        if (null != headers && !headers.isEmpty()) {
            LogUtils.DLog(TAG, "exec: headers:" + headers.toString());
            addHeader(builder, headers);
        }
        // The file is only opened when OkHttp calls writeTo, so a missing file fails there and the
        // request ends in onFailure with E_IO.
        File file = new File(request.getFilePath());
        final int requestId = getRequestId();
        UploadFileRequestBody uploadFileRequestBody = new UploadFileRequestBody(requestId, file, request.getLastUploadSize(), request.getBlockSize(), uploadFileCallback);
        builder.post(uploadFileRequestBody);
        Request okHttpRequest = builder.build();
        // Stored before enqueue, so the request's end always finds the entry to remove.
        uploadRequestBodyMap.put(requestId, uploadFileRequestBody);
        // The upload callback doubles as the plain Callback for the final response.
        realRequest(requestId, okHttpRequest, uploadFileCallback);
        return requestId;
    }

    /**
     * Bypasses the id and cancel bookkeeping: the call is never stored and 0 is returned, so
     * cancelRequest cannot stop a download, and responseCallback gets OkHttp's raw results.
     */
    @Override
    public int downloadFile(Request request, okhttp3.Callback responseCallback) {
        Call call = httpClient.newCall(request);
        call.enqueue(responseCallback);
        return 0;
    }
}
