/*
 * Event whose whole payload is a single string handed to BaseEvent.
 */
package com.ralvalor.poc.sdk.event;

import com.ralvalor.poc.common.event.BaseEvent;

public class ResetChannelStatus extends BaseEvent<String>{

    /**
     * 构建消息实体
     */
    public ResetChannelStatus(String data) {
        super(data);
    }
}
