/*
 * Collects string keys for user, login and app settings, three view state codes, and one
 * process-wide map of member details. Only userNameMap is mutable; every other field is a
 * constant.
 */
package com.ralvalor.poc.sdk.config;

import com.ralvalor.poc.sdk.bean.POCMemberInfo;

import java.util.HashMap;
import java.util.Map;

public class UserConfig {
    /**
     * View state codes: 0 normal, 1 empty, 2 error.
     */
    public static final int VIEW_STTAUS_NORMAL = 0;
    public static final int VIEW_STTAUS_EMPTY = 1;
    public static final int VIEW_STTAUS_ERROR = 2;
    public static final String CALL_WAITING_TIME = "poc_call_waiting_time";
    public static final String APP_ICON = "app_icon";
    public static final String NOTIFICATION_ICON = "notification_icon";
    public static final String ROUTER_SCHEME = "router_scheme";
    public static final String APP_NAME = "app_name";
    public static final String MAX_MEMBER_COUNT = "max_member_count";
    public static final String IS_SHOW_NOTIFICATION = "is_show_notification";
    public static final String IS_SHOW_HOME_TOAST = "is_show_home_toast";
    public static final String TOAST_TALKING_DESC = "toast_talking_desc";
    public static final String AN_TONG_PACKNAME = "com.ralvalor.poc";
    public static final String PTT_KEY_CODE = "ptt_key_code";
    public static final String DEVICE_IMEI = "device_imei";
    public static final String POC_IS_SAVE_RECORD = "poc_is_save_record";
    public static final String POC_IS_SHOW_HISTORY_RECORD_ENTER= "poc_is_show_history_record_enter";
    public static final String POC_SELF_SPEAKING_TIPS= "poc_self_speaking_tips";
    /**
     * Two-level map: the outer key selects an inner map whose keys lead to POCMemberInfo entries.
     * It is a plain HashMap shared by every caller, so concurrent writers must coordinate among
     * themselves, and a missing outer key yields null, not an empty map.
     */
    public static Map<String, Map<String, POCMemberInfo>> userNameMap = new HashMap<>();

    public static final String LOGIN_ACCOUNT = "login_account";
    public static final String LOGIN_PWD = "login_pwd";
    public static final String PREF_KEY_TOKEN = "pref_key_token";
    public static final String PREF_KEY_COMPANY_CODE = "pref_key_company_code";
    public static final String USER_INFO_NAME = "pref_key_userinfo_name";
    public static final String USER_INFO_ICON = "pref_key_userinfo_icon";
    public static final String USER_INFO_DEP_CODE = "pref_key_userinfo_dep_code";
    /**
     * Same names and values as the keys in Constants; keep both copies in step.
     */
    public static final String COMPANY_CODE = "companyCode";
    public static final String AUTHORIZATION = "authorization";
    /**
     * A fixed count, unlike MAX_CHANNEL_COUNT below, which is a key name rather than a number.
     */
    public static final int MAX_COUNT_GROUP = 29;
    public static final String MAX_CHANNEL_COUNT = "max_channel_count";
    public static final String UN_DEFINE = "undefined";
}
