/*
 * Wraps an untyped payload object and passes it directly to BaseEvent.
 */
package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;

@Keep
public class UpdateGroupDataUI extends BaseEvent{
    public UpdateGroupDataUI(Object data) {
        super(data);
    }
}
