/*
 * Holds the SDK's shared constants. These are string keys for request, list and preference fields,
 * integer result codes for room operations and for TBCP request and release outcomes, storage
 * paths for recordings, and a set of runtime flags. The final int and String constants are
 * compile-time constants that are copied into each caller. The public static booleans and
 * non-final fields have a single copy per process that any code can read or change. The two
 * storage paths are computed once, when the class is first initialized.
 */
package com.ralvalor.poc.sdk.config;

import android.os.Environment;

/**
 * 一些常量
 */
public class Constants {
    //设置码
    public static final String COMPANY_CODE = "companyCode";
    //获取凭证
    public static final String AUTHORIZATION = "authorization";

    private final static String DEFAULT_COMPANY_CODE = "8888888888";

    public final static String AES_SECRET = "YOUR_AES_SECRET";

    public final static String API_KEY = "YOUR_API_KEY";

    public final static String SECRET = "YOUR_SECRET";

    public final static String PIN = "YOUR_PIN";

    public final static String PTYPE_PUBLISH = "publisher";

    /**
     * PTYPE_PUBLISH and PTYPE_LISTEN form a pair of role strings. PTYPE_LISTEN's text is
     * "subscriber", not a word formed from its name, so compare against the constants rather than
     * typed-in text.
     */
    public final static String PTYPE_LISTEN = "subscriber";


    /**
     * WebRTC消息类型
     */
    public static final String REQUEST = "request";
    public static final String MESSAGE = "message";
    /**
     * 发布者与订阅成员列表
     */
    public static final String PUBLISHERS = "publishers";
    /**
     * The key text is "subscribeIdList", not "members", so lookups must use this value rather than
     * one guessed from the constant name.
     */
    public static final String MEMBERS = "subscribeIdList";
    //WebRTC链接状态
    public static final int ROOM_SEVER_DISCONNECT_SUCCESS = 8999;
    public static final int ROOM_SEVER_CONNECT_FAILED = 9000;
    public static final int ROOM_CREATE_SUCCESS = 9001;
    public static final int ROOM_CREATE_FAILED = 9002;
    public static final int ROOM_JOIN_SUCCESS = 9003;
    public static final int ROOM_JOIN_FAILED = 9004;
    public static final int ROOM_LEAVE_SUCCESS = 9005;
    public static final int ROOM_LEAVE_FAILED = 9006;
    public static final int ROOM_DESTROY_SUCCESS = 9007;
    public static final int ROOM_DESTROY_FAILED = 9008;
    /**
     * ROOM_SEVER_DISCONNECT, ROOM_SERVER_TOKEN_ERROR, ROOM_CAN_TALK and ROOM_SERVER_LOAD_FAILED
     * sit at 9100 to 9200, and ROOM_SEVER_DISCONNECT_SUCCESS sits at 8999. A range check such as
     * 9000 to 9051 would miss all of them.
     */
    public static final int ROOM_SEVER_DISCONNECT = 9100;
    public static final int ROOM_SERVER_TOKEN_ERROR = 9200;
    public static final int ROOM_CAN_TALK = 9101;    //群组允许发言
    public static final int ROOM_SERVER_LOAD_FAILED = 9102;
    public static final int ROOM_KICK_PERSON_SUCCESS = 9023;
    public static final int ROOM_KICK_PERSON_FAILED = 9024;
    public static final int ROOM_EDIT_FAILED = 9025;
    public static final int ROOM_EDIT_SUCCESS = 9026;
    public static final int ROOM_PUBLISH_FAILED = 9027;
    public static final int ROOM_PUBLISH_SUCCESS = 9028;
    public static final int ROOM_UNPUBLISH_SUCCESS = 9029;
    public static final int ROOM_UNPUBLISH_FAILED = 9030;
    public static final int ROOM_CONFIGURE_SUCCESS = 9031;
    public static final int ROOM_CONFIGURE_FAILED = 9032;
    public static final int ROOM_STARTMEDIA_FAILED = 9033;
    public static final int ROOM_STARTMEDIA_SUCCESS = 9034;
    public static final int ROOM_PAUSEMEDIA_SUCCESS = 9035;
    public static final int ROOM_PAUSEMEDIA_FAILED = 9036;
    public static final int ROOM_SWITCH_SUBSCRIBER_FAILED = 9037;
    public static final int ROOM_SWITCH_SUBSCRIBER_SUCCESS = 9038;
    public static final int ROOM_EXIST_FAILED = 9039;
    public static final int ROOM_EXIST_SUCCESS = 9040;
    public static final int ROOM_LIST_FAILED = 9041;
    public static final int ROOM_LIST_SUCCESS = 9042;
    public static final int ROOM_LIST_PARTICIPANTS_FAILED = 9043;
    public static final int ROOM_LIST_PARTICIPANTS_SUCCESS = 9044;
    public static final int ROOM_LIST_FORWARDERS_FAILED = 9045;
    public static final int ROOM_LIST_FORWARDERS_SUCCESS = 9046;
    public static final int ROOM_SUBSCRIBERJOIN_FAILED = 9047;
    public static final int ROOM_SUBSCRIBERJOIN_SUCCESS = 9048;
    public static final int ROOM_CREATE_ERROR = 9050;
    public static final int ROOM_ALREADY_EXIST = 9051;

    //Tbcp回包在自定义角标
    public static final int ROOM_TBCP_REQUEST_SUCCESS = 9010;
    public static final int ROOM_TBCP_REQUEST_FAILED = 9011;
    public static final int ROOM_TBCP_RELEASE_SUCCESS = 9012;
    public static final int ROOM_TBCP_RELEASE_FAILED = 9013;
    //other的tbcp
    public static final int ROOM_OTHER_TBCP_REQUEST_SUCCESS = 9014;
    public static final int ROOM_OTHER_TBCP_RELEASE_SUCCESS = 9015;
    //other用户列表
    public static final int ROOM_OTHER_USER_LEFT = 9016;
    public static final int ROOM_OTHER_USER_INCOMING = 9017;

    //房间壮态
    public static final int ROOM_STATUS_DESTORYED = 9018;

    public static final int ROOM_STATUS_JOIN_FAILED_FOR_NO_ROOM = 9019;

    public static final int ROOM_STATUS_CREATE = 9020;
    public static final int ROOM_STATUS_JOIN = 9021;
    public static final int ROOM_STATUS_NO_CREATE_JOIN = 9022;

    //服务器相应成功
    public static final String RESPONSE_SUCCESS = "success";

    //本地帧处理
    public static final int TBCP_REQUEST_FAILED = 102;//发送者执行
    public static final int TBCP_REQUEST_SUCCESS = 101;//发送者执行
    public static final int TBCP_RELEASE_SUCCESS = 103;//TBCP释放成功,取消计时,允许其他用户进入
    public static final int TBCP_RELEASE_SUCCESS_SILENCE = 1031;//TBCP释放成功,取消计时,允许其他用户进入(不播放声音)
    public static final int TBCP_RELEASE_FAILED = 104;//TBCP释放失败
    public static final int TBCP_REQUEST_TAKEN = 105;//取消回执

    public static final int CUSTOM_TBCP_SAVE_MP3_RECORD = 106;//保存MP3录音

    /**
     * 运行时状态标志
     */
    public static boolean isReject = false;//是否关闭PTT功能
    public static boolean isViewExist = false;
    public static boolean isSelfRequestOnOtherDevice = false;
    public static boolean isScreenOn = false;//屏幕是否亮起
    public static final String SYSTEM_RECENT_KEY = "recentapps";//最近使用的程序列表
    /**
     * These fields are not final, so they are read at run time rather than inlined, and
     * reassigning one changes it for every later reader.
     */
    public static String SYSTEM_REASON = "reason";//  点击返回键和HOME键的处理  finish() HOME
    public static String SYSTEM_HOME_KEY = "homekey";//点击的是HOME键
    public static int HTTP_RESULT_SUCCESS = 200;
    public static int HTTP_RESULT_ERROR = 201;
    public static String IS_DEBUG = "is_debug";
    public static String EXCLUDE_PHONE_MODEL = "YL-T3-TC";
    public static int CODE_UPLOAD_FILE_TIME_EXCEPTION = 100; //录音超过一小时错误码
    public static String URL_TIMESTAMP_OVER_DEADLINE = "链接已过期";

    /**
     * 保存路径
     */
    public static final String HISTORY_RECORD_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/poc/record/";
    public static final String HISTORY_RECORD_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/poc/download/";
    public static boolean isSelfActivity = false; //是否run in self activity

    public static boolean IS_HEADSET_PLUG = false;  //耳机是否插入 default false  true 插入

    /**
     * Like IS_DEBUG, these two are key names rather than flags, unlike the boolean fields above.
     */
    public final static String IS_CUSTOM_PTT_TIPS = "is_custom_ptt_tips";

    public final static String IS_CUSTOM_SOS_TIPS = "is_custom_sos_tips";
}
