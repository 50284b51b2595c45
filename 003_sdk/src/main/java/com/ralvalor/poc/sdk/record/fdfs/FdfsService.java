/*
 * Uploads local files to a file server in blocks, and can resume a partial upload when a server
 * file id is given. A binder call queues an UploadTask on the shared pool. The task checks the
 * file, takes one of three semaphore permits and registers an UploadData under the caller's upload
 * id. It then either sends from offset 0 or first asks the server how many bytes it already holds.
 * realUpload sends each block, and the shared UploadFileCallback routes each result back by HTTP
 * request id; a success short of the full size starts the next block. UploadItem status values (1
 * uploading, 2 cancelled, 3 stopped, 4 failed, 5 done) let stopInner and the callbacks agree on
 * when to release the permit.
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
 * 文件上传服务，支持文件断点续传
 */
@Keep
public class FdfsService extends BaseCoreService {

    private static final String TAG = FdfsService.class.getSimpleName();

    public static final String SERVERTIMESTAMP = "server_timestamp";
    public static final String BOOTTIMESTAMP = "boot_timestamp";
    /**
     * 每次上传文件块的大小，默认块大小为8Mb
     */
    public static final long DEFAULT_BLOCK_SIZE = 8 * 1024 * 1024L;

    /**请求头参数 begin */
    /**文件名*/
    private static final String HEADER_FILENAME = "filename";
    /**
     * Sent with the fixed value "1" on every block request built in realUpload.
     */
    private static final String HEADER_PERM = "perm";
    /**文件总大小*/
    private static final String HEADER_FILESIZE = "filesize";
    /**文件id */
    private static final String HEADER_FILEID = "fileid";
    /**请求头参数 end */

    /** URL参数 begin*/
    /**用户ID*/
    public static final String PARAM_USERID = "userid=";
    /**时间戳*/
    public static final String PARAM_TS = "ts=";
    /**签名信息 */
    public static final String PARAM_SIGN = "sign=";
    /** URL参数 end*/

    /**
     * 上传成功
     */
    public static final int UPLOAD_SUCCESS = 0;
    /**
     * 文件路径为空
     */
    public static final int UPLOAD_E_PATH_EMPTY = -1;
    /**
     * 文件不存在
     */
    public static final int UPLOAD_E_FILE_NOT_EXISTS = -2;
    /**
     * 文件上传过程中发生中断错误
     */
    public static final int UPLOAD_E_INTERRUPTED = -3;

    /**
     * 通过 {@link IHttpClient.UploadFileCallback} 的上传进度回调
     */
    private static final int OP_PROGRESS = 1;
    /**
     * 通过 {@link IHttpClient.UploadFileCallback} 的上传成功回调
     */
    private static final int OP_SUCCESS = 2;
    /**
     * 通过 {@link IHttpClient.UploadFileCallback} 的上传失败回调
     */
    private static final int OP_FAILED = 3;
    /**
     * 获取文件大小信息错误
     */
    public static final int E_GET_INFO_ERROR = 3;

    /**
     * 服务绑定器
     */
    private FdfsUploadBinder binder;
    /**
     * 网络请求工具类
     */
    private IHttpClient httpClient;

    /**
     * 记录 文件上传信息
     */
    private Map<Long, UploadData> uploadDataMap;

    /**
     * 记录 文件上传回调
     */
    private IHttpClient.UploadFileCallback uploadFileCallback;

    /**
     * 按请求ID缓存的上传信息
     */
    private SparseArray<UploadData> uploadingCacheDataMap;

    /**
     * 同时进行的最大上传数
     */
    private static final int MAX_UPLOAD_THREAD = 3;
    /**
     * 限制同时上传数的信号量
     */
    private Semaphore semaphore;

    /**
     * json 工具类
     */
    private Gson gson;

    /**
     * 初始化
     */
    @Override
    public void onCreate() {
        // The base class sets its callSuper flag here, which records that onCreate ran.
        super.onCreate();

        // Every field is created here, so getBinder returns null and uploads cannot run until
        // onCreate has been called.
        binder = new FdfsUploadBinder();
        httpClient = HttpClientFactory.createHttpClient();
        // Written by pool threads in UploadTask.run and read from the HTTP callbacks and
        // stopInner. The key is the caller's upload id.
        uploadDataMap = new ConcurrentHashMap<>();
        // One callback object serves all uploads; it tells them apart only by the request id
        // passed to each method.
        uploadFileCallback = new UploadFileCallback();
        // Caches request id to UploadData lookups so that progress events do not scan
        // uploadDataMap each time.
        uploadingCacheDataMap = new SparseArray<>();
        // Three permits: a fourth UploadTask blocks its pool thread in acquire until a running
        // upload ends and releases one.
        semaphore = new Semaphore(MAX_UPLOAD_THREAD);

        gson = new Gson();
    }

    /**
     * Both upload overloads go to uploadInner; the one without a file id passes null, which makes
     * the task start a fresh upload at offset 0.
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
     * Runs on a ThreadPoolManager thread and holds the caller's arguments until run decides how to
     * start.
     */
    private class UploadTask implements Runnable {

        private long uploadId;
        private String filePath;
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
                // These checks run before acquire, so a missing path or file is reported without
                // ever holding a permit.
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

                // ThreadPoolManager.shutDown uses shutdownNow, which interrupts a thread waiting
                // here; that ends in the catch below with UPLOAD_E_INTERRUPTED.
                semaphore.acquire();

                // The length read here is the total that later server sizes are compared with to
                // decide completion.
                UploadItem uploadItem = new UploadItem(filePath, file.length());
                uploadItem.setId(uploadId);
                uploadItem.setFileId(fileId);
                UploadData uploadData = new UploadData(uploadItem, callback);
                // Registered before any request so that callbacks and stopInner can find it; a
                // second upload with the same id replaces the earlier entry.
                uploadDataMap.put(uploadId, uploadData);
                LogUtils.DLog(TAG, "UploadTask: uploadId: " + uploadItem.getId() + ", filePath: " + filePath);

                // An empty file id means nothing is on the server yet; otherwise the server is
                // asked how many bytes it already holds.
                if (TextUtils.isEmpty(fileId)) { // 该文件从未上传
                    realUpload(uploadItem, 0);
                } else {
                    getLastUploadSize(uploadData);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                sendErrorMessage(UPLOAD_E_INTERRUPTED);
            }
        }

        private void sendErrorMessage(int code) {
            if (null != callback) {
                callback.onError(uploadId, code);
            }
        }
    }

    /**
     *
     * @param uploadId 上传的id
     * @param filePath 上传的文件路径
     * @param fileId 文件的id
     * @param callback 文件回调
     * @return
     */
    private int uploadInner(long uploadId, String filePath, String fileId, UploadCallback callback) {
        try {
            // UPLOAD_SUCCESS once queued. Path, file and interrupt errors are reported later
            // through onError; a rejected task is reported at once.
            ThreadPoolManager.getInstance().execute(new UploadTask(uploadId, filePath, fileId, callback));
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            LogUtils.DLog(TAG, "uploadInner: error: " + e);
            if (null != callback) {
                callback.onError(uploadId, UPLOAD_E_INTERRUPTED);
            }
            return UPLOAD_E_INTERRUPTED;
        }
        return UPLOAD_SUCCESS;
    }

    /**
     * 获取上次文件已上传的大小
     * @param data
     */
    private void getLastUploadSize(UploadData data) {
        // Asks the server for the stored size of uploadItem's file id, then finishes, stops or
        // resumes; the permit taken in UploadTask.run is still held on entry.
        final UploadItem uploadItem = data.uploadItem;
        HttpRequest request = new HttpRequest(
                IPHost.getFastDfsUrl() +"/info/" + uploadItem.getFileId());

        request.setMethod("GET");
        httpClient.request(request, new IHttpClient.Callback() {
            @Override
            public void onSuccess(int requestId, String response) {
                LogUtils.DLog(TAG, "getLastUploadSize: onSuccess:" + response);

                FdfsResponse fdfsResponse = gson.fromJson(response, FdfsResponse.class);
                // Example: a 5000-byte local file with a server size of 5000 is reported done
                // without sending a block; a server size of 3000 resumes at offset 3000.
                if (fdfsResponse.size == uploadItem.getSize()) {
                    uploadItem.setStatus(5); // 上传完成

                    semaphore.release(); // 上传完成，释放引用

                    if (null != data.uploadCallback) {
                        data.uploadCallback.onSuccess(uploadItem.getId(), fdfsResponse.getFileId());
                    }
                } else if (uploadItem.getStatus() == 2) {
                    // Stopped while the size was asked: no block is sent, and the permit goes back.
                    uploadItem.setStatus(3);
                    semaphore.release();
                } else {
                    // Resumes from the byte count the server reported.
                    realUpload(uploadItem, fdfsResponse.size);
                }
            }

            @Override
            public void onFailed(int requestId, int code, String msg) {
                LogUtils.ELog(TAG, "getLastUploadSize: onFailed: requestId: " + requestId + ", code: " + code + ", msg: " + msg);
                // Looks the entry up again by id instead of using the outer data, so a missing
                // entry only skips the error callback.
                UploadData data = uploadDataMap.get(uploadItem.getId());

                // The permit goes back even when no one is told of the error.
                semaphore.release(); // 获取上次上传大小失败，释放引用
                if (null != data && data.uploadCallback != null) {
                    data.uploadCallback.onError(uploadItem.getId(), E_GET_INFO_ERROR);
                }
            }
        });
    }

    /**
     * 上传
     * @param uploadItem 上传的item 对象
     * @param lastUploadSize 最近一次的上传大小
     */
    private void realUpload(UploadItem uploadItem, long lastUploadSize) {
        // 设置url参数
        StringBuilder sb = new StringBuilder(IPHost.getFastDfsUrl()+"/trunkupload");
        // The ts parameter is the current time plus ten minutes in milliseconds; for example,
        // 1000000 becomes 1600000.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MINUTE, 10);
        long timeStamp = calendar.getTimeInMillis();
        // The signature input is the app id followed directly by the ts digits; for example, app
        // id "abc" and ts 1600000 give "abc1600000".
        String originalStr = IPHost.getFastDfsAppId() + timeStamp;
        String sign = HttpsUtils.getSignature(IPHost.getFastDfsSecret(), originalStr);

        sb.append("?").append(PARAM_USERID).append(IPHost.getFastDfsAppId())
                .append("&").append(PARAM_TS).append(timeStamp)
                .append("&").append(PARAM_SIGN).append(sign);

        String url = sb.toString();

        String filePath = uploadItem.getFilePath();
        File file = new File(filePath);
        HttpUploadFileRequest request = new HttpUploadFileRequest(url, filePath);
        // The request is given the starting offset and the 8388608-byte block size.
        request.setLastUploadSize(lastUploadSize);
        request.setBlockSize(FdfsService.DEFAULT_BLOCK_SIZE);

        Map<String, String> headers = new ArrayMap<>();
        try {
            String fileName = file.getName();
            // The name is cut to 256 characters before URL encoding, so the header can be longer;
            // each CJK character encodes to nine characters such as %E4%B8%AD.
            if (fileName.length() > 256) {
                fileName = fileName.substring(0, 256); // 文件名长度限制
            }
            // URLEncoder turns spaces into '+'.
            headers.put(HEADER_FILENAME, URLEncoder.encode(fileName, "UTF-8"));
            headers.put(HEADER_PERM, "1");
            // The size is read from the file again here, while completion is judged against the
            // length captured in UploadTask.run.
            headers.put(HEADER_FILESIZE, String.valueOf(file.length()));
            // The header is absent only for a first block; after a block succeeds,
            // handleUploadSuccess stores the returned id, so later blocks carry it.
            if (!TextUtils.isEmpty(uploadItem.getFileId())) {
                headers.put(HEADER_FILEID, uploadItem.getFileId());
            }
            request.setHeaders(headers);

            LogUtils.DLog(TAG, "realUpload: uploadId: " + uploadItem.getId());
            UploadData data = uploadDataMap.get(uploadItem.getId());

            // handleUploadSuccess continues with the next block only while the status is 1.
            uploadItem.setStatus(1); // 上传中
            // Each block gets a new request id, which replaces the previous one in UploadData so
            // that callbacks and stopInner match the latest request.
            int requestId = httpClient.uploadFile(request, uploadFileCallback);
            // Without an entry, only a log line is written, and this request's callbacks will not
            // be matched to any upload.
            if (null == data) {
                LogUtils.ELog(TAG, "realUpload: data is null");
            } else {
                data.requestId = requestId;
            }
            LogUtils.DLog(TAG, "requestId: " + requestId);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            UploadData data = uploadDataMap.get(uploadItem.getId());

            // 上传失败
            semaphore.release();
            // 通知回调
            if (null != data.uploadCallback) {
                data.uploadCallback.onError(uploadItem.getId(), UPLOAD_E_PATH_EMPTY);
            }
        }
    }

    /**
     * @see IHttpClient.UploadFileCallback
     */
    private class UploadFileCallback implements IHttpClient.UploadFileCallback {
        /**
         * Numbers are passed as strings to fit the String varargs of handleUploadFileCallback,
         * which parses them back.
         */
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
            // The error code travels as a string and is parsed back with Integer.parseInt.
            handleUploadFileCallback(OP_FAILED, requestId, String.valueOf(code), msg);
        }
    }

    /**
     * 处理 {@link IHttpClient.UploadFileCallback} 回调
     * @param op 操作回调类型
     * @param requestId 请求ID
     * @param params 不定参数
     */
    private void handleUploadFileCallback(int op, int requestId, String... params) {

        // The cache is checked first, then uploadDataMap is scanned; the scan result is cached
        // even when it is null.
        UploadData data = uploadingCacheDataMap.get(requestId);
        if (null == data) {
            data = findUploadDataByRequestId(requestId);
            uploadingCacheDataMap.put(requestId, data);
        }

        // Events for a request id that matches no upload are dropped.
        if (null == data) {
            return;
        }

        // 当上传被取消后忽略所有进度变化
        if (data.uploadItem.getStatus() == 2 && op == OP_PROGRESS) {
            // Dropping the cache entry makes any later event for this request id scan
            // uploadDataMap again.
            uploadingCacheDataMap.delete(requestId);
            LogUtils.DLog(TAG, "handleUploadFileCallback: requestId: " + requestId + " canceled");
            return;
        }

        if (op == OP_PROGRESS) {
            handleUploadProgress(data.uploadItem, data.uploadCallback, Long.parseLong(params[0]), Long.parseLong(params[1]));
        } else if (op == OP_SUCCESS) {
            // A finished request's id is not used again because the next block gets a new one, so
            // its cache entry is removed.
            uploadingCacheDataMap.delete(requestId);
            handleUploadSuccess(data.uploadItem, data.uploadCallback, params[0]);
        } else if (op == OP_FAILED) {
            uploadingCacheDataMap.delete(requestId);
            handleUploadFailed(data.uploadItem, data.uploadCallback, Integer.parseInt(params[0]), params[1]);
        }
    }

    /**
     * 上传失败处理
     * @param uploadItem 上传的item
     * @param callback 回调
     * @param errorCode 错误码
     * @param msg 描述
     */
    private void handleUploadFailed(UploadItem uploadItem, UploadCallback callback, int errorCode, String msg) {
        LogUtils.ELog(TAG, "onFailed: code: " + errorCode + ", msg: " + msg);
        // A failure also arrives here after stopInner cancels a request, so the status becomes 4
        // and onError is sent.
        uploadItem.setStatus(4); // 上传失败

        // Releases the permit held since UploadTask.run.
        semaphore.release(); //上传失败，释放资源
        if (null != callback) {
            // A failure whose message contains URL_TIMESTAMP_OVER_DEADLINE is reported with
            // CODE_UPLOAD_FILE_TIME_EXCEPTION instead of the original code.
            if (null != msg && msg.contains(Constants.URL_TIMESTAMP_OVER_DEADLINE)) {
                errorCode = Constants.CODE_UPLOAD_FILE_TIME_EXCEPTION;
            }

            callback.onError(uploadItem.getId(), errorCode);
        }
    }

    /**
     * 上传成功处理
     * @param uploadItem 上传的item
     * @param callback 回调
     * @param response 返回的描述
     */
    private void handleUploadSuccess(UploadItem uploadItem, UploadCallback callback, String response) {
        LogUtils.DLog(TAG, "handleUploadSuccess: " + response);
        // The response gives the server's running size and file id after this block.
        FdfsResponse fdfsResponse = gson.fromJson(response, FdfsResponse.class);
        // The stored id makes the next realUpload send the fileid header, so the server appends to
        // the same file.
        uploadItem.setFileId(fdfsResponse.getFileId());
        uploadItem.setUploadSize(fdfsResponse.size);

        // The status is read before the branch below changes it to 3 or 5, and that earlier value
        // decides what happens next.
        final int lastStatus = uploadItem.getStatus();

        // Example: a 20971520-byte file with a server size of 8388608 is not finished, so
        // realUpload continues from 8388608; at 20971520 the upload is done.
        boolean uploadFinish = uploadItem.getSize() == uploadItem.getUploadSize();
        if (lastStatus == 2) { // 已取消
            uploadItem.setStatus(3);
            semaphore.release(); // 已停止，释放资源
        } else if (uploadFinish) {
            uploadItem.setStatus(5); // 上传完成
        }

        // Only an upload still in progress continues or reports success. A cancelled one
        // (status 2) ends here, changed to status 3, its permit released above.
        if (lastStatus == 1) { // 上传中
            if (uploadFinish) {
                semaphore.release(); // 资源释放
                if (null != callback) {
                    callback.onSuccess(uploadItem.getId(), uploadItem.getFileId());
                }
            } else {
                // Sends the next block starting at the size the server confirmed.
                realUpload(uploadItem, uploadItem.getUploadSize());
            }
        }
    }

    /**
     * 上传进度处理
     * @param uploadItem 上传的item
     * @param callback 回调处理
     * @param uploadSize 上传的文件大小
     * @param totalSize 总的文件大小
     */
    private void handleUploadProgress(UploadItem uploadItem, UploadCallback callback, long uploadSize, long totalSize) {
        LogUtils.DLog(TAG, "handleUploadProgress: uploadSize: " + uploadSize + ", totalSize: " + totalSize);
        // Keeps the latest progress on the item; only a success response replaces it with the
        // server's size.
        uploadItem.setUploadSize(uploadSize);

        if (null != callback) {
            callback.onProgress(uploadItem.getId(), uploadSize, totalSize);
        }
    }

    /**
     * 通过请求id找到 {@link UploadData} 对象
     * @param requestId 请求的ID
     * @return
     */
    private UploadData findUploadDataByRequestId(int requestId) {
        // 同时只有 MAX_UPLOAD_THREAD 个文件在上传，遍历的效率无需关注
        for (Map.Entry<Long, UploadData> longUploadDataEntry : uploadDataMap.entrySet()) {
            // Returns the first entry whose latest request id matches, or null when none does.
            UploadData uploadData = longUploadDataEntry.getValue();
            if (uploadData.requestId == requestId) {
                return uploadData;
            }
        }

        return null;
    }

    /**
     * 停止任务
     * @param uploadId 上传的ID
     */
    private void stopInner(long uploadId) {
        LogUtils.DLog(TAG, "stopInner: uploadId: " + uploadId);
        // An unknown upload id is only logged.
        UploadData data = uploadDataMap.get(uploadId);
        if (null == data) {
            LogUtils.ELog(TAG, "stopInner: uploadId: " + uploadId + " data is null");
            return;
        }
        // Cancellation is carried by the status. Later callbacks finish the cleanup: progress is
        // ignored, a block success sets status 3 and releases the permit, and a failure goes
        // through handleUploadFailed.
        data.uploadItem.setStatus(2); // 已取消
        // Cancels the most recent request id stored by realUpload.
        httpClient.cancelRequest(data.requestId);
    }

    /**
     * 获取IBinder 对象
     * @return
     */
    @Override
    public IBinder getBinder() {
        // Returns null until onCreate has run.
        return binder;
    }

    /**
     * 上传文件接口定义
     */
    public interface UploadCallback {
        /**
         * 上传文件进度回调
         * @param uploadId 请求ID
         * @param uploadSize 上传文件的大小
         * @param totalSize 总的文件大小
         */
        void onProgress(long uploadId, long uploadSize, long totalSize);

        /**
         * 上传文件成功回调
         * @param uploadId 请求ID
         * @param fileId 文件ID
         */
        void onSuccess(long uploadId, String fileId);

        /**
         * 上传文件失败回调
         * @param uploadId 请求ID
         * @param code 错误码
         */
        void onError(long uploadId, int code);
    }

    /**
     * 上传数据信息请求
     */
    private class UploadData {
        private UploadItem uploadItem; //上传信息
        private UploadCallback uploadCallback; //上传回调
        /**
         * The id of the latest block request, set by realUpload; it is 0 before the first block
         * starts.
         */
        private int requestId; //请求ID

        public UploadData(UploadItem uploadItem, UploadCallback uploadCallback) {
            this.uploadItem = uploadItem;
            this.uploadCallback = uploadCallback;
        }
    }

    /**
     * 上传服务器返回的数据
     */
    @Keep
    private class FdfsResponse {
        /**
         * Bytes the server holds for the file, compared with the local length to decide
         * completion.
         */
        private long size; //当前上传大小
        @SerializedName("fileid")
        private String fileId; //文件ID

        /**
         * Strips the characters named below from the id; for example, a/b\"} becomes a/b. A null
         * or empty id is returned unchanged.
         */
        public String getFileId() {
            if (!TextUtils.isEmpty(fileId)) {
                // 返回的文件ID可能带有\,}"这些字符， 把他们去除掉
                return fileId.replace("\\", "").replace("}", "").replace("\"", "");
            }
            return fileId;
        }
    }
}
