/*
 * Declares the single interface through which the SDK side and the UI kit reach each other. For
 * most callback interfaces in this package it offers a set or add method and a matching remove
 * method, and each notify or do method below has the same parameter types as one method of that
 * listener. For example, notifyRecordUploadResult(String, String, int) lines up with
 * IPOCRecordCallBack.onRecordUploadResult. The getters for the user cache, current user, talk
 * permission and group user infos have the same signatures as IPOCUserCacheCallBack and
 * IPOCMemberInfoCallBack.
 */
package com.ralvalor.poc.sdk.proxy;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.ralvalor.poc.sdk.bean.POCMemberInfo;
import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;
import com.ralvalor.poc.sdk.db.entity.User;
import com.ralvalor.poc.sdk.event.GroupEvent;
import com.ralvalor.poc.sdk.event.POCConverationTbcpStatusEvent;
import com.ralvalor.poc.sdk.event.POCConversationMeIncomeRoom;
import com.ralvalor.poc.sdk.event.POCConversationUserChangeEvent;
import com.ralvalor.poc.sdk.event.POCMemberEvent;
import com.ralvalor.poc.sdk.event.POCSelfLeaveEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 用作UIkit POC SDK 请求代理
 *
 */
public interface IPOCUiKitProxy {

    // 用户信息及状态相关接口-----------------

    /**
     * 注入pocsdk用户信息及状态回调
     */
    void setUserCacheCallBack(IPOCUserCacheCallBack userCache);

    /**
     * Takes the listener instance rather than a key, so a caller must keep the object it passed to
     * setUserCacheCallBack in order to remove it.
     */
    void removeUserCacheCallBack(IPOCUserCacheCallBack userCache);

    /**
     * Same signature as IPOCUserCacheCallBack.getUserInfosCache: a map from String keys to
     * POCMemberInfo.
     */
    Map<String, POCMemberInfo> getUserInfosCache();

    User getUserInfo();

    /**
     * Takes no room or user argument, like IPOCUserCacheCallBack.isCanTalk.
     */
    boolean isCanTalk();


    /**
     * 注入pocsdk成员信息
     */
    void setMemberInfoCallBack(IPOCMemberInfoCallBack caller);

    void removeMemberInfoCallBack(IPOCMemberInfoCallBack caller);

    /**
     * Same signature as IPOCMemberInfoCallBack.getPOCGroupUserInfos: one String per member in, a
     * list of POCMemberInfo out.
     */
    List<POCMemberInfo> getPOCGroupUserInfos(String[] members);


    // POCSDK Event 事件相关接口--------------------------

    /**
     * 增加原声事件响应接口
     */
    void addRoomEventCallBack(IPOCRoomEventCallBack caller);

    /**
     * 移除原生事件响应接口
     */
    void removeRoomEventCallBack(IPOCRoomEventCallBack caller);

    /**
     * 通知服务器群组已创建
     */
    void notifyServerRoomCreated(GroupEvent groupEvent,boolean result);

    /**
     * 通知本地已创建临时群
     */
    public void notifyTempRoomCreated(DBGroupEntity entity,String from, boolean result);

    /**
     * 通知服务器群已删除
     */
    void notifyServerRoomDeleted(GroupEvent groupEvent,boolean result);

    /**
     * 通知服务器已添加成员
     */
    void notifyAddMembers(GroupEvent groupEvent,boolean result);

    /**
     * 通知服务器已删除成员
     */
    void notifyRemoveMembers(GroupEvent groupEvent,boolean result);

    /**
     * 通知本端修改了群
     */
    void notifyUpdateMembers(GroupEvent groupEvent,boolean result);

    /**
     * 通知本端离开频道
     */
    void notifySelfLeave(POCSelfLeaveEvent selfLeaveEvent);

    /**
     * 通知TBCP事件
     */
    void notifyTBCPEvent(POCConverationTbcpStatusEvent event);

    /**
     * 通知来电事件
     */
    void notifyMeIncomeRoom(POCConversationMeIncomeRoom event);

    /**
     * 通知频道内组员事件
     */
    void notifyMemberEvent(POCMemberEvent event);

    /**
     * Matches onUserChangedCallBack, the last of the room events in IPOCRoomEventCallBack.
     */
    void notifyUserChanged(POCConversationUserChangeEvent event);

    // UI界面相关事件-----------------------------------

    /**
     * 增加群组详情数据刷新回调
     */
    void setPOCGroupRefreshCallBack(IPOCGroupRefreshCallBack lis);

    void removePOCGroupRefreshCallBack(IPOCGroupRefreshCallBack lis);

    /**
     * Mirrors IPOCGroupRefreshCallBack.onRefreshGroupList parameter for parameter, with the same
     * three int names.
     */
    void notifyRefreshGroupList(int uiStatus, int allGroupCount, int allMembersCount);

    void notifyRefreshChannelMembersInfo(DBGroupEntity dbGroupEntity);

    void notifyUpdateChannelName(String groupId, String groupName);

    void addUserClickCallBack(IPOCUserClickCallBack lis);

    void removeUserClickCallBack(IPOCUserClickCallBack lis);

    /**
     * Spelled notigyUserDetailsClick; it passes the hosting FragmentActivity along with the
     * member, as onClickUserDetails expects.
     */
    void notigyUserDetailsClick(FragmentActivity fragmentactivity, POCMemberInfo entity);

    void notifyConversionViewMenuClick(DBGroupEntity entity, String clientNum);

    void notifyConversionAddMembers(DBGroupEntity entity);

    void notifyChannelInfoResult(boolean result);

    void setPOCGroupItemLongClickCallBack(IPOCGroupLongClickCallBack lis);

    void removePOCGroupItemLongClickCallBack(IPOCGroupLongClickCallBack lis);

    /**
     * Mirrors onChannelListItemLongClick, but that callback returns a boolean while this method
     * returns void, so this signature gives the caller no way to receive the listener's answer.
     */
    public void notifyChannelListItemLongClick(DBGroupEntity dbGroupEntity, int focordial, String channelNum);

    /**
     * Same shape as onChannelDetailsItemLongClick; the boolean that callback returns also has no
     * place in this void method.
     */
    void notifyChannelDetailsItemLongClick(Activity fragmentActivity, POCMemberInfo entity, String roomPwdMode);

    /**
     * sdk请求UI相关操作的回调接口
     */
    void setRequestCallBack(IPOCRequestCallBack lis);

    /**
     * The do methods below line up with IPOCRequestCallBack: doDeleteServerRoom with
     * onDoDeleteServerRoom, and doRemoveMembersFromRoom with onDoRemoveMembersFromRoom.
     */
    void removeRequestCallBack(IPOCRequestCallBack lis);

    /**
     * 解散服务器群
     */
    void doDeleteServerRoom(String roomId);

    /**
     * 剔除群成员
     */
    void doRemoveMembersFromRoom(String roomId, String deleteList);

    /**
     * 推送消息接口
     */
    void setPushMessageCallBack(IPOCPushMessageCallBack lis);

    void removePushMessageCallBack(IPOCPushMessageCallBack lis);

    /**
     * Spelled notifyUserAccepet; it pairs with onUserAccept, whose third String is named talk
     * rather than type.
     */
    void notifyUserAccepet(String channelName, String ch_msg, String type);

    void notifyUserReject(String channelName, String ch_msg);

    void notifyUserNoResponse(String channelName, String ch_msg);

    /**
     * Registers an IPOCChannelInfoCallBack despite the PttKey name. That listener also has the
     * name, password and password-mode methods that match the notify methods below.
     */
    void addPttKeyEventCallBack(IPOCChannelInfoCallBack lis);

    void removePttKeyEventCallBack(IPOCChannelInfoCallBack lis);

    /**
     * Here result is a String and msg a boolean, the same order as in onPttKeyEvent.
     */
    void notifyPttKeyEvent(String result, boolean msg);

    void notifyChannelNameEvent(String result, String msg);

    /**
     * Spelled Pwq; it pairs with onChannelPwdEvent.
     */
    void notifyChannelPwqEvent(String result, String msg);

    void notifyChannelPwdModeEvent(String result, boolean msg);

    /**
     * 订阅通知
     */
    void notifySubscribeTopic(ArrayList<DBGroupEntity> entities);

    /**
     * The record notify methods below match IPOCRecordCallBack in order: complete, upload result
     * with file URL, commit result.
     */
    void setRecordCallBack(IPOCRecordCallBack lis);

    void removeRecordCallBack(IPOCRecordCallBack lis);

    void notifyRecordComplete(String result, String msg);

    void notifyRecordUploadResult(String result, String fileUrl, int msg);

    void notifyRecordCommitResult(String result, int msg);

    /**
     * Carries no data, so a call only reports that the step has ended.
     */
    void notifyChannelInfoInsertToDBFinished();

}
