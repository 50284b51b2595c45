/*
 * Request bean whose only field Gson writes as the talkGroupMessageId key when
 * removeTalkGroupMessage sends the request.
 */
package com.ralvalor.poc.sdk.record.api.bean;

import android.support.annotation.Keep;

@Keep
public class RemoveMessageRequest extends BaseRequest{

    /**
     * Left null until set, and Gson then omits it from the JSON body.
     */
    String talkGroupMessageId; // : 信息唯一id

    public RemoveMessageRequest() {
    }

    public String getTalkGroupMessageId() {
        return talkGroupMessageId;
    }

    public void setTalkGroupMessageId(String talkGroupMessageId) {
        this.talkGroupMessageId = talkGroupMessageId;
    }

    @Override
    public String toString() {
        return "RemoveMessageRequest{" +
                "talkGroupMessageId='" + talkGroupMessageId + '\'' +
                '}';
    }
}
