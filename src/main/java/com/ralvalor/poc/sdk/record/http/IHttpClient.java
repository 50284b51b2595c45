package com.ralvalor.poc.sdk.record.http;

import java.util.Map;

import okhttp3.Request;

/**
 * Description :Httpclient的接口
 */
public interface IHttpClient {
    /**
     * The constant E_IO.
     */
    int E_IO = -1;

    /**
     * The constant E_RESPONSE_BODY.
     */
    int E_RESPONSE_BODY = -2;

    /**
     * The constant METHOD_TYPE_POST.
     */
    String METHOD_TYPE_POST = "POST";

    /**
     * The constant METHOD_TYPE_GET.
     */
    String METHOD_TYPE_GET = "GET";
    /**
     * Matched by exact, case-sensitive comparison in BaseHttpClient's switch, so "post" would fall
     * through to the default GET.
     */
    String METHOD_TYPE_PUT = "PUT";
    /**
     * DELETE carries a JSON body like PUT, PATCH and POST, defaulting to {}.
     */
    String METHOD_TYPE_DELETE = "DELETE";
    String METHOD_TYPE_PATHCH = "PATCH";

    /**
     * 执行异步请求
     *
     * @param url         the url
     * @param paramMap    the param map
     * @param headers     the headers
     * @param iCallback the i callback
     */
    int exec(String url, Map<String, Object> paramMap, Map<String, String> headers, IHttpClient.Callback iCallback);

    /**
     * 执行异步请求
     *
     * @param method   the method
     * @param url      the url
     * @param paramMap the param map
     * @param headers  the headers
     * @param iCallback  the callback
     */
    int exec(String method, String url, Object paramMap, Map<String, String> headers, IHttpClient.Callback iCallback);

    /**
     * 执行表单数据请求
     *
     * @param url      the url
     * @param paramMap the param map
     * @param headers  the headers
     * @param callback the callback
     */
    int execFormData(String url, Map<String, String> paramMap, Map<String, String> headers, IHttpClient.Callback callback);


    /**
     * 执行GET请求
     *
     * @param url      the url
     * @param headers  the headers
     * @param callback the callback
     * @return the int
     */
    int execGet(String url, Map<String, String> headers, IHttpClient.Callback callback);

    /**
     * 根据requestId取消请求
     *
     * @param requestId the request id
     */
    void cancelRequest(int requestId);

    /**
     * Request int.
     *
     * @param request  the request
     * @param callback the callback
     * @return the int
     */
    int request(HttpRequest request, Callback callback);

    /**
     * The interface Callback.
     */
    interface Callback {
        /**
         * On success.
         *
         * @param requestId    the request id
         * @param responseBody the response body
         */
        void onSuccess(int requestId, String responseBody);

        /**
         * On failed.
         *
         * @param requestId    the request id
         * @param responseCode the response code
         * @param responseBody the response body
         */
        void onFailed(int requestId, int responseCode, String responseBody);
    }

    /**
     * The interface Upload file callback.
     */
    interface UploadFileCallback extends Callback {
        /**
         * On progress.
         *
         * @param requestId    the request id
         * @param uploadedSize the uploaded size
         * @param total        the total
         */
        void onProgress(int requestId, long uploadedSize, long total);
    }

    /**
     * Upload file int.
     *
     * @param request           the request
     * @param uploadFileCallback the upload file callback
     * @return the int
     */
    int uploadFile(HttpUploadFileRequest request, UploadFileCallback uploadFileCallback);

    /**
     * Download file int.
     *
     * @param request          the request
     * @param responseCallback the response callback
     * @return the int
     */
    int downloadFile(Request request, okhttp3.Callback responseCallback);
}
