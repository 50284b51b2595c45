/*
 * Mutable holder for the outcome of one group operation. It is filled by setters and read by
 * listeners, and no field is checked or derived.
 */
package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;
import com.ralvalor.poc.sdk.bean.POCMemberInfo;

import java.util.Map;

/**
 * Result of a group operation (create, delete, add / remove / update members), built by
 * MessageProxy.generateGroupEvent and passed to the room event callbacks.
 */
@Keep
public class GroupEvent extends BaseEvent {
    /**
     * Starts at 0 like the other int fields, so a code that was never set reads the same as a code
     * of 0.
     */
    private int code;
    private int position;
    private String roomId;
    private int eventTyep;
    private String members;
    /**
     * The setter keeps the map it is given, not a copy, so every holder of this event sees changes
     * made to it.
     */
    private Map<String, POCMemberInfo> userInfo;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getEventTyep() {
        return eventTyep;
    }

    public void setEventTyep(int eventTyep) {
        this.eventTyep = eventTyep;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public Map<String, POCMemberInfo> getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(Map<String, POCMemberInfo> userInfo) {
        this.userInfo = userInfo;
    }
}
