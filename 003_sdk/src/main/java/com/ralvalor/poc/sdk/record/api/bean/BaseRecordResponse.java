package com.ralvalor.poc.sdk.record.api.bean;

import android.support.annotation.Keep;

import java.io.Serializable;

/**
 * The record-message server's answer: code 0 is success, msg says why otherwise, data is the
 * call's result (the new message id for create, the message page for sync).
 */
@Keep
public class BaseRecordResponse<T> implements Serializable {

    public static final int CODE_SUCCESS = 0;

    int code;
    String msg;
    T data;

    public BaseRecordResponse() {
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    @Override
    public String toString() {
        return "BaseRecordResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}
