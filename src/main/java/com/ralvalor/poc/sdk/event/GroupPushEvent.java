/*
 * Plain holder for a pushed group change: the room id and the members string, both null until set.
 */
package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;

/**
 * A pushed group change (created, deleted, member removed) for IPOCPushGroupCallBack.
 */
@Keep
public class GroupPushEvent extends BaseEvent {
    private String roomId;
    /**
     * Kept as one string; this class neither splits nor parses it.
     */
    private String members;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }
}
