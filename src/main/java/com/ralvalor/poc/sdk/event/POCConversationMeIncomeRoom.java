/*
 * Event built through BaseEvent's no-argument constructor. It carries a status code, a room id,
 * and member information held as one string. All three are filled by setters after construction,
 * so any field left unset reads as 0 or null.
 */
package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;

@Keep
public class POCConversationMeIncomeRoom extends BaseEvent {
    private int status;
    private String memberInfos;
    private String roomId;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMemberInfos() {
        return memberInfos;
    }

    public void setMemberInfos(String memberInfos) {
        this.memberInfos = memberInfos;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
