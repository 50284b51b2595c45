/*
 * Listener for the three record stages: completion, upload with file URL, and commit.
 */
package com.ralvalor.poc.sdk.proxy;

public interface IPOCRecordCallBack {
    void onRecordCompleted(String result, String msg);

    void onRecordUploadResult(String result, String fileUrl, int msg);

    void onRecordCommitResult(String result, int msg);
}
