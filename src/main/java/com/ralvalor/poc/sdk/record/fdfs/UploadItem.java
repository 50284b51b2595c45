package com.ralvalor.poc.sdk.record.fdfs;

/**
 * One upload's state in FdfsService. status: 1 uploading, 2 stopped, 3 stop done, 4 failed,
 * 5 done.
 */
public class UploadItem {
    private long id;
    private String filePath;
    private long size;
    private long uploadSize;
    private String fileId;
    private int status;

    public UploadItem(String filePath, long size) {
        this.filePath = filePath;
        this.size = size;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getSize() {
        return size;
    }

    public long getUploadSize() {
        return uploadSize;
    }

    public void setUploadSize(long uploadSize) {
        this.uploadSize = uploadSize;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
