/*
 * Defines integer codes and key strings for group handling: group call states 0 to 3, group kinds
 * 0 to 2, member page kinds, and group event codes 3001 to 3006, plus the string keys that label
 * group data.
 */
package com.ralvalor.poc.sdk.config;

public class GroupConfig {
    public static final String CHANNEL_NAME = "channel_name";
    /**
     * The four call states run consecutively from 0, so an int state outside 0 to 3 matches none
     * of them.
     */
    public static final int GROUP_HANGUP = 0;
    public static final int GROUP_FREE = 1;
    public static final int GROUP_BUSY = 2;
    public static final int GROUP_CONNECTING = 3;
    public static final int GROUP_TYPE_FIXED = 0;    //固定群组
    public static final int GROUP_TYPE_COMMON = 1;   //普通群组 / 临时群组
    public static final int GROUP_TYPE_TEMP = 2;   //临时群组

    public static final String MEMBER_ACTIVITY_TYPE = "member_activity_type";
    public static final int MEMBER_ACTIVITY_TEMP_TYPE = 0;
    public static final int MEMBER_ACTIVITY_NORMAL_TYPE = 1;

    /**
     * Unlike the keys above, these keys are not final, so reassigning one changes it for all later
     * readers.
     */
    public static String GROUP_MEMBER_IDS = "group_member_ids";
    public static String GROUP_MEMBER_INFO = "group_member";
    public static String GROUP_MEMBER_INFO_LIST = "group_member_list";
    public static String GROUP_ROOM_ID = "room_id";
    public static String GROUP_UI_POSITION = "group_ui_position";  // 0 -> 固定群组  1 -> 普通群组  2 -> 临时群组

    public static final String GROUP_EVENT_TYPE_KEY = "group_event_type_key";
    public static final String GROUP_EVENT_TYPE = "group_event_type";

    public static final int TYPE_CREATE_SERVER_ROOM = 3001;
    public static final int TYPE_CREATE_TEMP_ROOM = 3002;
    public static final int TYPE_DELETE_SERVER_ROOM = 3003;

    public static final int TYPE_ADD_MEMBERS = 3004;
    public static final int TYPE_REMOVE_MEMBERS = 3005;
    public static final int TYPE_UPDATE_MEMBERS = 3006;

    //start create group page return values
    public static final int CREATE_ROOM_RESULT = 101;
}
