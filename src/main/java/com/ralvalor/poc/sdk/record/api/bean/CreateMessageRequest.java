/*
 * Request body for creating a talk-group voice message; POCClient fills it once an uploaded record
 * has its file id, then sends it through RecordBusiness.createTalkGroupMessage.
 */
package com.ralvalor.poc.sdk.record.api.bean;

import android.support.annotation.Keep;

@Keep
public class CreateMessageRequest extends BaseRequest {

    /**
     * Gson sends the field names as the JSON keys.
     */
    String groupUri; // : 对讲组id
    /**
     * POCClient sets owner to the user name the room was joined with, and groupUri to the room id
     * as text.
     */
    String owner; // : 发送者账号
    String fileUrl; // : 录音文件地址
    /**
     * POCClient fills this from the file's length in bytes times 8, divided by 16 kbps, so a
     * 32000-byte file gives "16000".
     */
    String fileSize; // : 录音时长(毫秒)

    public CreateMessageRequest() {
    }

    public String getGroupUri() {
        return groupUri;
    }

    public void setGroupUri(String groupUri) {
        this.groupUri = groupUri;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public String toString() {
        return "CreateMessageRequest{" +
                "groupUri='" + groupUri + '\'' +
                ", owner='" + owner + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", fileSize='" + fileSize + '\'' +
                '}';
    }
}
