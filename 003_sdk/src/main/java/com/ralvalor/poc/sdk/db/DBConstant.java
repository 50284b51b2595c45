/*
 * Column names for the local Channel table, and the CREATE TABLE statement built from them. Code
 * that builds or reads rows uses these strings, so each column name is defined once. Renaming a
 * constant's value renames the column in new databases only. Databases that already exist keep
 * their old columns unless POCSQLiteOpenHelper migrates them.
 */
package com.ralvalor.poc.sdk.db;

public class DBConstant {
    public static String CHANNEL_TABLE= "Channel";
    public static String KEY= "key";
    public static String USERID = "userId";
    public static String OWNERID = "ownerId";
    public static String ACTIVEUSERID = "activeUserId";
    public static String ROOMID = "roomId";
    public static String ROOMNAME = "roomName";
    public static String MEMEBERIDS = "memeberIds";
    public static String ONLINECOUNT = "onLineCount";
    public static String ISSILENCE = "isSilence";
    public static String SPEAKERUSERID = "speakerUserId";
    public static String SPEAKERUSERNAME = "speakerUserName";
    public static String STATUS = "status";
    public static String ISTOPSTICK = "isTopStick";
    public static String TOPSTICKINDEX = "topStickIndex";
    public static String TOPSTICKTIME = "topStickTime";
    public static String GROUPTYPE = "groupType";
    public static String USERNAMES = "userNames";
    public static String ISPTTKEY = "isPttKey";
    public static String CHANNELPWD = "channelPwd";
    public static String CHANNELPWDMODE = "channelPwdMode";
    public static String MAXINVITEMEMBERSCOUNT = "maxInviteMembersCount";
    /**
     * Each row gets an integer primary key _id. Every flag and count column is INTEGER DEFAULT 0,
     * so rows inserted without them read as 0. topStickTime, groupType and channelPwdMode are
     * declared as text, although DBGroupEntity holds them as long or int. The max-invite column is
     * part of this statement, so fresh installs have it without running onUpgrade.
     */
    public static String TABLE_SQL="create table "
            + CHANNEL_TABLE + "("
            + "_id integer primary key," + KEY + " text ,"  + USERID + " text ,"
            + OWNERID + " text ," + ACTIVEUSERID + " text ," + ROOMID + " text ,"
            + ROOMNAME + " text ," + MEMEBERIDS + " text ," + ONLINECOUNT + " INTEGER DEFAULT 0,"
            + ISSILENCE + " INTEGER DEFAULT 0," + SPEAKERUSERID + " text," + SPEAKERUSERNAME + " text,"
            + STATUS + " INTEGER DEFAULT 0," + ISTOPSTICK + " INTEGER DEFAULT 0,"
            + TOPSTICKINDEX + " INTEGER DEFAULT 0," + TOPSTICKTIME + " text,"
            + GROUPTYPE + " text," + USERNAMES + " text," + ISPTTKEY + " INTEGER DEFAULT 0,"
            + CHANNELPWD + " text," + MAXINVITEMEMBERSCOUNT + " INTEGER DEFAULT 0," + CHANNELPWDMODE+" text)";
}
