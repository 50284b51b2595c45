/*
 * Event carrying an arbitrary payload object plus a group type, a view type and a reconnect flag.
 * The payload goes to BaseEvent through the constructor. The other three are set afterwards, so
 * when unset the ints read 0 and isReconnect reads false.
 */
package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;

@Keep
public class POCGroupUpdateEvent extends BaseEvent{

    private int groupType;
    private int viewType;
    private boolean isReconnect;
    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public POCGroupUpdateEvent(Object data) {
        super(data);
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public boolean isReconnect() {
        return isReconnect;
    }

    public void setReconnect(boolean reconnect) {
        isReconnect = reconnect;
    }
}
