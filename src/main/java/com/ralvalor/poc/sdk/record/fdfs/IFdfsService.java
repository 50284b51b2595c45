package com.ralvalor.poc.sdk.record.fdfs;

/**
 * IFdfs 服务
 */
public interface IFdfsService {
    /**
     * 上传文件
     * @param uploadId 上传的文件ID
     * @param filePath 上传文件路径
     * @param callback 上传回调
     * @return 传给 {@link FdfsService} 处理后的返回结果
     */
    int upload(long uploadId, String filePath,FdfsService.UploadCallback callback);
    /**
     * 上传文件
     * @param uploadId 上传的文件ID
     * @param filePath 上传的文件路径
     * @param fileId 文件ID
     * @param callback 上传回调
     * @return 传给 {@link FdfsService} 处理后的返回结果
     */
    int upload(long uploadId, String filePath, String fileId, FdfsService.UploadCallback callback);
    /**
     * 停止上传
     * @param uploadId 文件上传ID
     */
    void stopUpload(long uploadId);
}
