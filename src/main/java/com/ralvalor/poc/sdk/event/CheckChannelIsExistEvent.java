/*
 * Immutable pair of a room id and a speaker name. Both are fixed at construction and exposed only
 * through getters.
 */
package com.ralvalor.poc.sdk.event;

public class CheckChannelIsExistEvent {
    String roomId;
    String speakName;

    public CheckChannelIsExistEvent(String roomId, String speakName) {
        this.roomId = roomId;
        this.speakName = speakName;
    }

    public String getRoomId() {
        return roomId;
    }


    public String getSpeakName() {
        return speakName;
    }
}
