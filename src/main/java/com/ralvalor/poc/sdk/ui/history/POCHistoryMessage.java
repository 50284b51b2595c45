package com.ralvalor.poc.sdk.ui.history;

import android.support.annotation.Keep;

import java.io.Serializable;

/**
 * One talk-group voice message as the record-message server returns it (IRecordApi's sync call)
 * and the history list shows it. createTime is "yyyy-MM-dd HH:mm:ss"; fileSize is the voice
 * length in milliseconds, as a number in a string.
 */
@Keep
public class POCHistoryMessage implements Serializable {

    String talkGroupMessageId;
    String groupUri;
    String owner;
    String fileUrl;
    String fileSize;
    String createTime;

    public POCHistoryMessage() {
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getCreateTime() {
        return createTime;
    }

    @Override
    public String toString() {
        return "POCHistoryMessage{" +
                "talkGroupMessageId='" + talkGroupMessageId + '\'' +
                ", groupUri='" + groupUri + '\'' +
                ", owner='" + owner + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", fileSize='" + fileSize + '\'' +
                ", createTime='" + createTime + '\'' +
                '}';
    }
}
