/*
 * Defines both halves of a conversation screen's view–presenter contract. The view receives Tbcp
 * results, online counts, member lists, search results and room settings. The presenter handles
 * Tbcp requests, search, member selection, adapter sorting and incoming events. Several presenter
 * methods take a RecyclerArrayAdapter or member list that the view passes in. Four event methods
 * come in pairs: the presenter version takes the event object and the view version of the same
 * name takes none.
 */
package com.ralvalor.poc.sdk.ui.main.mvp;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;
import com.ralvalor.poc.sdk.bean.POCMemberInfo;
import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;
import com.ralvalor.poc.sdk.event.GroupEvent;
import com.ralvalor.poc.sdk.event.POCConverationTbcpStatusEvent;
import com.ralvalor.poc.sdk.event.POCConversationMeIncomeRoom;
import com.ralvalor.poc.sdk.event.POCConversationUserChangeEvent;
import com.ralvalor.poc.sdk.event.POCMemberEvent;
import com.ralvalor.poc.sdk.event.POCSelfLeaveEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface POCConversationContract {
    /**
     * Screen-side callbacks; every method here returns void except getUserInfos and isExist, which
     * hand state back to the caller.
     */
    interface IPOCConversationView {

        void setTalkStatus(String statusString);

        /**
         * Tbcp results are split by whose action it was. Only the self variants have failure
         * callbacks. The two request-success callbacks carry a string: a user name for another
         * user, a status text for self. The release callbacks carry none.
         */
        void roomOtherRequestTbcpSuccess(String userName);

        void roomOtherReleaseTbcpSuccess();

        void roomSelfRequestTbcpSuccess(String statusString);

        void roomSelfReleaseTbcpSuccess();

        void roomSelfRequestTbcpFailed();

        void roomSelfReleaseTbcpFailed();

        /**
         * Two forms of the online count: a preformatted string here, and the raw online and total
         * numbers in setOnLineCount, for example 3 and 10.
         */
        void setOnlineNumerCount(String str);

        void setOnLineCount(int onlineCount, int totalCount);

        void setAdapterData(List<POCMemberInfo> data);

        /**
         * 进入讨论组当前使用者自己监听
         */
        void subscribeSelfEnterRoom();

        /**
         * 在线成员发生变化
         */
        void updateOnLineMember();

        /**
         * 当前选择的用户发生变化
         */
        void setSelectMember(List<POCMemberInfo> selectedMemberList);

        /**
         * 展示查询的数据
         *
         * @param result
         */
        void getSearchResult(List<POCMemberInfo> result);

        /**
         * 操作自己离开讨论组
         */
        void subscribeSelfLeaveEvent();

        /**
         * 人员变动
         */
        void subscribeUserChange();

        /**
         * 新建讨论
         */
        void startNewConversionActivity(ArrayList<POCMemberInfo> conversationMember);

        /**
         * 页面失去焦点的操作
         */
        void onMyPause();

        /**
         * 重置按钮的可点击状态
         */
        void resetButton();

        /**
         * searchNotifyMemberAdapterToUpdate
         */
        void searchNotifyMemberAdapterToUpdate(RecyclerArrayAdapter<POCMemberInfo> searchNotifyMemberAdapter, POCMemberInfo toMember, boolean isSelected);

        void onChangeCallTipStatus(String msg, String tip);

        void updateMute(DBGroupEntity entity);

        void finish();

        void setPttKey(boolean state);

        void setRoomName(String name);

        void setChannelPwd(String password);

        void setChannelPwdMode(boolean status);

        /**
         * Exposes the view's user cache keyed by String, the same map type the presenter accepts
         * in setUserInfo.
         */
        Map<String, POCMemberInfo> getUserInfos();

        void removeFromCallList(String contentId, String devide);

        void leaveRoom(String roomId);

        /**
         * Timeout notice to the screen; the presenter side has handleTimeOut and
         * cancelConnectTimeOut for the same concern.
         */
        void onConnectTimeOut();

        void showSpeakStatus(String userId, String status, int type);

        /**
         * Takes the release outcome as one boolean, rather than through the separate self success
         * and failure callbacks above.
         */
        void resetReleaseStatus(boolean success);

        boolean isExist();
    }

    /**
     * Presenter side: it returns values only from requestTbcp, releaseTbcp and generateUserName;
     * every other method is void. Its startNewConversionActivity takes no arguments, while the
     * view's version receives the member list.
     */
    interface IPOCConversationPersenter {

        /**
         * resetAdapter
         */
        void resetAdapter(RecyclerArrayAdapter<POCMemberInfo> conversationAdapter);

        /**
         * MemberList进行Member的维护
         */
        void setSelectMemeber(RecyclerArrayAdapter<POCMemberInfo> conversationAdapter, int position);

        /**
         * doSearch
         */
        void doSearch(String keyword, List<POCMemberInfo> selectedMemberList);

        /**
         * requestTBCP
         */
        boolean requestTbcp(boolean touch);

        /**
         * releaseTbcp
         */
        boolean releaseTbcp();

        /**
         * hideSoftkeyboard
         */
        void hideSoftKeyboard(Activity activity, MotionEvent event);

        /**
         * PTT按钮的动画
         *
         * @param viewHolder
         */
        void startTalkAnimate(View viewHolder);

        /**
         * PTT按键动画
         *
         * @param viewHolder
         */
        void releaseTalkAnimate(View viewHolder);

        /**
         * resetButton
         */
        void resetButton(String name);

        /**
         * adapterSort
         */
        void sortAdapter(RecyclerArrayAdapter<POCMemberInfo> adapter);

        /**
         * subscribeRoomTbcpStatusChange
         */
        void subscribeRoomTbcpStatusChange(POCConverationTbcpStatusEvent mTbcpEvent);


        /**
         * 新建讨论组
         */
        void startNewConversionActivity();

        /**
         * 我释放话权
         */
        void subscribeSelfLeaveEvent(POCSelfLeaveEvent selfLeaveEvent);

        /**
         * 失去焦点的操作
         */
        void onMyPause();

        /**
         * 我加入讨论组
         */
        void subscribeSelfEnterRoom(POCConversationMeIncomeRoom event);

        /**
         * Counterpart of the view's no-argument subscribeUserChange; here the event object is
         * passed in.
         */
        void subscribeUserChange(POCConversationUserChangeEvent event);

        /**
         * 在线成员发生变化
         */
        void updateOnLineMember(POCMemberEvent memberEvent, List<POCMemberInfo> selectMember);

        /**
         * adapter设置talkerlist
         */
        void setAdapterData();

        void netChanged();

        /**
         * 删除讨论组
         */
        void deleteRoom(DBGroupEntity entity);

        /**
         * 讨论组添加成员
         */
        void addMembers(GroupEvent groupEvent);

        /**
         * Takes the same DBGroupEntity type as deleteRoom and the view's updateMute.
         */
        void updateMemberInfo(DBGroupEntity entity);

        /**
         * Receives a map of the same type the view exposes through getUserInfos.
         */
        void setUserInfo(Map<String, POCMemberInfo> userInfos);

        /**
         * Maps a user id to a String; this is the only presenter method that returns text.
         */
        String generateUserName(String userId);

        /**
         * handleTimeOut takes a String named from, while cancelConnectTimeOut and the view's
         * onConnectTimeOut take nothing.
         */
        void handleTimeOut(String from);

        void cancelConnectTimeOut();
    }
}
