/*
 * Empty serializable base type for the record request beans, kept from code shrinking by @Keep.
 */
package com.ralvalor.poc.sdk.record.api.bean;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class BaseRequest implements Serializable {

    public BaseRequest() {
    }
}
