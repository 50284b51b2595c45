package com.ralvalor.poc.sdk.bean;

import android.support.annotation.Keep;

import java.io.Serializable;

/**
 * One member of a talk group as the SDK and the UI show it. POCClient.generateListString turns a
 * list of these into the JSON held in DBGroupEntity.memeberIds.
 */
@Keep
public class POCMemberInfo implements Serializable {
    private String id;
    private String account;
    private String name;
    private String icon;
    private String roomId;
    private boolean onLine;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public boolean isOnLine() {
        return onLine;
    }

    public void setOnLine(boolean onLine) {
        this.onLine = onLine;
    }
}
