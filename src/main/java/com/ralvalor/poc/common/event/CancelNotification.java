/*
 * The canceled flag is boxed into BaseEvent's data and read with getData.
 */
package com.ralvalor.poc.common.event;

/**
 * 取消（true）或保留通知栏通知
 */
public class CancelNotification extends BaseEvent<Boolean> {

    public CancelNotification(boolean canceled) {
        super(canceled);
    }
}
