/*
 * Builds the string-keyed parameter maps sent with room requests (create, delete, add or remove
 * members, update, join) and turns a server GroupList.GroupData into a DBGroupEntity row. Each
 * builder returns a new HashMap whose keys come from the public static fields. Those fields are
 * not final, so reassigning one changes the key or default value in every later request. Create
 * and update add fixed defaults for talk time, avatar and sign.
 */
package com.ralvalor.poc.sdk.business;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.ralvalor.poc.common.utils.DeviceUtils;
import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.common.utils.PreferenceHelper;
import com.ralvalor.poc.common.utils.StringUtils;
import com.ralvalor.poc.sdk.POCClient;
import com.ralvalor.poc.sdk.bean.GroupList;
import com.ralvalor.poc.sdk.bean.POCMemberInfo;
import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;
import com.ralvalor.poc.sdk.utils.GroupUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POCGroupProxy {

    /**
     * Request parameter names; every map built here uses these values as keys.
     */
    public static String DEVNO = "devNo";
    public static String DISPLAYNAME = "displayName";
    public static String GROUP_LEVEL = "groupLevel";
    public static String MAXINVITE_MEMBERSCOUNT = "maxInviteMembersCount";
    public static String MAX_TALKTIME = "maxTalkTime";
    public static String MEMBERS = "members";
    public static String HEAD_PORTRAIT = "headPortrait";
    public static String SIGN = "sign";
    public static String IS_HIDE = "isHide";
    public static String STATUS = "status";
    public static String GROUPURI = "groupUri";
    /**
     * The 60 talk time goes into both create and update maps; the 200 member cap goes only into
     * update, because create uses the caller's groupCapacity.
     */
    public static int INT_MAX_TALKTIME_DURATION = 60;
    public static int INT_MAXINVITE_MEMBERSCOUNT = 200;

    public static  Map<String, String> generateCreateRoomData(String roomName, int groupLevel, String mDelegates, int groupCapacity) {
        Map<String, String> mTempMap = new HashMap<>();
        // The IMEI is passed as the fallback for the stored "device_imei" value, and Java
        // evaluates it on every call, even when a stored value exists.
        mTempMap.put(POCGroupProxy.DEVNO, PreferenceHelper.getString("device_imei", DeviceUtils.getImei(GlobalContext.getContext())));
        mTempMap.put(POCGroupProxy.DISPLAYNAME, roomName);
        mTempMap.put(POCGroupProxy.GROUP_LEVEL, String.valueOf(groupLevel));
        mTempMap.put(POCGroupProxy.MAXINVITE_MEMBERSCOUNT, String.valueOf(groupCapacity));
        mTempMap.put(POCGroupProxy.MAX_TALKTIME, String.valueOf(INT_MAX_TALKTIME_DURATION));
        mTempMap.put(POCGroupProxy.MEMBERS, mDelegates);//和会人员
        mTempMap.put(POCGroupProxy.HEAD_PORTRAIT, "");
        mTempMap.put(POCGroupProxy.SIGN, "create poc room");
        return mTempMap;
    }

    public static Map<String, String> generateDeleteRoomData(String roomId) {
        Map<String, String> mTempMap = new HashMap<>();
        // String.valueOf on a null String gives the text "null", so a missing id is sent as "null"
        // rather than left out.
        mTempMap.put(POCGroupProxy.GROUPURI, String.valueOf(roomId));
        return mTempMap;
    }

    public static Map<String, String> generateAddMembersData(String roomId, String addMembers) {
        Map<String, String> mTempMap = new HashMap<>();
        mTempMap.put(POCGroupProxy.GROUPURI, String.valueOf(roomId));
        mTempMap.put(POCGroupProxy.MEMBERS, addMembers);
        return mTempMap;
    }

    public static Map<String, String> generateRemoveMembersData(String roomId, String removeMemebers) {
        Map<String, String> mTempMap = new HashMap<>();
        mTempMap.put(POCGroupProxy.GROUPURI, String.valueOf(roomId));
        mTempMap.put(POCGroupProxy.MEMBERS, removeMemebers);
        return mTempMap;
    }

    /**
     * Unlike the other builders, roomId is put directly, so a null id stays null here instead of
     * becoming "null".
     */
    public static Map<String, String> generateUpdateMembersData(String roomId, String isHide, String user_status, int groupLevel, String add_members) {
        Map<String, String> mTempMap = new HashMap<>();
        mTempMap.put(POCGroupProxy.GROUPURI, roomId);
        mTempMap.put(POCGroupProxy.IS_HIDE, isHide);
        mTempMap.put(POCGroupProxy.GROUP_LEVEL, String.valueOf(groupLevel));
        mTempMap.put(POCGroupProxy.MAXINVITE_MEMBERSCOUNT, String.valueOf(INT_MAXINVITE_MEMBERSCOUNT));
        mTempMap.put(POCGroupProxy.MAX_TALKTIME, String.valueOf(INT_MAX_TALKTIME_DURATION));
        mTempMap.put(POCGroupProxy.HEAD_PORTRAIT, "");
        mTempMap.put(POCGroupProxy.SIGN, "update poc room infos");
        mTempMap.put(POCGroupProxy.STATUS, user_status);
        return mTempMap;
    }

    public static Map<String, String> generateJoinToChannelData(String channelId) {
        Map<String, String> mTempMap = new HashMap<>();
        mTempMap.put(POCGroupProxy.GROUPURI, String.valueOf(channelId));
        return mTempMap;
    }

    /**
     * Copies the group fields, then builds one offline POCMemberInfo per talk-group member tied to
     * roomId, together with an id-to-name map.
     */
    public static DBGroupEntity generateDBGroupEntity(String roomId, String userId, GroupList.GroupData mGroupData) {
        Map<String, String> mMemeberNames = new HashMap<>();
        List<POCMemberInfo> mTempList = new ArrayList<>();
        DBGroupEntity dbGroupEntity = new DBGroupEntity();
        dbGroupEntity.setRoomName(mGroupData.getDisplayName());
        // An empty value gives 0; any other value goes to Integer.valueOf, so text such as "abc"
        // throws NumberFormatException.
        dbGroupEntity.setMaxInviteMembersCount(StringUtils.isEmpty(mGroupData.getMaxInviteMembersCount())?0:Integer.valueOf(mGroupData.getMaxInviteMembersCount()));
        dbGroupEntity.setUserId(userId);
        dbGroupEntity.setRooomId(roomId);
        dbGroupEntity.setIsSilence(0);
        dbGroupEntity.setGroupType(mGroupData.transGroupType(mGroupData.getGroupType()));
        dbGroupEntity.setOnLineCount(0);
        // Only exactly "Y" turns password mode on (1); "y" or "N" give 0.
        dbGroupEntity.setChannelPwdMode(mGroupData.getIsPassword().equals("Y") ? 1 : 0);
        dbGroupEntity.setChannelPwd(StringUtils.generateContent(mGroupData.getPassword()));
        dbGroupEntity.setKey(GroupUtils.generatePOCGroupDbKey(userId, roomId));
        //创建者保存到数据库
        dbGroupEntity.setOwnerId(mGroupData.getOwner());
        mTempList.clear();
        List<GroupList.GroupMember> mList = mGroupData.getTalkGroupMembers();
        // With duplicate member ids, both are added to the list but the name map keeps only the
        // last name.
        for (GroupList.GroupMember item : mList) {
            POCMemberInfo memberInfo = new POCMemberInfo();
            memberInfo.setId(item.getMember());
            memberInfo.setOnLine(false);
            memberInfo.setRoomId(roomId);
            memberInfo.setName(item.getName());
            mMemeberNames.put(item.getMember(), item.getName());
            memberInfo.setAccount(item.getAccount());
            /*如果头像为空设置默认头像*/
            if (!TextUtils.isEmpty(item.getIcon())) {
                memberInfo.setIcon(item.getIcon());
            } else {
                memberInfo.setIcon("");
            }
            mTempList.add(memberInfo);
        }
        // With no members, setMemeberIds is never called and the entity keeps its default value
        // for that field.
        if (mTempList.size() > 0) {
            String memeberIds = POCClient.getInstance().generateListString(mTempList);
            dbGroupEntity.setMemeberIds(memeberIds);
        }
        // The names map is stored as JSON; with no members, Gson writes "{}".
        dbGroupEntity.setUserNames(new Gson().toJson(mMemeberNames));
        return dbGroupEntity;
    }


}
