/*
 * Streams one block of a local file, from startIndex up to at most blockSize bytes later, as an
 * octet-stream OkHttp request body, so a large upload can be sent in pieces and resumed. The
 * constructor fixes the block's bounds and length from the file size. writeTo reopens the file,
 * skips to the block start and copies the block to the sink in chunks of up to 53248 bytes,
 * reporting the absolute position to the callback after each chunk. setCanceled can be called from
 * another thread and makes the copy loop stop after its current chunk.
 */
package com.ralvalor.poc.sdk.record.http;

import android.support.annotation.Nullable;

import com.ralvalor.poc.common.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * 自定义语音上传RequestBody,用于支持上传进度回调和支持上传取消以及断点上传
 */
public class UploadFileRequestBody extends RequestBody {

    private static final String TAG = UploadFileRequestBody.class.getSimpleName();
    private static final int DEFAULT_READ_LENGTH = 53248;
    /**
     * Volatile so that a setCanceled call made on another thread is seen by the copy loop in
     * writeTo.
     */
    private volatile boolean canceled;
    private int requestId;
    private File file;
    private long startIndex;
    /**
     * This is the absolute position in the file. Each writeTo starts it at startIndex and moves it
     * forward as bytes are sent.
     */
    private long writeLength;
    private long trunkLength;
    private long fileSize;
    private long endIndex;
    private IHttpClient.UploadFileCallback callback;

    /**
     * @param requestId  id
     * @param file       上传文件
     * @param startIndex 断点上传时候，索引记录点
     * @param blockSize  分块大小
     * @param callback   回调接口
     */
    public UploadFileRequestBody(int requestId, File file, long startIndex, long blockSize, IHttpClient.UploadFileCallback callback) {
        super();
        this.requestId = requestId;
        this.callback = callback;
        this.file = file;
        this.fileSize = file.length();
        this.startIndex = startIndex;
        this.writeLength = startIndex;
        // endIndex is exclusive and clipped to the file size: with a 100000-byte file, startIndex
        // 53248 and blockSize 53248 it becomes 100000, not 106496.
        this.endIndex = startIndex + blockSize;
        this.endIndex = Math.min(endIndex, fileSize);
        this.trunkLength = getTrunkLength(startIndex, blockSize, fileSize);
        LogUtils.DLog(TAG, "UploadFileRequestBody: startIndex: " + startIndex + ", blockSize: " + blockSize + ", endIndex: " + endIndex);
    }

    @Nullable
    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public long contentLength() throws IOException {
        // OkHttp uses this as the declared body length, so it must match what writeTo sends for a
        // complete block, which is endIndex minus startIndex.
        return trunkLength;
    }

    /**
     * 重写写文件请求方法
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // 读取文件分别关闭文件
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            // 定位断点进行读写存操作; every writeTo (OkHttp may retry) sends the block from its start
            writeLength = startIndex;
            bis.skip(writeLength);
            // 读取指定条件文件
            byte[] buffer = new byte[DEFAULT_READ_LENGTH];
            int readLength = 0;
            // Each read is capped by both the buffer size and what is left of the block; with the
            // numbers above, the first read asks for 46752 bytes.
            int shouldReadLength = (int) Math.min(endIndex - writeLength, DEFAULT_READ_LENGTH);
            while (writeLength < endIndex && (readLength = bis.read(buffer, 0, shouldReadLength)) > 0) {
                sink.buffer().write(buffer, 0, readLength);
                sink.flush();
                writeLength += readLength;
                if (callback != null) {
                    // Progress is the absolute file position measured against the whole file size,
                    // so for a later block it does not start at zero.
                    callback.onProgress(requestId, writeLength, fileSize);
                }
                if (canceled) {
                    LogUtils.DLog(TAG, "writeTo: canceled upload");
                    break;
                }
                shouldReadLength = (int) Math.min(endIndex - writeLength, DEFAULT_READ_LENGTH);
            }

        } catch (Exception e) {
            LogUtils.ELog(TAG, "writeTo: error: " + e);
            e.printStackTrace();
            // The request fails rather than ending with a short body.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    LogUtils.ELog(TAG, "writeTo: closeFileError: " + e);
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 设置取消标记
     *
     * @param canceled true:取消上传
     */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * 获取实际块大小
     */
    private long getTrunkLength(long startIndex, long blockSize, long fileSize) {
        if (fileSize < blockSize) {
            // Every branch gives min(blockSize, fileSize - startIndex), for example 46752 with the
            // numbers at the constructor.
            return fileSize - startIndex;
        }
        if (fileSize - startIndex >= blockSize) {
            return blockSize;
        }
        return fileSize - startIndex;
    }
}
