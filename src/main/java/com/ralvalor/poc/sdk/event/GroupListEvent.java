/*
 * Wraps any payload object, passed untyped straight to BaseEvent.
 */
package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;

@Keep
public class GroupListEvent extends BaseEvent {
    public GroupListEvent(Object data) {
        super(data);
    }
}
