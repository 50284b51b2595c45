package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;

/**
 * A room's member list changed; status is the group event type and userBehavior the member
 * behaviour that MessageProxy.sendUserChanged maps from the server's result code.
 */
@Keep
public class POCMemberEvent extends BaseEvent {
    private String roomId;
    private String memberInfos;
    private int status;
    private int userBehavior;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getMemberInfos() {
        return memberInfos;
    }

    public void setMemberInfos(String memberInfos) {
        this.memberInfos = memberInfos;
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
}
