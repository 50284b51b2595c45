package com.ralvalor.poc.sdk.record.api.bean;

import android.support.annotation.Keep;

import java.io.Serializable;

/**
 * The record-message server's answer: code 0 is success, msg says why otherwise, data is the
 * call's result (the new message id for create, the message page for sync).
 */
@Keep
public class BaseRecordResponse<T> implements Serializable {

    int code;
    String msg;
    T data;

    public BaseRecordResponse() {
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
