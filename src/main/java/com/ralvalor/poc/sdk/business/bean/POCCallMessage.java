/*
 * Carries four strings with plain getters and setters and no logic. Being Serializable lets it be
 * stored in an Intent or Bundle extra.
 */
package com.ralvalor.poc.sdk.business.bean;

import android.support.annotation.Keep;

import java.io.Serializable;

/**
 * What the notification bar shows of a call: the talk group and who is speaking in it
 * (MessageProxy.updateNotificationCallMessage).
 */
@Keep
public class POCCallMessage implements Serializable {
    /**
     * All four fields start null and no setter checks its value, so a reader of a partly filled
     * message must allow any of them to be unset.
     */
    private String roomId;
    private String roomName;
    private String speakerUserId;
    private String speakerUserName;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getSpeakerUserId() {
        return speakerUserId;
    }

    public void setSpeakerUserId(String speakerUserId) {
        this.speakerUserId = speakerUserId;
    }

    public String getSpeakerUserName() {
        return speakerUserName;
    }

    public void setSpeakerUserName(String speakerUserName) {
        this.speakerUserName = speakerUserName;
    }
}
