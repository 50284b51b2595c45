/*
 * Uploads files in chunks to the server given by IPHost.getFastDfsUrl() from a bindable service,
 * with resume and stop support for each caller-chosen uploadId. A binder call queues an UploadTask
 * on a shared thread pool. The task checks the file, takes one of three semaphore permits and
 * records an UploadData in uploadDataMap. It then either starts at offset 0 or first asks the
 * server's /info endpoint how much of an existing fileId is already stored. Each chunk goes out
 * through realUpload. One shared UploadFileCallback maps each HTTP requestId back to its
 * UploadData and sends the next chunk on success, until the size the server reports equals the
 * file length. Status codes on UploadItem (1 uploading, 2 stopping, 3 stopped, 4 failed, 5 done)
 * coordinate stopInner with callbacks still in flight.
 */
package com.ralvalor.poc.sdk.record.fdfs;

import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.sdk.config.Constants;
import com.ralvalor.poc.sdk.record.http.HttpClientFactory;
import com.ralvalor.poc.sdk.record.http.HttpRequest;
import com.ralvalor.poc.sdk.record.http.HttpUploadFileRequest;
import com.ralvalor.poc.sdk.record.http.HttpsUtils;
import com.ralvalor.poc.sdk.record.http.IHttpClient;
import com.ralvalor.poc.sdk.utils.IPHost;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

/**
 * 功能描述：Fdfs业务处理
 */
@Keep
public class FdfsService extends BaseCoreService {

    private static final String TAG = FdfsService.class.getSimpleName();

    public static final String SERVERTIMESTAMP = "server_timestamp";
    public static final String BOOTTIMESTAMP = "boot_timestamp";

    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes. This is set as the block size on every chunk request that
     * realUpload builds.
     */
    public static final long DEFAULT_BLOCK_SIZE = 8 * 1024 * 1024L;

    // fdfs requestParams
    private static final String HEADER_FILENAME = "filename";
    private static final String HEADER_PERM = "perm";
    private static final String HEADER_FILESIZE = "filesize";
    private static final String HEADER_FILEID = "fileid";


    /**
     * realUpload joins these into the query "?userid=<appId>&ts=<timestamp>&sign=<signature>".
     */
    public static final String PARAM_USERID = "userid=";
    public static final String PARAM_TS = "ts=";
    public static final String PARAM_SIGN = "sign=";
    public static final String PARAM_TYPE = "mvdp=";
    public static final String PARAM_MARK = "&";

    /**
     * Error code sent to onError when the /info lookup for a resumed upload fails.
     */
    public static final int E_GET_INFO_ERROR = 3;

    private FdfsUploadBinder binder;
    private IHttpClient httpClient;
    /** 有效的data数据 */
    private Map<Long, UploadData> uploadDataMap;
    /**
     * A single instance serves every chunk request, so responses are told apart only by their
     * requestId.
     */
    private IHttpClient.UploadFileCallback uploadFileCallback;
    /** 正在上传的数据，按requestId缓存 */
    private SparseArray<UploadData> uploadingCacheDataMap;
    private Gson gson;


    /**
     * 最大上传线程
     */
    private static final int MAX_UPLOAD_THREAD = 3;

    /** 限制服务上传线程最大的 Semaphore */
    private Semaphore semaphore;

    /**
     * UPLOAD_SUCCESS is what upload returns once a task is queued. The negative codes reach
     * UploadCallback.onError, and UPLOAD_E_PATH_EMPTY is also reused when the file name cannot be
     * URL-encoded.
     */
    public static final int UPLOAD_SUCCESS = 0;
    public static final int UPLOAD_E_PATH_EMPTY = -1;
    public static final int UPLOAD_E_FILE_NOT_EXISTS = -2;
    public static final int UPLOAD_E_INTERRUPTED = -3;

    /**
     * 上传进度回调
     */
    private static final int OP_PROGRESS = 0x01;
    /**
     * 上传成功回调
     */
    private static final int OP_SUCCESS = 0x02;
    /**
     * 上传失败回调
     */
    private static final int OP_FAILED = 0x03;

    /**
     * Every field is created here, so binder calls depend on onCreate having run first.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        binder = new FdfsUploadBinder();
        httpClient = HttpClientFactory.createHttpClient();
        uploadDataMap = new ConcurrentHashMap<Long, UploadData>();
        uploadFileCallback = new UploadFileCallback();
        uploadingCacheDataMap = new SparseArray<UploadData>();
        // Three permits cap how many uploads can sit between task start and completion. A fourth
        // UploadTask blocks in acquire until one is released.
        semaphore = new Semaphore(MAX_UPLOAD_THREAD);
        gson = new Gson();
    }

    /** 数据包装类 */
    private class UploadData {
        private UploadItem uploadItem;
        private UploadCallback uploadCallback;
        /**
         * Holds the id of the latest chunk request only. realUpload rewrites it for each chunk, so
         * stopInner cancels just the current chunk.
         */
        private int requestId;

        public UploadData(UploadItem uploadItem, UploadCallback uploadCallback) {
            this.uploadItem = uploadItem;
            this.uploadCallback = uploadCallback;
        }
    }

    /**
     * Runs on a pool thread. The validation errors are reported through sendErrorMessage and the
     * task returns without touching the maps.
     */
    private class UploadTask implements Runnable {
        private long uploadId;
        private String filePath;
        /** fileId: != null 获取最后上传长度 */
        private String fileId;
        private UploadCallback callback;

        public UploadTask(long uploadId, String filePath, String fileId, UploadCallback callback) {
            this.uploadId = uploadId;
            this.filePath = filePath;
            this.fileId = fileId;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // The empty-path and missing-file checks come before acquire, so these early
                // errors never hold a permit.
                if (TextUtils.isEmpty(filePath)) {
                    LogUtils.DLog(TAG, "UploadTask: filePath is empty");
                    sendErrorMessage(UPLOAD_E_PATH_EMPTY);
                    return;
                }
                File file = new File(filePath);
                if (!file.exists()) {
                    LogUtils.DLog(TAG, "UploadTask: file not found");
                    sendErrorMessage(UPLOAD_E_FILE_NOT_EXISTS);
                    return;
                }

                // 在这里限制请求
                semaphore.acquire();

                // The file length is fixed here. Both getLastUploadSize and handleUploadSuccess
                // judge completion against this value.
                UploadItem uploadItem = new UploadItem(filePath, file.length());
                uploadItem.setId(uploadId);
                uploadItem.setFileId(fileId);
                UploadData uploadData = new UploadData(uploadItem, callback);
                // Stored before any request is made so that callbacks and stopInner can find it.
                // Reusing an uploadId replaces the earlier entry.
                uploadDataMap.put(uploadId, uploadData);
                LogUtils.DLog(TAG, "UploadTask: uploadId: " + uploadItem.getId() + ", filePath: " + filePath);
                // A null or empty fileId starts a fresh upload at offset 0. A fileId that is
                // present resumes from the size the server reports.
                if (TextUtils.isEmpty(fileId)) {
                    realUpload(uploadItem, 0L);
                } else {
                    // 获取已经上传长度作为开始请求点
                    getLastUploadSize(uploadData);
                }
            } catch (InterruptedException e) {
                // Interruption can only happen while waiting in acquire, so no permit is held and
                // none is released.
                e.printStackTrace();
                sendErrorMessage(UPLOAD_E_INTERRUPTED);
            }
        }

        private void sendErrorMessage(int code) {
            if (callback != null) {
                callback.onError(uploadId, code);
            }
        }
    }

    /**
     * The binder methods only queue work. The three-argument upload passes a null fileId, which
     * means a fresh upload.
     */
    private class FdfsUploadBinder extends Binder implements IFdfsService {
        @Override
        public int upload(long uploadId, String filePath, UploadCallback callback) {
            return uploadInner(uploadId, filePath, null, callback);
        }

        @Override
        public int upload(long uploadId, String filePath, String fileId, UploadCallback callback) {
            return uploadInner(uploadId, filePath, fileId, callback);
        }

        @Override
        public void stopUpload(long uploadId) {
            stopInner(uploadId);
        }
    }

    /**
     * UPLOAD_SUCCESS once the task is queued; a task the pool rejects gets UPLOAD_E_INTERRUPTED,
     * returned and sent to its callback.
     */
    private int uploadInner(long uploadId, String filePath, String fileId, UploadCallback callback) {
        try {
            ThreadPoolManager.getInstance().execute(new UploadTask(uploadId, filePath, fileId, callback));
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            LogUtils.DLog(TAG, "uploadInner: error: " + e);
            if (callback != null) {
                callback.onError(uploadId, UPLOAD_E_INTERRUPTED);
            }
            return UPLOAD_E_INTERRUPTED;
        }
        return UPLOAD_SUCCESS;
    }

    @Override
    public IBinder getBinder() {
        return binder;
    }

    /**
     * Sends GET <base>/info/<fileId> and parses the JSON into FdfsResponse. There are three
     * outcomes: already complete, stopped meanwhile, or resume.
     */
    private void getLastUploadSize(final UploadData data) {
        final UploadItem uploadItem = data.uploadItem;
        HttpRequest infoRequest = new HttpRequest(
                IPHost.getFastDfsUrl() + "/info/" + uploadItem.getFileId());
        infoRequest.setMethod("GET");
        httpClient.request(infoRequest, new IHttpClient.Callback() {

            @Override
            public void onSuccess(int requestId, String response) {
                LogUtils.DLog(TAG, "getLastUploadSize: onSuccess:" + response);
                // 如果文件有效则返回文件大小
                FdfsResponse fdfsResponse = gson.fromJson(response, FdfsResponse.class);
                // 文件大小相同为上传成功
                if (fdfsResponse.size == uploadItem.getSize()) {
                    // 5: 上传成功
                    uploadItem.setStatus(5);
                    // The server already holds the whole file. For example, a 1000-byte file with
                    // a reported size of 1000 goes straight to onSuccess with no chunk sent.
                    semaphore.release();
                    if (data.uploadCallback != null) {
                        data.uploadCallback.onSuccess(uploadItem.getId(), fdfsResponse.getFileId());
                    }
                } else if (uploadItem.getStatus() == 2) {
                    // 已停止: stopped while the size was asked, so no chunk is sent
                    uploadItem.setStatus(3);
                    // The stop was marked while the size was being requested. The permit is freed
                    // and no callback fires.
                    semaphore.release();
                } else {
                    // Resumes at the server's offset. For example, with 300 of 1000 bytes stored,
                    // the call is realUpload(item, 300).
                    realUpload(uploadItem, fdfsResponse.size);
                }
            }

            @Override
            public void onFailed(int requestId, int code, String msg) {
                LogUtils.ELog(
                        TAG, "getLastUploadSize: onFailed: requestId: " + requestId + ", code: " + code + ", msg: "
                        + msg);
                UploadData uploadData = uploadDataMap.get(uploadItem.getId());
                // Releases the permit before notifying, whether or not a callback exists.
                semaphore.release();
                if (uploadData != null && uploadData.uploadCallback != null) {
                    uploadData.uploadCallback.onError(uploadItem.getId(), E_GET_INFO_ERROR);
                }
            }
        });
    }

    /**
     * Builds a signed chunk URL, attaches headers, marks the item uploading and stores the new
     * requestId on its UploadData.
     */
    private void realUpload(UploadItem uploadItem, long lastUploadSize) {
        // 拼接带签名的上传地址
        StringBuilder urlSb = new StringBuilder(IPHost.getFastDfsUrl() + "/trunkupload");

        // 当前时间加10分钟
        Calendar calendar = Calendar.getInstance();
        // ts is the current time plus ten minutes, in milliseconds. handleUploadFailed rewrites
        // the error code when the server message contains Constants.URL_TIMESTAMP_OVER_DEADLINE.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MINUTE, 10);
        long timeStamp = calendar.getTimeInMillis();

        // The signed string is the app id followed directly by the decimal timestamp, with no
        // separator.
        String originalStr = IPHost.getFastDfsAppId() + timeStamp;
        String dataSign = HttpsUtils.getSignature(IPHost.getFastDfsSecret(), originalStr);
        urlSb.append("?").append(PARAM_USERID).append(IPHost.getFastDfsAppId())
                .append(PARAM_MARK).append(PARAM_TS).append(timeStamp)
                .append(PARAM_MARK).append(PARAM_SIGN).append(dataSign);
        String url = urlSb.toString();

        String filePath = uploadItem.getFilePath();
        File file = new File(filePath);
        HttpUploadFileRequest request = new HttpUploadFileRequest(url, filePath);
        request.setLastUploadSize(lastUploadSize);
        request.setBlockSize(DEFAULT_BLOCK_SIZE);
        // 设置HEADER字段
        Map<String, String> requestParams = new ArrayMap<String, String>();
        try {
            String fileName = file.getName();
            // Names longer than 256 characters are cut to their first 256 before encoding. Because
            // UTF-8 URL encoding expands non-ASCII characters into %XX sequences, the header can
            // still be longer than 256.
            if (fileName.length() > 256) {
                fileName = fileName.substring(0, 256);
            }
            requestParams.put(HEADER_FILENAME, URLEncoder.encode(fileName, "UTF-8"));
            requestParams.put(HEADER_PERM, "1");
            // filesize is always the whole file's length, not the chunk's length.
            requestParams.put(HEADER_FILESIZE, String.valueOf(file.length()));
            // The first chunk of a new upload has no fileid header. Later chunks carry the id that
            // handleUploadSuccess stored from the previous chunk's response.
            if (!TextUtils.isEmpty(uploadItem.getFileId())) {
                requestParams.put(HEADER_FILEID, uploadItem.getFileId());
            }
            request.setHeaders(requestParams);
            LogUtils.DLog(TAG, "realUpload: uploadId: " + uploadItem.getId());
            // 记录最后一次上传
            UploadData data = uploadDataMap.get(uploadItem.getId());
            // 1: 上传中
            uploadItem.setStatus(1);
            // The status is set to 1 before sending, so a successful chunk response continues the
            // upload. The requestId is recorded only after uploadFile returns.
            int requestId = httpClient.uploadFile(request, uploadFileCallback);
            if (data == null) {
                LogUtils.ELog(TAG, "realUpload: data is null");
            } else {
                data.requestId = requestId;
            }
            LogUtils.DLog(TAG, "requestId: " + requestId);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Looks the entry up again by uploadId to reach its callback after freeing the permit.
            UploadData uploadData = uploadDataMap.get(uploadItem.getId());
            // 在这里释放请求
            semaphore.release();
            if (uploadData.uploadCallback != null) {
                uploadData.uploadCallback.onError(uploadItem.getId(), UPLOAD_E_PATH_EMPTY);
            }
        }
    }

    /**
     * Sends every HTTP event into handleUploadFileCallback, passing the numeric values as strings.
     */
    private class UploadFileCallback implements IHttpClient.UploadFileCallback {

        @Override
        public void onProgress(int requestId, long uploadSize, long totalSize) {
            handleUploadFileCallback(OP_PROGRESS, requestId, String.valueOf(uploadSize), String.valueOf(totalSize));
        }

        @Override
        public void onSuccess(int requestId, String response) {
            handleUploadFileCallback(OP_SUCCESS, requestId, response);
        }

        @Override
        public void onFailed(int requestId, int code, String msg) {
            handleUploadFileCallback(OP_FAILED, requestId, String.valueOf(code), msg);
        }
    }

    /**
     * Finds the UploadData through the requestId cache first, falling back to a scan of
     * uploadDataMap. The params are [uploaded, total] for progress, [response] for success and
     * [code, msg] for failure.
     */
    private void handleUploadFileCallback(int op, int requestId, String... params) {
        UploadData data = uploadingCacheDataMap.get(requestId);
        if (data == null) {
            data = findUploadDataByRequestId(requestId);
            uploadingCacheDataMap.put(requestId, data);
        }
        // 无法获取初始uploadId，此回调无意义
        if (data == null) {
            return;
        }
        // 2: 已停止
        if (data.uploadItem.getStatus() == 2 && op == OP_PROGRESS) {
            // Progress is dropped once the upload is stopping. Success and failure still pass
            // through so that the status and permit get settled.
            uploadingCacheDataMap.delete(requestId);
            LogUtils.DLog(TAG, "handleUploadFileCallback: requestId: " + requestId + " canceled");
            return;
        }
        if (op == OP_PROGRESS) {
            handleUploadProgress(
                    data.uploadItem, data.uploadCallback, Long.parseLong(params[0]), Long.parseLong(params[1]));
        } else if (op == OP_SUCCESS) {
            // A finished chunk's cache entry is removed because the next chunk gets a new
            // requestId.
            uploadingCacheDataMap.delete(requestId);
            handleUploadSuccess(data.uploadItem, data.uploadCallback, params[0]);
        } else if (op == OP_FAILED) {
            uploadingCacheDataMap.delete(requestId);
            handleUploadFailed(data.uploadItem, data.uploadCallback, Integer.parseInt(params[0]), params[1]);
        }
    }

    /**
     * Marks the upload failed and frees its permit. The HTTP client's code is passed through
     * unless the timestamp-deadline message is found.
     */
    private void handleUploadFailed(UploadItem uploadItem, UploadCallback callback, int code, String msg) {
        LogUtils.ELog(TAG, "onFailed: code: " + code + ", msg: " + msg);
        // 4: 上传失败
        uploadItem.setStatus(4);
        semaphore.release();
        if (callback != null) {
            if (null != msg && msg.contains(Constants.URL_TIMESTAMP_OVER_DEADLINE)) {
                code = Constants.CODE_UPLOAD_FILE_TIME_EXCEPTION;
            }
            callback.onError(uploadItem.getId(), code);
        }
    }

    /**
     * Each chunk response reports the server's total stored size. For example, with a 20 MiB file:
     * a response of 8 MiB while uploading sends the next chunk from 8 MiB, 16 MiB sends another,
     * and 20 MiB sets status 5, frees the permit and calls onSuccess.
     */
    private void handleUploadSuccess(UploadItem uploadItem, UploadCallback callback, String response) {
        LogUtils.DLog(TAG, "handleUploadSuccess: " + response);
        FdfsResponse fdfsResponse = gson.fromJson(response, FdfsResponse.class);
        uploadItem.setFileId(fdfsResponse.getFileId());
        uploadItem.setUploadSize(fdfsResponse.size);

        int lastStatus = uploadItem.getStatus();

        // Completion means the server's reported size exactly equals the length captured when the
        // task started.
        boolean uploadFinish = uploadItem.getSize() == uploadItem.getUploadSize();

        // 2: 已停止, 3: 停止成功, 5: 上传成功
        if (lastStatus == 2) {
            // The stop is confirmed here. The permit is freed and no success callback fires, even
            // if the last chunk completed the file.
            uploadItem.setStatus(3);
            semaphore.release();
        } else if (uploadFinish) {
            uploadItem.setStatus(5);
        }

        // 1: 上传中
        if (lastStatus == 1) {
            // 如果未上传完成，则继续上传
            if (!uploadFinish) {
                // The next chunk reuses the permit this upload already holds.
                realUpload(uploadItem, uploadItem.getUploadSize());
            } else {
                semaphore.release();
                if (callback != null) {
                    callback.onSuccess(uploadItem.getId(), uploadItem.getFileId());
                }
            }
        }
    }

    /**
     * Records the client-reported progress on the item and passes it to the caller unchanged.
     */
    private void handleUploadProgress(UploadItem uploadItem, UploadCallback callback, long uploadSize, long totalSize) {
        LogUtils.DLog(TAG, "handleUploadProgress: uploadSize: " + uploadSize + ", totalSize: " + totalSize);
        uploadItem.setUploadSize(uploadSize);
        if (callback != null) {
            callback.onProgress(uploadItem.getId(), uploadSize, totalSize);
        }
    }

    /**
     * A linear scan over all entries, used only when the requestId cache misses.
     */
    private UploadData findUploadDataByRequestId(int requestId) {
        for (Map.Entry<Long, UploadData> longUploadDataEntry : uploadDataMap.entrySet()) {
            UploadData uploadData = longUploadDataEntry.getValue();
            if (uploadData.requestId == requestId) {
                return uploadData;
            }
        }
        return null;
    }

    /**
     * Marks the upload as stopping and cancels only its current chunk request. An unknown uploadId
     * is just logged. The final status is settled later by the chunk's callback or by the status
     * check in getLastUploadSize.
     */
    private void stopInner(long uploadId) {
        LogUtils.DLog(TAG, "stopInner: uploadId: " + uploadId);
        UploadData uploadData = uploadDataMap.get(uploadId);
        if (uploadData == null) {
            LogUtils.ELog(TAG, "stopInner: uploadId: " + uploadId + " data is null");
            return;
        }
        // 2: 已停止
        uploadData.uploadItem.setStatus(2);
        httpClient.cancelRequest(uploadData.requestId);
    }

    /**
     * Gson target for the server's JSON: size holds the stored byte count and fileid holds the
     * file's id.
     */
    @Keep
    private class FdfsResponse {
        private long size;
        @SerializedName(value = "fileid")
        private String fileId;

        public String getFileId() {
            if (!TextUtils.isEmpty(fileId)) {
                // Strips backslashes, closing braces and double quotes from the id. For example,
                // the raw value \"x/y\"} becomes x/y.
                return fileId.replace("\\", "").replace("}", "").replace("\"", "");
            }
            return fileId;
        }
    }

    /**
     * Every callback receives the caller's uploadId. onError codes come from this class's
     * constants, from the HTTP client, or from Constants.CODE_UPLOAD_FILE_TIME_EXCEPTION.
     */
    public static interface UploadCallback {
        void onProgress(long uploadId, long uploadSize, long totalSize);

        void onSuccess(long uploadId, String fileId);

        void onError(long uploadId, int code);
    }

}
