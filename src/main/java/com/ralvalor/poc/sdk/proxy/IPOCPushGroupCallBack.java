/*
 * Listener for pushed group changes: create, delete and member removal, each receiving a
 * GroupPushEvent.
 */
package com.ralvalor.poc.sdk.proxy;

import com.ralvalor.poc.sdk.event.GroupPushEvent;

public interface IPOCPushGroupCallBack {
    void onPOCPushGroupCreate(GroupPushEvent groupPushEvent);
    void onPOCPushGroupDelete(GroupPushEvent groupPushEvent);
    void onPOCPushGroupMemberRemove(GroupPushEvent groupPushEvent);
}
