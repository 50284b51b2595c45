/*
 * Reports a room id and a silence flag, both set through setters after construction. Here silence
 * is a boolean, while DBGroupEntity stores it as an int where 1 means silenced.
 */
package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;

@Keep
public class POCMuteEvent extends BaseEvent {
    private String roomId;
    private boolean isSilence;
    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public boolean isSilence() {
        return isSilence;
    }

    public void setSilence(boolean silence) {
        isSilence = silence;
    }
}
