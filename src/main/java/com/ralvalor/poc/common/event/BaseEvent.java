/*
 * Event holding one value of type T; the no-arg constructor leaves it null.
 */
package com.ralvalor.poc.common.event;

/**
 * EventBus 消息基类，可带一个数据
 */
public class BaseEvent<T> {

    private T data;

    public BaseEvent() {
    }

    public BaseEvent(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
