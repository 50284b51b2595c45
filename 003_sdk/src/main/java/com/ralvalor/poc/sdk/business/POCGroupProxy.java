/*
 * Builds the string-keyed parameter maps sent for talk-group operations: create, dissolve, add or
 * remove members, update and join. It also turns a server group record into a DBGroupEntity for
 * storage. Each generate...Data method makes a fresh HashMap per call, keyed by the public static
 * key fields, so every caller gets its own map. Create and update take the talk-time limit from
 * INT_MAX_TALKTIME_DURATION, and update also takes the invite limit from
 * INT_MAXINVITE_MEMBERSCOUNT; both fields are public and non-final, so changing them alters later
 * requests. generateDBGroupEntity does not use the map builders and reads only the GroupData
 * passed in.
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
import com.ralvalor.poc.sdk.utils.IPHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * poc 会话相关参数封装
 */
public class POCGroupProxy {
    /**
     * 群聊相关
     */
    //设备号
    public static String DEVNO = "devNo";
    //群间通话显示名称
    public static String DISPLAYNAME = "displayName" ;
    //讲话组级别
    public static String GROUP_LEVEL = "groupLevel";
    //最大邀请成员数
    public static String MAXINVITE_MEMBERSCOUNT = "maxInviteMembersCount";
    //最大讲话时长
    public static String MAX_TALKTIME = "maxTalkTime";
    //多个组成员用逗号分隔(人工创建讲话组时，第一个成员为讲话组创建人)
    public static String MEMBERS = "members";
    //头像文件的uri
    public static String HEAD_PORTRAIT = "headPortrait";
    //签名
    public static String SIGN = "sign";
    //是否对组内成员隐藏
    public static String IS_HIDE = "isHide";
    //状态 delete/update
    public static String STATUS = "status";
    //群ID
    public static String GROUPURI = "groupUri";

    /**
     * The parameter MAXINVITE_MEMBERSCOUNT shadows the static key of the same name; the put below
     * qualifies the key as POCGroupProxy.MAXINVITE_MEMBERSCOUNT, so the key comes from the static
     * field and the value from this int, e.g. 50 becomes "50".
     */
    public static Map<String, String> generateCreateRoomData(String displayName, int groupLevel
            ,String memberUris,int MAXINVITE_MEMBERSCOUNT){
        Map <String,String> roomMain = new HashMap<>();

        // The device number is the stored device_imei preference; DeviceUtils.getImei is the
        // fallback argument, so Java evaluates it on every call even when a stored value exists.
        String devId = PreferenceHelper.getString("device_imei", DeviceUtils.getImei(GlobalContext.getContext()));
        roomMain.put(POCGroupProxy.DEVNO,devId);//自己的设备id
        roomMain.put(POCGroupProxy.DISPLAYNAME,displayName);
        roomMain.put(POCGroupProxy.GROUP_LEVEL,String.valueOf(groupLevel));
        roomMain.put(POCGroupProxy.MAXINVITE_MEMBERSCOUNT,(String.valueOf(MAXINVITE_MEMBERSCOUNT)));
        // The talk-time limit is not a parameter; it is whatever INT_MAX_TALKTIME_DURATION holds
        // at call time, 60 unless changed.
        roomMain.put(POCGroupProxy.MAX_TALKTIME,(String.valueOf(POCGroupProxy.INT_MAX_TALKTIME_DURATION)));
        roomMain.put(POCGroupProxy.MEMBERS,(memberUris));
        roomMain.put(POCGroupProxy.HEAD_PORTRAIT,"");//创建群聊时候头像默认为空
        roomMain.put(POCGroupProxy.SIGN,"create poc room");
        return roomMain;
    }

    /**
     * 解散通话
     * @param roomId
     * @return
     */
    public static Map<String, String> generateDeleteRoomData(String roomId){
        Map <String,String> roomMain = new HashMap<>();
        // String.valueOf returns a String argument unchanged, but a null roomId becomes the text
        // "null" rather than a null value.
        roomMain.put(POCGroupProxy.GROUPURI,String.valueOf(roomId));
        return roomMain;
    }

    /**
     * 添加对讲成员
     *
     * @param roomId
     * @param memberUris
     * @return
     */
    public static Map<String, String> generateAddMembersData(String roomId,String memberUris){
        Map <String,String> roomMain = new HashMap<>();
        roomMain.put(POCGroupProxy.GROUPURI,String.valueOf(roomId));
        //讲话组成员格式注意，多个成员用逗号隔开, 成员uri格式为： account/pub-id;
        roomMain.put(POCGroupProxy.MEMBERS,(memberUris));
        return roomMain;
    }


    /**
     * 删除对讲成员
     * @param roomId
     * @param memberUris
     * @return
     */
    public static Map<String, String> generateRemoveMembersData(String roomId,String memberUris){
        Map <String,String> roomMain = new HashMap<>();
        roomMain.put(POCGroupProxy.GROUPURI,String.valueOf(roomId));
        //讲话组成员格式注意，多个成员用逗号隔开, 成员uri格式为： account/pub-id;
        roomMain.put(POCGroupProxy.MEMBERS,(memberUris));
        return roomMain;
    }

    /**
     * 修改对讲信息
     * @param roomId
     * @param isHide
     * @param status
     * @param groupLevel
     * @param members
     * @return
     */
    //isHide 是否对组内成员隐藏

    //修改接口 此接口修改讲话组基本信息（isHide/讲话组级别）
    public static Map<String, String> generateUpdateMembersData(String roomId,String isHide ,String status,int groupLevel,String members){

        Map <String,String> roomMain = new HashMap<>();
        // Unlike the other builders, roomId is stored as given, so a null roomId stays null in the
        // map.
        roomMain.put(POCGroupProxy.GROUPURI,roomId);
        roomMain.put(POCGroupProxy.IS_HIDE,isHide);
        roomMain.put(POCGroupProxy.GROUP_LEVEL,String.valueOf(groupLevel));
        // The invite and talk-time limits come from the static defaults, not from arguments, so
        // every update resends 200 and 60 unless those fields were changed.
        roomMain.put(POCGroupProxy.MAXINVITE_MEMBERSCOUNT,String.valueOf(INT_MAXINVITE_MEMBERSCOUNT));
        roomMain.put(POCGroupProxy.MAX_TALKTIME,String.valueOf(INT_MAX_TALKTIME_DURATION));

        roomMain.put(POCGroupProxy.HEAD_PORTRAIT,"");
        roomMain.put(POCGroupProxy.SIGN,"update poc room infos");
        roomMain.put(POCGroupProxy.STATUS,status);
        return roomMain;


    }

    public static int INT_MAX_TALKTIME_DURATION = 60;
    public static int INT_MAXINVITE_MEMBERSCOUNT = 200;

    public static Map<String, String> generateJoinToChannelData(String channelId){
        Map <String,String> roomMain = new HashMap<>();
        roomMain.put(POCGroupProxy.GROUPURI,String.valueOf(channelId));
        return roomMain;
    }

    /**
     * 生成room对象
     * @param roomId
     * @param userId
     * @param data
     * @return
     */
    public static DBGroupEntity generateDBGroupEntity(String roomId,String userId, GroupList.GroupData data){
        final Map<String, String> userNameArray = new HashMap<>();
        List<POCMemberInfo> builderList = new ArrayList<>();
        /**
         * 生成groupconversition对象。
         */
        DBGroupEntity groupEntity = new DBGroupEntity();
        groupEntity.setRoomName(data.getDisplayName());
        // A count that StringUtils.isEmpty reports as empty becomes 0; otherwise the text is
        // parsed, so "200" gives 200 and non-numeric text throws NumberFormatException.
        groupEntity.setMaxInviteMembersCount(StringUtils.isEmpty(data.getMaxInviteMembersCount())?0 :Integer.valueOf(data.getMaxInviteMembersCount()));
        groupEntity.setUserId(userId);
        groupEntity.setRooomId(roomId);
        groupEntity.setIsSilence(0);
        groupEntity.setGroupType(0);
        groupEntity.setOnLineCount(0);
        // Only the exact text "Y" turns password mode on (1); "y", "N" or any other text gives 0.
        groupEntity.setChannelPwdMode(data.getIsPassword().equals("Y")?1:0);
        groupEntity.setChannelPwd(StringUtils.generateContent(data.getPassword()));
        groupEntity.setKey(GroupUtils.generatePOCGroupDbKey(userId, roomId));
        groupEntity.setOwnerId(data.getOwner());

        /**
         * 生成poc成员数据列表，初始均为离线。
         */
        builderList.clear();
        List<GroupList.GroupMember> members = data.getTalkGroupMembers();
        // Every member starts offline; online state is not taken from the server record.
        for (GroupList.GroupMember member : members) {
            POCMemberInfo pocmember = new POCMemberInfo();
            pocmember.setId(member.getMember());
            pocmember.setOnLine(false);
            pocmember.setRoomId(roomId);//群聊
            pocmember.setName(member.getName());
            // The name map is keyed by member id, so a repeated id keeps the last name seen; it is
            // serialized with Gson into the entity's user names.
            userNameArray.put(member.getMember(), member.getName());
            pocmember.setAccount(member.getAccount());

            if (!TextUtils.isEmpty(member.getIcon())){
                // Icons that already start with "http" (including "https") are kept as is; other
                // paths get the MIS server address from IPHost in front, e.g. "/a.png" becomes
                // that address plus "/a.png"; a null or empty icon is stored as "".
                if (member.getIcon().startsWith("http")){
                    pocmember.setIcon(member.getIcon());
                }else{
                    pocmember.setIcon(IPHost.getMisServer() + member.getIcon());
                }
            }else {
                pocmember.setIcon("");
            }
            builderList.add(pocmember);
        }
        // memberIds is set only when at least one member was added; with no members the entity
        // keeps the value it was constructed with.
        if (builderList != null && builderList.size() > 0) {
            String  builderListStr = POCClient.getInstance().generateListString(builderList);
            groupEntity.setMemeberIds(builderListStr);
        }

        /**
         * 设置conversition中的member对象。
         */
        groupEntity.setUserNames(new Gson().toJson(userNameArray));
        return groupEntity;

    }

}
