package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;

/**
 * Floor (TBCP) status of a room as PocBroadReceiver reads it from the broadcast: who, the status,
 * the behaviour code and the online member list string.
 */
@Keep
public class POCConverationTbcpStatusEvent extends BaseEvent {
    private String roomId;
    private String userId;
    private int status;
    private int userBehavior;
    private String onLineMemberList;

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

    public int getUserBehavior() {
        return userBehavior;
    }

    public void setUserBehavior(int userBehavior) {
        this.userBehavior = userBehavior;
    }

    public String getOnLineMemberList() {
        return onLineMemberList;
    }

    public void setOnLineMemberList(String onLineMemberList) {
        this.onLineMemberList = onLineMemberList;
    }
}
