/*
 * Listener for room and conversation events. Group operations on server and temporary rooms and
 * their members pass a GroupEvent with a boolean result. Self leave, TBCP status, incoming room,
 * member and user-change events each pass a single event object. An implementer must supply all
 * twelve methods, or extend IPOCAbstractRoomEventCallBack and override only some of them.
 */
package com.ralvalor.poc.sdk.proxy;

import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;
import com.ralvalor.poc.sdk.event.GroupEvent;
import com.ralvalor.poc.sdk.event.POCConverationTbcpStatusEvent;
import com.ralvalor.poc.sdk.event.POCConversationMeIncomeRoom;
import com.ralvalor.poc.sdk.event.POCConversationUserChangeEvent;
import com.ralvalor.poc.sdk.event.POCMemberEvent;
import com.ralvalor.poc.sdk.event.POCSelfLeaveEvent;

public interface IPOCRoomEventCallBack {
    public void onCreateServerRooomCallBack(GroupEvent groupEvent,boolean result);

    /**
     * Unlike the other room operations, this one takes a DBGroupEntity and a String instead of a
     * GroupEvent.
     */
    public void onCreateTempRooomCallBack(DBGroupEntity dbGroupEntity,String event, boolean result);

    public void onDeleteServerRoomCallBack(GroupEvent groupEvent,boolean result);

    public void onAddMembersCallBack(GroupEvent groupEvent,boolean result);

    public void onDeleteTempRoomCallBack(GroupEvent groupEvent,boolean result);

    public void onRemoveMembersCallBack(GroupEvent groupEvent,boolean result);

    public void onUpdateMembersCallBack(GroupEvent groupEvent,boolean result);

    public void onSelfLeaveRoomCallBack(POCSelfLeaveEvent selfLeaveEvent);

    public void onTBCPEventCallBack(POCConverationTbcpStatusEvent tbcpStatusEvent);

    public void onMeIncomeRoomCallBack(POCConversationMeIncomeRoom meIncomeRoom);

    public void onMemberEventCallBack(POCMemberEvent memberEvent);

    public void onUserChangedCallBack(POCConversationUserChangeEvent userChangeEvent);
}
