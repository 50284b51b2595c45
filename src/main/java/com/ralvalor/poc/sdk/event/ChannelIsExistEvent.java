/*
 * Immutable pair of a speaker name and an existence flag. Both are set only in the constructor.
 */
package com.ralvalor.poc.sdk.event;

public class ChannelIsExistEvent {
    String speakName;
    boolean exist;

    public ChannelIsExistEvent(String speakName, boolean exist) {
        this.speakName = speakName;
        this.exist = exist;
    }

    public String getSpeakName() {
        return speakName;
    }

    public boolean isExist() {
        return exist;
    }
}
