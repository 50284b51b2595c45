/*
 * Connection state is fixed at construction; available is a separate flag that stays false until
 * setAvailable(true).
 */
package com.ralvalor.poc.common.event;

/**
 * 网络连接状态（数据：是否已连接）；available 表示网络类型变化、通道需要重连
 */
public class NetWorkConnectEvent extends BaseEvent<Boolean> {

    private boolean available;

    public NetWorkConnectEvent(boolean connected) {
        super(connected);
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
