/*
 * Listener for UI refreshes: group list counts, one group's member info, and a group's new name
 * keyed by groupId.
 */
package com.ralvalor.poc.sdk.proxy;

import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;

public interface IPOCGroupRefreshCallBack {
    public void onRefreshGroupList(int uiStatus, int allGroupCount, int allMembersCount);

    public void onRefreshChannelMembersInfo(DBGroupEntity dbGroupEntity);

    public void onUpdateChannelName(String groupId, String groupName);

}
