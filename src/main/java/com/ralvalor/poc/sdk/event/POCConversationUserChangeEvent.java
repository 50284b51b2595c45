/*
 * Plain holder for one user's entry to or exit from a room, filled through setters.
 */
package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;

/**
 * One user came into (status 1) or left (status 0) a room.
 */
@Keep
public class POCConversationUserChangeEvent extends BaseEvent {
    private String roomId;
    private String userId;
    /**
     * Starts at 0, so an event whose status was never set reads as a leave.
     */
    private int status;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
