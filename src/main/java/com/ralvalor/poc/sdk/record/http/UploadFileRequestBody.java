/*
 * Streams one block of a file as an HTTP request body, reading it in 52 KB chunks and reporting
 * progress after each. The constructor fixes the block's start and end offsets. writeTo reopens
 * the file on every call, skips to the start, and writes until it reaches endIndex or the end of
 * the file, or until the volatile canceled flag set by BaseHttpClient.cancelRequest is seen.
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

public class UploadFileRequestBody extends RequestBody {
    private static final String TAG = UploadFileRequestBody.class.getSimpleName();
    private static final int DEFAULT_READ_LENGTH = 1024 * 52;
    private File file;
    private long startIndex;
    private long writeLength;
    private long endIndex;
    private long fileSize;
    private IHttpClient.UploadFileCallback callback;
    private int requestId;
    private volatile boolean canceled;

    public UploadFileRequestBody(int requestId, File file, long startIndex, long blockSize, IHttpClient.UploadFileCallback callback) {
        this.requestId = requestId;
        this.callback = callback;
        this.file = file;
        this.fileSize = file.length();
        this.startIndex = startIndex;
        // The parameter startIndex, not the field, is advanced below, so the field keeps the block
        // start while the parameter becomes the block end.
        writeLength = startIndex;
        startIndex += blockSize;
        // 防止startIndex + blockSize溢出（如blockSize为Long.MAX_VALUE）
        if (blockSize > 0 && startIndex < writeLength) {
            startIndex = Long.MAX_VALUE;
        }
        // For example, with start 100, blockSize 50 and a 120-byte file, end 150 is capped to 120,
        // so 20 bytes go. With the default Long.MAX_VALUE, the sum overflows, is clamped, and the
        // block runs to the end of the file.
        endIndex = Math.min(startIndex, fileSize);
        LogUtils.DLog(TAG, "UploadFileRequestBody: startIndex: " + writeLength + ", blockSize: " + blockSize + ", endIndex: " + endIndex);
    }

    @Nullable
    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public long contentLength() throws IOException {
        // -1 means unknown length, so OkHttp sends the body chunked and computes no
        // Content-Length.
        return -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            // Every writeTo (OkHttp may retry) sends the block from its start again.
            writeLength = startIndex;
            bis.skip(writeLength);
            byte[] bytes = new byte[DEFAULT_READ_LENGTH];
            // The cast fits int because the value is at most DEFAULT_READ_LENGTH; if the start
            // lies at or past endIndex, the loop below never runs.
            int readLength = (int) Math.min(endIndex - writeLength, DEFAULT_READ_LENGTH);
            int length;
            while (writeLength < endIndex && (length = bis.read(bytes, 0, readLength)) > 0) {
                sink.buffer().write(bytes, 0, length);
                sink.flush();
                writeLength += length;
                if (null != callback) {
                    // Progress is an absolute file offset against the whole file size, not bytes
                    // of this block; resuming at 100 of a 120-byte file first reports 120 of 120.
                    callback.onProgress(requestId, writeLength, fileSize);
                }
                // Checked after the chunk is sent, so a cancel takes effect at a chunk boundary
                // and the body simply ends early.
                if (canceled) {
                    LogUtils.DLog(TAG, "writeTo: canceled upload");
                    break;
                }
                // 当剩余文件大小小于DEFAULT_READ_LENGTH时，按照剩余的字节去读，否则读DEFAULT_READ_LENGTH个字节
                readLength = (int) Math.min(endIndex - writeLength, DEFAULT_READ_LENGTH);
            }
        } catch (Exception e) {
            LogUtils.ELog(TAG, "writeTo: error: " + e);
            e.printStackTrace();
            // The request fails rather than ending with a short body.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            if (null != bis) {
                try {
                    bis.close();
                } catch (Exception e) {
                    LogUtils.ELog(TAG, "writeTo: closeFileError: " + e);
                    e.printStackTrace();
                }
            }
        }
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
