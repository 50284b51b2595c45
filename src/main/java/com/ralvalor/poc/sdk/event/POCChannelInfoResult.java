/*
 * Result event; the primitive flag is boxed into BaseEvent's Boolean payload.
 */
package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;

@Keep
public class POCChannelInfoResult extends BaseEvent<Boolean> {
    public POCChannelInfoResult(boolean flag) {
        super(flag);
    }
}
