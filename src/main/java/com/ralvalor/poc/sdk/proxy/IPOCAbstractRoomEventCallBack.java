/*
 * Provides an empty body for every one of the twelve IPOCRoomEventCallBack methods. A listener can
 * extend it and override only the events it cares about, and calls to the rest do nothing. Adding
 * a method to IPOCRoomEventCallBack means adding an empty override here too, or every subclass has
 * to implement it.
 */
package com.ralvalor.poc.sdk.proxy;

import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;
import com.ralvalor.poc.sdk.event.GroupEvent;
import com.ralvalor.poc.sdk.event.POCConverationTbcpStatusEvent;
import com.ralvalor.poc.sdk.event.POCConversationMeIncomeRoom;
import com.ralvalor.poc.sdk.event.POCConversationUserChangeEvent;
import com.ralvalor.poc.sdk.event.POCMemberEvent;
import com.ralvalor.poc.sdk.event.POCSelfLeaveEvent;

/**
 * Declared abstract although it has no abstract methods, so it cannot be created with new
 * directly; an anonymous subclass with no overrides is enough.
 */
public abstract class IPOCAbstractRoomEventCallBack implements IPOCRoomEventCallBack {

    @Override
    public void onCreateServerRooomCallBack(GroupEvent groupEvent,boolean result) {}

    /**
     * The second parameter is named channelName here but event in the interface; parameter names
     * play no part in overriding.
     */
    @Override
    public void onCreateTempRooomCallBack(DBGroupEntity dbGroupEntity,String channelName, boolean result) {}

    @Override
    public void onDeleteServerRoomCallBack(GroupEvent groupEvent,boolean result) {}

    @Override
    public void onAddMembersCallBack(GroupEvent groupEvent,boolean result) {}

    @Override
    public void onDeleteTempRoomCallBack(GroupEvent groupEvent,boolean result) {}

    @Override
    public void onRemoveMembersCallBack(GroupEvent groupEvent,boolean result) {}

    @Override
    public void onUpdateMembersCallBack(GroupEvent groupEvent,boolean result) {}

    @Override
    public void onSelfLeaveRoomCallBack(POCSelfLeaveEvent selfLeaveEvent) {}

    @Override
    public void onTBCPEventCallBack(POCConverationTbcpStatusEvent tbcpStatusEvent) {}

    @Override
    public void onMeIncomeRoomCallBack(POCConversationMeIncomeRoom meIncomeRoom) {}

    @Override
    public void onMemberEventCallBack(POCMemberEvent memberEvent) {}

    @Override
    public void onUserChangedCallBack(POCConversationUserChangeEvent userChangeEvent) {}
}
