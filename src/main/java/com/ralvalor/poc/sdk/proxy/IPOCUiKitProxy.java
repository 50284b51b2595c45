/*
 * Declares the contract between the talk-group UI layer and the SDK. It pairs a register method
 * with a remove method for each kind of callback, and adds notify methods through which group,
 * member, channel, push-invite, recording and log events are passed on. Group lifecycle
 * notifications carry a success flag next to the event. Most group-related calls name their target
 * by a DBGroupEntity or by a room id string. doDeleteServerRoom and doRemoveMembersFromRoom are
 * the only methods named as actions rather than registrations or notifications, and they sit in
 * the same section as setRequestCallBack.
 */
package com.ralvalor.poc.sdk.proxy;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.ralvalor.poc.common.callback.ILogCallBack;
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

public interface IPOCUiKitProxy {
    //---------------------核心返回结果----------------------------//
    // 用户信息列表回调
    void setUserCacheCallBack(IPOCUserCacheCallBack callback);

    void removeUserCacheCallBack(IPOCUserCacheCallBack callback);

    /**
     * Returns the cached member info as a map keyed by String, the same POCMemberInfo type that
     * getPOCGroupUserInfos returns in list form.
     */
    Map<String, POCMemberInfo> getUserInfosCache();

    // 获取当前用户信息
    User getUserInfo();

    /**
     * Reports whether talking is allowed as a plain boolean. It takes no room argument, so it
     * answers for the current state rather than for a given group.
     */
    boolean isCanTalk();

    // 设置成员信息回调
    void setMemberInfoCallBack(IPOCMemberInfoCallBack callback);

    void removeMemberInfoCallBack(IPOCMemberInfoCallBack callback);

    /**
     * Takes member ids as an array and returns a list. Nothing in the signature ties the list's
     * order or length to the input array.
     */
    List<POCMemberInfo> getPOCGroupUserInfos(String[] memberIds);
    //---------------------------------------------------------//

    //---------------------对讲组事件----------------------------//
    // 新增回调
    void addRoomEventCallBack(IPOCRoomEventCallBack callBack);

    void removeRoomEventCallBack(IPOCRoomEventCallBack callBack);

    void notifyServerRoomCreated(GroupEvent event, boolean success);

    /**
     * Unlike the server-room notifications, this takes the group entity itself plus the inviting
     * member as a string, rather than a GroupEvent.
     */
    void notifyTempRoomCreated(DBGroupEntity dbGroupEntity, String invitingMember, boolean success);

    void notifyServerRoomDeleted(GroupEvent event, boolean success);

    void notifyAddMembers(GroupEvent event, boolean success);

    void notifyRemoveMembers(GroupEvent event, boolean success);

    void notifyUpdateMembers(GroupEvent event, boolean success);

    void notifySelfLeave(POCSelfLeaveEvent event);

    void notifyTBCPEvent(POCConverationTbcpStatusEvent event);

    void notifyMeIncomeRoom(POCConversationMeIncomeRoom event);

    void notifyMemberEvent(POCMemberEvent event);

    void notifyUserChanged(POCConversationUserChangeEvent event);
    //---------------------------------------------------------//

    //---------------------刷新列表----------------------------//
    void setPOCGroupRefreshCallBack(IPOCGroupRefreshCallBack callback);

    void removePOCGroupRefreshCallBack(IPOCGroupRefreshCallBack callback);

    /**
     * Passes the refresh kind and two counts as plain ints, so the receiver gets the totals
     * without having to reload any entity.
     */
    void notifyRefreshGroupList(int refreshType, int totalCount, int onlineCount);

    void notifyRefreshChannelMembersInfo(DBGroupEntity dbGroupEntity);

    void notifyUpdateChannelName(String key, String channelName);
    //---------------------------------------------------------//

    //---------------------用户行为事件----------------------------//
    // 点击
    void addUserClickCallBack(IPOCUserClickCallBack callBack);

    void removeUserClickCallBack(IPOCUserClickCallBack callBack);

    /**
     * Hands over the hosting FragmentActivity along with the clicked member, so the handler has an
     * activity to work from.
     */
    void notigyUserDetailsClick(FragmentActivity activity, POCMemberInfo userInfo);

    void notifyConversionViewMenuClick(DBGroupEntity dbGroupEntity, String action);

    void notifyConversionAddMembers(DBGroupEntity dbGroupEntity);

    void notifyChannelInfoResult(boolean result);

    // 长按事件回调
    void setPOCGroupItemLongClickCallBack(IPOCGroupLongClickCallBack callBack);

    void removePOCGroupItemLongClickCallBack(IPOCGroupLongClickCallBack callBack);

    /**
     * Carries the item's index in the list as well as its entity, so a handler can tell duplicate
     * entries apart by position.
     */
    void notifyChannelListItemLongClick(DBGroupEntity dbGroupEntity, int index, String action);

    void notifyChannelDetailsItemLongClick(Activity activity, POCMemberInfo userInfo, String action);
    //---------------------------------------------------------//

    /**
     * 同服务器交互方法的回调
     */
    void setRequestCallBack(IPOCRequestCallBack callBack);

    void removeRequestCallBack(IPOCRequestCallBack callBack);

    void doDeleteServerRoom(String groupId);

    void doRemoveMembersFromRoom(String groupId, String userId);

    //---------------------------------------------------------//

    /**
     * 第三方推送消息回调接口
     */
    void setPushMessageCallBack(IPOCPushMessageCallBack callBack);

    void removePushMessageCallBack(IPOCPushMessageCallBack callBack);

    /**
     * Only accept carries the extra pushInvitingId. Reject and no-response identify the invite by
     * room and inviter alone.
     */
    void notifyUserAccepet(String roomId, String inviterUserId, String pushInvitingId);

    void notifyUserReject(String roomId, String inviterUserId);

    void notifyUserNoResponse(String roomId, String inviterUserId);

    /**
     * 信道信息事件回调
     */
    void addPttKeyEventCallBack(IPOCChannelInfoCallBack callBack);

    void removePttKeyEventCallBack(IPOCChannelInfoCallBack callBack);

    void notifyPttKeyEvent(String roomId, boolean isPtt);

    void notifyChannelNameEvent(String roomId, String roomName);

    void notifyChannelPwqEvent(String roomId, String channelPwd);

    /**
     * Takes the password mode as a boolean, matching what DBGroupEntity.getChannelPwdMode returns.
     */
    void notifyChannelPwdModeEvent(String roomId, boolean channelPwdMode);

    void notifySubscribeTopic(ArrayList<DBGroupEntity> updateGroupEntitys);

    void setRecordCallBack(IPOCRecordCallBack callBack);

    void removeRecordCallBack(IPOCRecordCallBack callBack);

    /**
     * The three recording notifications share recordUri: completion links it to a room, the upload
     * result adds a file id and error code, and the commit result reports by recordUri alone.
     */
    void notifyRecordComplete(String roomId, String recordUri);

    void notifyRecordUploadResult(String recordUri, String fileId, int errorCode);

    void notifyRecordCommitResult(String recordUri, int errorCode);

    void notifyChannelInfoInsertToDBFinished();

    /**
     * 组件log回调接口
     */
    void setLogCallBack(ILogCallBack callBack);

    /**
     * Takes the level as a string rather than a numeric priority, next to the tag and message.
     */
    void onLogMessage(String level, String tag, String msg);
}
