/*
 * Holds the SDK's shared keys, result codes and process-wide flags as static members of one class,
 * so room, TBCP and HTTP code can agree on the same values without creating instances. Integer
 * codes fall in ranges: room operation results from 8999, incoming message types 9010 to 9019,
 * join or create flags 9020 to 9022, room state notices from 9100, and TBCP codes from 101. String
 * constants are JSON field names or preference keys. The non-final statics are mutable state that
 * any class may read or write.
 */
package com.ralvalor.poc.sdk.config;

import android.os.Environment;

public class Constants {
    /**
     * UserConfig defines these same two keys with the same values, so renaming one copy alone
     * makes the two disagree.
     */
    public static final String COMPANY_CODE = "companyCode";
    public static final String AUTHORIZATION = "authorization";
    private static final String DEFAULT_COMPANY_CODE = "8888888888";
    public static final String AES_SECRET = "YOUR_AES_SECRET";
    public static final String API_KEY = "YOUR_API_KEY";
    public static final String SECRET = "YOUR_SECRET";
    public static final String PIN = "YOUR_PIN";
    //请求 消息包 字段
    public static final String PTYPE_PUBLISH="publisher";
    public static final String PTYPE_LISTEN="subscriber";
    public static final String REQUEST="request";
    public static final String MESSAGE="message";
    public static final String PUBLISHERS="publishers";
    /**
     * The constant name differs from its JSON key subscribeIdList, so search by value when tracing
     * the wire format.
     */
    public static final String MEMBERS="subscribeIdList";

    //通信SDK 房间操作
    public static final int ROOM_SEVER_DISCONNECT_SUCCESS=8999;
    public static final int ROOM_SEVER_CONNECT_FAILED=9000;
    public static final int ROOM_CREATE_SUCCESS=9001;
    public static final int ROOM_CREATE_FAILED=9002;
    public static final int ROOM_JOIN_SUCCESS=9003;
    public static final int ROOM_JOIN_FAILED=9004;
    public static final int ROOM_LEAVE_SUCCESS=9005;
    public static final int ROOM_LEAVE_FAILED=9006;
    public static final int ROOM_DESTROY_SUCCESS=9007;
    public static final int ROOM_DESTROY_FAILED=9008;

    //通信SDK 房间状态操作
    public static final int ROOM_SEVER_DISCONNECT=9100;
    public static final int ROOM_CAN_TALK=9101;
    public static final int ROOM_SERVER_LOAD_FAILED=9102;

    /**
     * Results come in failure/success pairs, but the order flips (9023 success then 9024 failure,
     * 9025 failure then 9026 success), so match on names, never on odd or even values.
     */
    public static final int ROOM_KICK_PERSON_SUCCESS=9023;
    public static final int ROOM_KICK_PERSON_FAILED=9024;
    public static final int ROOM_EDIT_FAILED=9025;
    public static final int ROOM_EDIT_SUCCESS=9026;
    public static final int ROOM_PUBLISH_FAILED=9027;
    public static final int ROOM_PUBLISH_SUCCESS=9028;
    public static final int ROOM_UNPUBLISH_SUCCESS=9029;
    public static final int ROOM_UNPUBLISH_FAILED=9030;
    public static final int ROOM_CONFIGURE_SUCCESS=9031;
    public static final int ROOM_CONFIGURE_FAILED=9032;
    public static final int ROOM_STARTMEDIA_FAILED=9033;
    public static final int ROOM_STARTMEDIA_SUCCESS=9034;
    public static final int ROOM_PAUSEMEDIA_SUCCESS=9035;
    public static final int ROOM_PAUSEMEDIA_FAILED=9036;
    public static final int ROOM_SWITCH_SUBSCRIBER_FAILED=9037;
    public static final int ROOM_SWITCH_SUBSCRIBER_SUCCESS=9038;
    public static final int ROOM_EXIST_FAILED=9039;
    public static final int ROOM_EXIST_SUCCESS=9040;
    public static final int ROOM_LIST_FAILED=9041;
    public static final int ROOM_LIST_SUCCESS=9042;

    public static final int ROOM_LIST_PARTICIPANTS_FAILED=9043;
    public static final int ROOM_LIST_PARTICIPANTS_SUCCESS=9044;

    public static final int ROOM_LIST_FORWARDERS_FAILED=9045;
    public static final int ROOM_LIST_FORWARDERS_SUCCESS=9046;

    public static final int ROOM_SUBSCRIBERJOIN_FAILED=9047;
    public static final int ROOM_SUBSCRIBERJOIN_SUCCESS=9048;

    /**
     * 9049 is unassigned; these two codes stand apart from the paired results above.
     */
    public static final int ROOM_CREATE_ERROR=9050;
    public static final int ROOM_ALREADY_EXIST=9051;

    //传回message类型
    public static final int ROOM_TBCP_REQUEST_SUCCESS = 9010;
    /**
     * 9010 to 9019 sit numerically between the room destroy codes and the join flags, so a range
     * check on ROOM_ values cannot separate message types from operation results.
     */
    public static final int ROOM_TBCP_REQUEST_FAILED = 9011;
    public static final int ROOM_TBCP_RELEASE_SUCCESS = 9012;
    public static final int ROOM_TBCP_RELEASE_FAILED = 9013;
    public static final int ROOM_OTHER_TBCP_REQUEST_SUCCESS = 9014;
    public static final int ROOM_OTHER_TBCP_RELEASE_SUCCESS = 9015;
    //房间状态
    public static final int ROOM_OTHER_USER_LEFT = 9016;
    public static final int ROOM_OTHER_USER_INCOMING = 9017;
    public static final int ROOM_STATUS_DESTORYED = 9018;
    public static final int ROOM_STATUS_JOIN_FAILED_FOR_NO_ROOM = 9019;


    public static final String RESPONSE_SUCCESS="success";
    public static final int TBCP_REQUEST_FAILED = 102;
    public static final int TBCP_REQUEST_SUCCESS = 101;
    public static final int TBCP_RELEASE_SUCCESS = 103;
    /**
     * 1031 is a value separate from TBCP_RELEASE_SUCCESS (103), so a switch must list both to
     * catch every successful release.
     */
    public static final int TBCP_RELEASE_SUCCESS_SILENCE = 1031;
    public static final int TBCP_RELEASE_FAILED = 104;
    public static final int TBCP_REQUEST_TAKEN = 105;
    public static final int CUSTOM_TBCP_SAVE_MP3_RECORD = 106;
    // 房间加入和创建flag
    public static final int ROOM_STATUS_CREATE = 9020;
    public static final int ROOM_STATUS_JOIN = 9021;
    public static final int ROOM_STATUS_NO_CREATE_JOIN = 9022;
    /**
     * These two keys are not final, so any class can reassign them at run time, unlike
     * SYSTEM_RECENT_KEY below.
     */
    public static  String SYSTEM_REASON = "reason";
    public static  String SYSTEM_HOME_KEY = "homekey";
    public static final String SYSTEM_RECENT_KEY = "recentapps";
    /**
     * From here on the fields are mutable process-wide state with no locking in this class; each
     * holds whatever its last writer stored.
     */
    public static boolean isSelfActivity = false;
    public static int HTTP_RESULT_SUCCESS = 200;
    public static int HTTP_RESULT_ERROR = 201;
    public static String IS_DEBUG = "is_debug";
    /**
     * Both paths are built once, when the class is first loaded, from the external storage root,
     * and end with a slash so a file name can be appended directly.
     */
    public static final String HISTORY_RECORD_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/poc/record/";
    public static final String HISTORY_RECORD_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/poc/download/";

    public static boolean isViewExist = false;
    public static boolean isSelfRequestOnOtherDevice;
    public static boolean IS_HEADSET_PLUG = false;
    public static boolean isReject = false;
    public static boolean isScreenOn = false;

    public static String EXCLUDE_PHONE_MODEL = "YL-T3-TC";
    public static int CODE_UPLOAD_FILE_TIME_EXCEPTION = 100;
    public static String URL_TIMESTAMP_OVER_DEADLINE = "链接已过期";
}
