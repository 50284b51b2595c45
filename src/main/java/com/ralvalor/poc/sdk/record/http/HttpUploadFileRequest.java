/*
 * Describes a resumable upload: the inherited URL and headers, plus a local file path, the byte
 * offset to resume from and the block size.
 */
package com.ralvalor.poc.sdk.record.http;

public class HttpUploadFileRequest extends HttpRequest {
  private String filePath;
  private long lastUploadSize;
  /**
   * By default the block runs from the offset to the end of the file, since the body caps it at
   * file size.
   */
  private long blockSize = Long.MAX_VALUE;

  public HttpUploadFileRequest(String url, String filePath) {
    super(url);
    this.filePath = filePath;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public long getLastUploadSize() {
    return lastUploadSize;
  }

  public void setLastUploadSize(long lastUploadSize) {
    this.lastUploadSize = lastUploadSize;
  }

  public long getBlockSize() {
    return blockSize;
  }

  public void setBlockSize(long blockSize) {
    this.blockSize = blockSize;
  }
}
