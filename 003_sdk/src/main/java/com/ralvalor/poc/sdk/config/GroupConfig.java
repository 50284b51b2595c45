/*
 * Keys and integer codes for group calls: string keys, group state (0 hang-up, 1 free, 2 busy),
 * group kind (0 resident, 1 temporary call), member activity type, and group event types 3001 to
 * 3006.
 */
package com.ralvalor.poc.sdk.config;

public class GroupConfig {
    public static final int CREATE_ROOM_RESULT = 101;
    /**
     * Several of these keys are not final and can be reassigned at run time.
     */
    public static String GROUP_MEMBER_IDS = "group_member_ids";
    public static String GROUP_ROOM_ID = "room_id";
    public static String GROUP_MEMBER_INFO = "group_member";
    public static String GROUP_MEMBER_INFO_LIST = "group_member_list";
    public static String GROUP_UI_POSITION = "group_ui_position";
    public static final String CHANNEL_NAME = "channel_name";
    public static final int GROUP_HANGUP = 0;//挂断
    public static final int GROUP_FREE = 1;//空闲
    public static final int GROUP_BUSY = 2;//忙碌

    public static final int STICK_GROUP = 0;//常驻群组
    public static final int TEMP_GROUP = 1;//临时组呼

    public static final String MEMBER_ACTIVITY_TYPE = "member_activity_type";
    public static final int MEMBER_ACTIVITY_TEMP_TYPE = 0;
    public static final int MEMBER_ACTIVITY_NORMAL_TYPE = 1;

    public static final String GROUP_EVENT_TYPE_KEY = "group_event_type_key";
    public static final String GROUP_EVENT_TYPE = "group_event_type";

    /**
     * Event types start at 3001, clear of the 0 to 2 state and kind values, so one int cannot be
     * taken for the other.
     */
    public static final int TYPE_CREATE_SERVER_ROOM = 3001;
    public static final int TYPE_CREATE_TEMP_ROOM = 3002;
    public static final int TYPE_DELETE_SERVER_ROOM = 3003;
    public static final int TYPE_ADD_MEMBERS = 3004;
    public static final int TYPE_REMOVE_MEMBERS = 3005;
    public static final int TYPE_UPDATE_MEMBERS = 3006;
}
