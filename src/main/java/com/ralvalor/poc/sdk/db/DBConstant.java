/*
 * Names the columns of the local Channel table and joins them into TABLE_SQL, the statement that
 * creates that table. The column names are non-final statics that TABLE_SQL concatenates once, at
 * class initialization, so changing a name afterwards does not change the SQL.
 */
package com.ralvalor.poc.sdk.db;

public class DBConstant {
    public static String CHANNEL_TABLE = "Channel";

    /**
     * Only _id is the primary key, and this text column has no UNIQUE constraint, so the schema
     * itself accepts two rows with the same key.
     */
    public static String KEY = "key";                        //   表主键; 格式:"userId":"activeUserId":"ownerId"
    public static String USERID = "userId";               //   当前登陆用户的ID
    public static String OWNERID = "ownerId";
    public static String ACTIVEUSERID = "activeUserId";   //   当前活跃用户 msg 是自己的话为对方的 id，是对方的话为自己的 id
    public static String ROOMID = "roomId";
    public static String ROOMNAME = "roomName";
    public static String MEMEBERIDS = "memeberIds";          //   群组成员ID
    public static String ONLINECOUNT = "onLineCount";            //   在线人数
    public static String ISSILENCE = "isSilence";            //   静音模式
    public static String SPEAKERUSERID = "speakerUserId";         //   正在讲话的用户ID
    public static String SPEAKERUSERNAME = "speakerUserName";                 //   正在讲话的用户名称
    public static String STATUS = "status";               //   群组当前状态：挂断、空闲、忙
    public static String ISTOPSTICK = "isTopStick";                //   当前群组是置顶
    public static String TOPSTICKINDEX = "topStickIndex";              //   置顶顺序
    public static String TOPSTICKTIME = "topStickTime";               //   置顶时间
    public static String GROUPTYPE = "groupType";          //   默认：0 ，1:固定群组，2:普通群组，3:临时会话
    public static String USERNAMES = "userNames";
    public static String ISPTTKEY = "isPttKey";          //   默认：0 ，0:等待接入  1:菜单键设为一键通  2:音量键设为一键通
    public static String CHANNELPWD = "channelPwd";          //   频道密码 (the group's password text)
    public static String CHANNELPWDMODE = "channelPwdMode";     //   默认：0 ，0:不受限制  1:群主模式
    public static String MAXINVITEMEMBERSCOUNT = "maxInviteMembersCount";   //   服务器允许创建的群组最大上限
    public static String CREATETIME = "createTime";

    /**
     * Because of "if not exists", running this on a database that already has the table leaves the
     * table unchanged, so columns added to this string later do not reach existing tables. Columns
     * declared INTEGER DEFAULT 0 read 0 when an insert omits them, while text columns read NULL.
     * channelPwdMode and groupType are text, so a number stored there comes back as text, for
     * example 1 as "1". channelPwdMode comes after maxInviteMembersCount in the table, not in the
     * order the fields are declared.
     */
    public static String TABLE_SQL = "create table if not exists " + CHANNEL_TABLE
            + "(" + "_id" + " integer primary key,"
            + KEY + " text ,"
            + USERID + " text ,"
            + OWNERID + " text ,"
            + ACTIVEUSERID + " text ,"
            + ROOMID + " text ,"
            + ROOMNAME + " text ,"
            + MEMEBERIDS + " text ,"
            + ONLINECOUNT + " INTEGER DEFAULT 0," //默认为0
            + ISSILENCE + " INTEGER DEFAULT 0," //默认为0
            + SPEAKERUSERID + " text,"
            + SPEAKERUSERNAME + " text,"
            + STATUS + " INTEGER DEFAULT 0," //默认为0
            + ISTOPSTICK + " INTEGER DEFAULT 0," //默认为0
            + TOPSTICKINDEX + " INTEGER DEFAULT 0," //默认为0
            + TOPSTICKTIME + " text,"
            + GROUPTYPE + " text,"
            + USERNAMES + " text,"
            + ISPTTKEY + " INTEGER DEFAULT 0," //默认为0
            + CHANNELPWD + " text," // the group's password, as given
            + MAXINVITEMEMBERSCOUNT + " INTEGER DEFAULT 0," //默认为0
            + CHANNELPWDMODE + " text,"
            + CREATETIME + " text"
            + ")";

}
