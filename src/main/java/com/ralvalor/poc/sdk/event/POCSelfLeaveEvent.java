package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;

/**
 * This user left the room; the room id is also the event's payload.
 */
@Keep
public class POCSelfLeaveEvent extends BaseEvent<String> {
    private String roomId;
    private int status;

    public POCSelfLeaveEvent(String roomId) {
        super(roomId);
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
