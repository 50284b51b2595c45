/*
 * Holds one talk group's stored state as a serializable bean: its identity, members, current
 * speaker, pinning, channel password and counts, each with a getter and setter. Four flags
 * (isSilence, isTopStick, isPttKey, channelPwdMode) are stored as int but read back as boolean.
 * Their getters return true only for the value 1, so a setter may take any int while every other
 * value reads as false. isFixedGroup works out the fixed-group test from groupType by comparing it
 * with GroupConfig.GROUP_TYPE_FIXED.
 */
package com.ralvalor.poc.sdk.db.entity;

import android.support.annotation.Keep;

import com.ralvalor.poc.sdk.config.GroupConfig;

import java.io.Serializable;

/**
 * 功能描述：对讲组对象
 */

@Keep
public class DBGroupEntity implements Serializable {
    /**
     * Fixed version for Java serialization. Changing it makes instances that were serialized
     * earlier fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 7546438088364294003L;

    /**
     * 主键唯一标识
     **/
    private String key;

    /**
     * 当前登录用户id
     **/
    private String userId;

    /**
     * 组拥有者id
     **/
    private String ownerId;

    /**
     * 当前激活用户ID
     **/
    private String activeUserId;

    /**
     * 对讲组ID
     **/
    private String rooomId;

    /**
     * 对讲组名
     */
    private String roomName;

    /**
     * 成员IDS
     **/
    private String memeberIds;

    /**
     * 在线成员数
     **/
    private int onLineCount;

    /**
     * 群组名的拼音
     **/
    private String pinyin;

    /**
     * 是否已禁言
     **/
    private int isSilence;

    /**
     * 正在发言人ID
     */
    private String speakerUserId;

    /**
     * 正在发言人姓名
     */
    private String speakerUserName;

    /**
     * 对讲组当前状态
     **/
    private int status = 0;

    /**
     * 是否置顶
     **/
    private int isTopStick;
    /**
     * 置顶序列
     **/
    private int topStickIndex;

    /**
     * Held as a long next to topStickIndex. This class only stores it and hands it back, so
     * callers decide its unit.
     */
    private long topStickTime;

    /**
     * 组类型，0 为固定组
     **/
    private int groupType;

    /**
     * 成员名称
     */
    private String userNames;

    /**
     * ptt开关是否开启
     */
    private int isPttKey;

    /**
     * 信道密码
     */
    private String channelPwd;

    /**
     * 信道密码模式（有密码/无密码）
     */
    private int channelPwdMode;

    /**
     * 组总人数
     */
    private int totalCount;

    /**
     * 最大邀请人数
     */
    private int maxInviteMembersCount;
    /**
     * 创建时间
     */
    private String createTime;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getActiveUserId() {
        return activeUserId;
    }

    public void setActiveUserId(String activeUserId) {
        this.activeUserId = activeUserId;
    }

    public String getRooomId() {
        return rooomId;
    }

    public void setRooomId(String rooomId) {
        this.rooomId = rooomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getMemeberIds() {
        return memeberIds;
    }

    public void setMemeberIds(String memeberIds) {
        this.memeberIds = memeberIds;
    }

    public int getOnLineCount() {
        return onLineCount;
    }

    public void setOnLineCount(int onLineCount) {
        this.onLineCount = onLineCount;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    /**
     * True only when the stored value is exactly 1. For example, setIsSilence(2) followed by
     * getIsSilence() gives false, so callers must pass 1 to mark the group silenced.
     */
    public boolean getIsSilence() {
        return isSilence == 1;
    }

    public void setIsSilence(int isSilence) {
        this.isSilence = isSilence;
    }

    public String getSpeakerUserId() {
        return speakerUserId;
    }

    public void setSpeakerUserId(String speakerUserId) {
        this.speakerUserId = speakerUserId;
    }

    public String getSpeakerUserName() {
        return speakerUserName;
    }

    public void setSpeakerUserName(String speakerUserName) {
        this.speakerUserName = speakerUserName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Same mapping as getIsSilence: 1 means pinned, and 0 or any other value reads as not pinned.
     */
    public boolean getIsTopStick() {
        return isTopStick == 1;
    }

    public void setIsTopStick(int isTopStick) {
        this.isTopStick = isTopStick;
    }

    public int getTopStickIndex() {
        return topStickIndex;
    }

    public void setTopStickIndex(int topStickIndex) {
        this.topStickIndex = topStickIndex;
    }


    public long getTopStickTime() {
        return topStickTime;
    }

    public void setTopStickTime(long topStickTime) {
        this.topStickTime = topStickTime;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public String getUserNames() {
        return userNames;
    }

    public void setUserNames(String userNames) {
        this.userNames = userNames;
    }

    /**
     * Returns true only for 1. The setter takes an int while the getter returns a boolean, so code
     * that copies one entity to another must turn true back into 1.
     */
    public boolean getIsPttKey() {
        return isPttKey == 1;
    }

    public void setIsPttKey(int isPttKey) {
        this.isPttKey = isPttKey;
    }

    public String getChannelPwd() {
        return channelPwd;
    }

    public void setChannelPwd(String channelPwd) {
        this.channelPwd = channelPwd;
    }

    /**
     * Turns the stored int mode into a boolean: 1 gives true, and 0 or anything else gives false.
     * The matching proxy notification, notifyChannelPwdModeEvent, also carries a boolean.
     */
    public boolean getChannelPwdMode() {
        return channelPwdMode == 1;
    }

    public void setChannelPwdMode(int channelPwdMode) {
        this.channelPwdMode = channelPwdMode;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getMaxInviteMembersCount() {
        return maxInviteMembersCount;
    }

    public void setMaxInviteMembersCount(int maxInviteMembersCount) {
        this.maxInviteMembersCount = maxInviteMembersCount;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * 是否为固定组
     */
    public boolean isFixedGroup() {
        // Compares the raw int. An entity whose groupType was never set keeps the int default 0,
        // so it counts as fixed only if GROUP_TYPE_FIXED equals 0.
        return getGroupType() == GroupConfig.GROUP_TYPE_FIXED;
    }
}
