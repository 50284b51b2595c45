/*
 * Acts as a process-wide hub between the SDK and the host app. SDK code calls the notify and do
 * methods, which pass each event to the listeners of the matching kind, while the app supplies the
 * single user-cache, member-info and log callbacks that the getters delegate to. Listener lists
 * are CopyOnWriteArrayList, so each notify walks a snapshot taken when it starts: a listener added
 * or removed during a notify takes effect from the next notify on, and iteration never throws
 * ConcurrentModificationException. An exception thrown by a listener leaves the loop, so the
 * listeners after it in that list miss that event.
 */
package com.ralvalor.poc.sdk.proxy;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.ralvalor.poc.common.callback.ILogCallBack;
import com.ralvalor.poc.common.utils.LogUtils;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one IPOCUiKitProxy of the process. Listeners of each kind are kept in their own list (a set
 * or add registers, a remove with the same instance unregisters; registering twice keeps one
 * entry); a notify reaches every listener of its kind, whatever thread it runs on. The user and
 * member getters are answered by the injected IPOCUserCacheCallBack / IPOCMemberInfoCallBack.
 */
public class POCUiKitProxyImpl implements IPOCUiKitProxy {

    /**
     * volatile so the outer null check in getInstance sees a fully constructed instance published
     * by another thread.
     */
    private static volatile POCUiKitProxyImpl mInstance;

    /**
     * Single slots, unlike the listener lists: a set replaces the previous callback without
     * telling it. volatile so a set on one thread is seen by getters running on others.
     */
    private volatile IPOCUserCacheCallBack mUserCacheCallBack;
    private volatile IPOCMemberInfoCallBack mMemberInfoCallBack;
    private volatile ILogCallBack mLogCallBack;

    /**
     * Each notify method walks only the list of its own kind, so a listener gets only the events
     * of the interface it was registered as.
     */
    private final List<IPOCRoomEventCallBack> mRoomEventCallBacks = new CopyOnWriteArrayList<>();
    private final List<IPOCGroupRefreshCallBack> mGroupRefreshCallBacks = new CopyOnWriteArrayList<>();
    private final List<IPOCUserClickCallBack> mUserClickCallBacks = new CopyOnWriteArrayList<>();
    private final List<IPOCGroupLongClickCallBack> mLongClickCallBacks = new CopyOnWriteArrayList<>();
    private final List<IPOCRequestCallBack> mRequestCallBacks = new CopyOnWriteArrayList<>();
    private final List<IPOCPushMessageCallBack> mPushMessageCallBacks = new CopyOnWriteArrayList<>();
    /**
     * This one list serves the PTT key, channel name, password and password-mode notifications,
     * and is filled through addPttKeyEventCallBack.
     */
    private final List<IPOCChannelInfoCallBack> mChannelInfoCallBacks = new CopyOnWriteArrayList<>();
    private final List<IPOCRecordCallBack> mRecordCallBacks = new CopyOnWriteArrayList<>();
    private final List<IChannelInfoIntoDBCallBack> mChannelInfoIntoDBCallBacks = new CopyOnWriteArrayList<>();

    private POCUiKitProxyImpl() {
    }

    public static POCUiKitProxyImpl getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from building two instances.
        if (mInstance == null) {
            synchronized (POCUiKitProxyImpl.class) {
                if (mInstance == null) {
                    mInstance = new POCUiKitProxyImpl();
                }
            }
        }
        return mInstance;
    }

    /**
     * Null is ignored. contains uses equals, so two distinct listeners that compare equal count as
     * one.
     */
    private static <T> void register(List<T> list, T callBack) {
        if (callBack != null && !list.contains(callBack)) {
            list.add(callBack);
        }
    }

    // 用户信息及状态相关接口-----------------

    @Override
    public void setUserCacheCallBack(IPOCUserCacheCallBack userCache) {
        mUserCacheCallBack = userCache;
    }

    @Override
    public void removeUserCacheCallBack(IPOCUserCacheCallBack userCache) {
        // Clears the slot only when the same instance is passed, so a late remove from an old
        // owner cannot unhook a callback set after it.
        if (mUserCacheCallBack == userCache) {
            mUserCacheCallBack = null;
        }
    }

    /**
     * Empty while no user cache is injected.
     */
    @Override
    public Map<String, POCMemberInfo> getUserInfosCache() {
        // Reads the volatile field once into a local, so the null check and the call use the same
        // callback even if another thread removes it in between; the other getters follow the same
        // pattern.
        IPOCUserCacheCallBack callBack = mUserCacheCallBack;
        // With no cache injected, each call returns a new empty HashMap, so writes a caller makes
        // to it are neither kept nor shared.
        return callBack != null ? callBack.getUserInfosCache() : new HashMap<String, POCMemberInfo>();
    }

    /**
     * Null while no user cache is injected.
     */
    @Override
    public User getUserInfo() {
        IPOCUserCacheCallBack callBack = mUserCacheCallBack;
        return callBack != null ? callBack.getUserInfo() : null;
    }

    @Override
    public boolean isCanTalk() {
        IPOCUserCacheCallBack callBack = mUserCacheCallBack;
        // False while no cache is injected, so talking stays off until a cache answers true.
        return callBack != null && callBack.isCanTalk();
    }

    @Override
    public void setMemberInfoCallBack(IPOCMemberInfoCallBack caller) {
        mMemberInfoCallBack = caller;
    }

    @Override
    public void removeMemberInfoCallBack(IPOCMemberInfoCallBack caller) {
        if (mMemberInfoCallBack == caller) {
            mMemberInfoCallBack = null;
        }
    }

    /**
     * Empty while no member info callback is injected.
     */
    @Override
    public List<POCMemberInfo> getPOCGroupUserInfos(String[] members) {
        IPOCMemberInfoCallBack callBack = mMemberInfoCallBack;
        // Passes members through unchanged; without a callback the array is not looked at and a
        // new empty list is returned.
        return callBack != null ? callBack.getPOCGroupUserInfos(members) : new ArrayList<POCMemberInfo>();
    }

    // POCSDK Event 事件相关接口--------------------------

    @Override
    public void addRoomEventCallBack(IPOCRoomEventCallBack caller) {
        register(mRoomEventCallBacks, caller);
    }

    @Override
    public void removeRoomEventCallBack(IPOCRoomEventCallBack caller) {
        // Removing an instance that was never added, or null, leaves the list unchanged.
        mRoomEventCallBacks.remove(caller);
    }

    @Override
    public void notifyServerRoomCreated(GroupEvent groupEvent, boolean result) {
        for (IPOCRoomEventCallBack callBack : mRoomEventCallBacks) {
            callBack.onCreateServerRooomCallBack(groupEvent, result);
        }
    }

    @Override
    public void notifyTempRoomCreated(DBGroupEntity entity, String from, boolean result) {
        for (IPOCRoomEventCallBack callBack : mRoomEventCallBacks) {
            callBack.onCreateTempRooomCallBack(entity, from, result);
        }
    }

    @Override
    public void notifyServerRoomDeleted(GroupEvent groupEvent, boolean result) {
        for (IPOCRoomEventCallBack callBack : mRoomEventCallBacks) {
            callBack.onDeleteServerRoomCallBack(groupEvent, result);
        }
    }

    @Override
    public void notifyAddMembers(GroupEvent groupEvent, boolean result) {
        for (IPOCRoomEventCallBack callBack : mRoomEventCallBacks) {
            callBack.onAddMembersCallBack(groupEvent, result);
        }
    }

    @Override
    public void notifyRemoveMembers(GroupEvent groupEvent, boolean result) {
        for (IPOCRoomEventCallBack callBack : mRoomEventCallBacks) {
            callBack.onRemoveMembersCallBack(groupEvent, result);
        }
    }

    @Override
    public void notifyUpdateMembers(GroupEvent groupEvent, boolean result) {
        for (IPOCRoomEventCallBack callBack : mRoomEventCallBacks) {
            callBack.onUpdateMembersCallBack(groupEvent, result);
        }
    }

    @Override
    public void notifySelfLeave(POCSelfLeaveEvent selfLeaveEvent) {
        for (IPOCRoomEventCallBack callBack : mRoomEventCallBacks) {
            callBack.onSelfLeaveRoomCallBack(selfLeaveEvent);
        }
    }

    @Override
    public void notifyTBCPEvent(POCConverationTbcpStatusEvent event) {
        for (IPOCRoomEventCallBack callBack : mRoomEventCallBacks) {
            callBack.onTBCPEventCallBack(event);
        }
    }

    @Override
    public void notifyMeIncomeRoom(POCConversationMeIncomeRoom event) {
        for (IPOCRoomEventCallBack callBack : mRoomEventCallBacks) {
            callBack.onMeIncomeRoomCallBack(event);
        }
    }

    @Override
    public void notifyMemberEvent(POCMemberEvent event) {
        for (IPOCRoomEventCallBack callBack : mRoomEventCallBacks) {
            callBack.onMemberEventCallBack(event);
        }
    }

    @Override
    public void notifyUserChanged(POCConversationUserChangeEvent event) {
        for (IPOCRoomEventCallBack callBack : mRoomEventCallBacks) {
            callBack.onUserChangedCallBack(event);
        }
    }

    // UI界面相关事件-----------------------------------

    @Override
    public void setPOCGroupRefreshCallBack(IPOCGroupRefreshCallBack lis) {
        register(mGroupRefreshCallBacks, lis);
    }

    @Override
    public void removePOCGroupRefreshCallBack(IPOCGroupRefreshCallBack lis) {
        mGroupRefreshCallBacks.remove(lis);
    }

    @Override
    public void notifyRefreshGroupList(int uiStatus, int allGroupCount, int allMembersCount) {
        for (IPOCGroupRefreshCallBack callBack : mGroupRefreshCallBacks) {
            callBack.onRefreshGroupList(uiStatus, allGroupCount, allMembersCount);
        }
    }

    @Override
    public void notifyRefreshChannelMembersInfo(DBGroupEntity dbGroupEntity) {
        for (IPOCGroupRefreshCallBack callBack : mGroupRefreshCallBacks) {
            callBack.onRefreshChannelMembersInfo(dbGroupEntity);
        }
    }

    @Override
    public void notifyUpdateChannelName(String groupId, String groupName) {
        for (IPOCGroupRefreshCallBack callBack : mGroupRefreshCallBacks) {
            callBack.onUpdateChannelName(groupId, groupName);
        }
    }

    @Override
    public void addUserClickCallBack(IPOCUserClickCallBack lis) {
        register(mUserClickCallBacks, lis);
    }

    @Override
    public void removeUserClickCallBack(IPOCUserClickCallBack lis) {
        mUserClickCallBacks.remove(lis);
    }

    @Override
    public void notigyUserDetailsClick(FragmentActivity fragmentactivity, POCMemberInfo entity) {
        for (IPOCUserClickCallBack callBack : mUserClickCallBacks) {
            callBack.onClickUserDetails(fragmentactivity, entity);
        }
    }

    @Override
    public void notifyConversionViewMenuClick(DBGroupEntity entity, String clientNum) {
        for (IPOCUserClickCallBack callBack : mUserClickCallBacks) {
            callBack.onClickConversionViewMenuClick(entity, clientNum);
        }
    }

    @Override
    public void notifyConversionAddMembers(DBGroupEntity entity) {
        for (IPOCUserClickCallBack callBack : mUserClickCallBacks) {
            callBack.onClickConversionAddMembers(entity);
        }
    }

    @Override
    public void notifyChannelInfoResult(boolean result) {
        for (IPOCUserClickCallBack callBack : mUserClickCallBacks) {
            callBack.onClickChannelInfoResult(result);
        }
    }

    @Override
    public void setPOCGroupItemLongClickCallBack(IPOCGroupLongClickCallBack lis) {
        register(mLongClickCallBacks, lis);
    }

    @Override
    public void removePOCGroupItemLongClickCallBack(IPOCGroupLongClickCallBack lis) {
        mLongClickCallBacks.remove(lis);
    }

    @Override
    public void notifyChannelListItemLongClick(DBGroupEntity dbGroupEntity, int focordial, String channelNum) {
        for (IPOCGroupLongClickCallBack callBack : mLongClickCallBacks) {
            callBack.onChannelListItemLongClick(dbGroupEntity, focordial, channelNum);
        }
    }

    @Override
    public void notifyChannelDetailsItemLongClick(Activity fragmentActivity, POCMemberInfo entity, String roomPwdMode) {
        for (IPOCGroupLongClickCallBack callBack : mLongClickCallBacks) {
            callBack.onChannelDetailsItemLongClick(fragmentActivity, entity, roomPwdMode);
        }
    }

    @Override
    public void setRequestCallBack(IPOCRequestCallBack lis) {
        register(mRequestCallBacks, lis);
    }

    @Override
    public void removeRequestCallBack(IPOCRequestCallBack lis) {
        mRequestCallBacks.remove(lis);
    }

    /**
     * Passes the request outward to the app's request listeners; with none registered, the request
     * is dropped without any notice.
     */
    @Override
    public void doDeleteServerRoom(String roomId) {
        for (IPOCRequestCallBack callBack : mRequestCallBacks) {
            callBack.onDoDeleteServerRoom(roomId);
        }
    }

    @Override
    public void doRemoveMembersFromRoom(String roomId, String deleteList) {
        for (IPOCRequestCallBack callBack : mRequestCallBacks) {
            callBack.onDoRemoveMembersFromRoom(roomId, deleteList);
        }
    }

    @Override
    public void setPushMessageCallBack(IPOCPushMessageCallBack lis) {
        register(mPushMessageCallBacks, lis);
    }

    @Override
    public void removePushMessageCallBack(IPOCPushMessageCallBack lis) {
        mPushMessageCallBacks.remove(lis);
    }

    @Override
    public void notifyUserAccepet(String channelName, String ch_msg, String type) {
        for (IPOCPushMessageCallBack callBack : mPushMessageCallBacks) {
            callBack.onUserAccept(channelName, ch_msg, type);
        }
    }

    @Override
    public void notifyUserReject(String channelName, String ch_msg) {
        for (IPOCPushMessageCallBack callBack : mPushMessageCallBacks) {
            callBack.onUserReject(channelName, ch_msg);
        }
    }

    @Override
    public void notifyUserNoResponse(String channelName, String ch_msg) {
        for (IPOCPushMessageCallBack callBack : mPushMessageCallBacks) {
            callBack.onUserNoResponse(channelName, ch_msg);
        }
    }

    @Override
    public void addPttKeyEventCallBack(IPOCChannelInfoCallBack lis) {
        register(mChannelInfoCallBacks, lis);
    }

    @Override
    public void removePttKeyEventCallBack(IPOCChannelInfoCallBack lis) {
        mChannelInfoCallBacks.remove(lis);
    }

    @Override
    public void notifyPttKeyEvent(String result, boolean msg) {
        for (IPOCChannelInfoCallBack callBack : mChannelInfoCallBacks) {
            callBack.onPttKeyEvent(result, msg);
        }
    }

    @Override
    public void notifyChannelNameEvent(String result, String msg) {
        for (IPOCChannelInfoCallBack callBack : mChannelInfoCallBacks) {
            callBack.onChannelNameEvent(result, msg);
        }
    }

    @Override
    public void notifyChannelPwqEvent(String result, String msg) {
        for (IPOCChannelInfoCallBack callBack : mChannelInfoCallBacks) {
            callBack.onChannelPwdEvent(result, msg);
        }
    }

    @Override
    public void notifyChannelPwdModeEvent(String result, boolean msg) {
        for (IPOCChannelInfoCallBack callBack : mChannelInfoCallBacks) {
            callBack.onChannelPwdModeEvent(result, msg);
        }
    }

    /**
     * Goes to the push-message listeners, not the channel-info ones, so only listeners registered
     * through setPushMessageCallBack see subscribed topics.
     */
    @Override
    public void notifySubscribeTopic(ArrayList<DBGroupEntity> entities) {
        for (IPOCPushMessageCallBack callBack : mPushMessageCallBacks) {
            callBack.onSubscribeTopic(entities);
        }
    }

    @Override
    public void setRecordCallBack(IPOCRecordCallBack lis) {
        register(mRecordCallBacks, lis);
    }

    @Override
    public void removeRecordCallBack(IPOCRecordCallBack lis) {
        mRecordCallBacks.remove(lis);
    }

    @Override
    public void notifyRecordComplete(String result, String msg) {
        for (IPOCRecordCallBack callBack : mRecordCallBacks) {
            callBack.onRecordCompleted(result, msg);
        }
    }

    @Override
    public void notifyRecordUploadResult(String result, String fileUrl, int msg) {
        for (IPOCRecordCallBack callBack : mRecordCallBacks) {
            callBack.onRecordUploadResult(result, fileUrl, msg);
        }
    }

    @Override
    public void notifyRecordCommitResult(String result, int msg) {
        for (IPOCRecordCallBack callBack : mRecordCallBacks) {
            callBack.onRecordCommitResult(result, msg);
        }
    }

    /**
     * The interface has no registration for IChannelInfoIntoDBCallBack; an app registers it here.
     */
    public void addChannelInfoIntoDBCallBack(IChannelInfoIntoDBCallBack lis) {
        register(mChannelInfoIntoDBCallBacks, lis);
    }

    public void removeChannelInfoIntoDBCallBack(IChannelInfoIntoDBCallBack lis) {
        mChannelInfoIntoDBCallBacks.remove(lis);
    }

    @Override
    public void notifyChannelInfoInsertToDBFinished() {
        for (IChannelInfoIntoDBCallBack callBack : mChannelInfoIntoDBCallBacks) {
            callBack.onChnnelInfoIntoDB();
        }
    }

    /**
     * LogUtils hands every line to the app's callback from now on; null sends them back to logcat.
     */
    @Override
    public void setLogCallBack(ILogCallBack callBack) {
        // The field keeps the same instance for onLogMessage, so SDK lines sent through LogUtils
        // and lines passed in through onLogMessage reach one callback.
        mLogCallBack = callBack;
        LogUtils.setLogCallBack(callBack);
    }

    @Override
    public void onLogMessage(String level, String tag, String msg) {
        // Lines are dropped while no callback is set; this path has no fallback to logcat.
        ILogCallBack callBack = mLogCallBack;
        if (callBack != null) {
            callBack.onLogMessage(level, tag, msg);
        }
    }
}
