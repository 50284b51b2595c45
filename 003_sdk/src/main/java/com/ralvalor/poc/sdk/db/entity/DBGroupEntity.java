/*
 * In-memory form of one group (channel) row, mostly matching the columns in DBConstant. pinyin and
 * totalCount have no column in that table. It is Serializable and marked @Keep, so its class and
 * field names survive code shrinking. Four flags (isSilence, isTopStick, isPttKey, channelPwdMode)
 * are written as ints through their setters but read back as booleans. Each getter returns true
 * only when the stored value is exactly 1, so 0, 2 or -1 all read as false.
 */
package com.ralvalor.poc.sdk.db.entity;

import android.support.annotation.Keep;

import java.io.Serializable;

/**
 * 组表
 */
@Keep
public class DBGroupEntity implements  Serializable{

    /**
     * Changing this value makes instances serialized before the change fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 7546438088364294003L;
    private String key;
    private String userId;
    private String ownerId;
    private String activeUserId;
    private String rooomId;
    private String roomName;
    private String memeberIds;
    private String pinyin;//群名称的拼音
    /**
     * Plain int fields start at 0 when not set, the same as the INTEGER DEFAULT 0 columns.
     */
    private int onLineCount;//在线人数 默认为0
    private int isSilence; //该值为1表示，当前组处于禁言中，默认为0，不是禁言中
    private String speakerUserId;
    private String speakerUserName;
    /**
     * The explicit 0 matches the status column's DEFAULT 0.
     */
    private int status=0;
    private int isTopStick;//是否已置顶 已置顶为1 未置顶为0 默认为0
    private int topStickIndex;
    /**
     * Held as a long, although the topStickTime column is declared text.
     */
    private long topStickTime; //置顶时间
    private int groupType;
    private int channelPwdMode;//组密码模式，值为1时 getChannelPwdMode 返回 true
    private int isPttKey;
    private int maxInviteMembersCount;
    private String userNames;//组内成员名称
    private String channelPwd;
    /**
     * No Channel column corresponds to this field.
     */
    private int totalCount;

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
     * The getter returns boolean but the setter takes int, so copying one entity to another needs
     * getIsSilence() ? 1 : 0, not a direct pass-through.
     */
    public boolean getIsSilence() {
        return isSilence==1;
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
     * True only for exactly 1. For example, setIsTopStick(2) followed by getIsTopStick() gives
     * false.
     */
    public boolean getIsTopStick() {
        return isTopStick==1;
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
     * Same rule as the other flags: any value other than 1 reads as false.
     */
    public boolean getIsPttKey() {
        return isPttKey==1;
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
     * The column for this field is text, so a value read from the database has to become an int
     * before it reaches this setter.
     */
    public boolean getChannelPwdMode() {
        return channelPwdMode==1;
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
}
