/*
 * Holds preference key names, view state codes, product flavor names, and a shared in-memory map
 * of member info. isShanXiFlavor and isLiaoningFlavor read the stored flavor string through
 * PreferenceHelper on each call and compare it with FLAVOR_SHANXI or FLAVOR_LIAONING. Nothing is
 * cached, so a changed preference takes effect on the next call.
 */
package com.ralvalor.poc.sdk.config;

import com.ralvalor.poc.common.utils.PreferenceHelper;
import com.ralvalor.poc.sdk.bean.POCMemberInfo;

import java.util.HashMap;
import java.util.Map;

public class UserConfig {

    /**
     * When the key is unset, the default returned matches neither flavor, so the result is false.
     * The constant is on the left of equals, so a null flavor also gives false instead of
     * throwing. The two flavor strings differ, so at most one of these methods returns true.
     */
    public static boolean isShanXiFlavor() {
        String flavor = PreferenceHelper.getString(POC_PRODUCT_FLAVOR, "");
        return FLAVOR_SHANXI.equals(flavor);
    }

    public static boolean isLiaoningFlavor() {
        String flavor = PreferenceHelper.getString(POC_PRODUCT_FLAVOR, "");
        return FLAVOR_LIAONING.equals(flavor);
    }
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
    public static final String POC_IS_SHOW_HISTORY_RECORD_ENTER = "poc_is_show_history_record_enter";
    public static final String POC_SELF_SPEAKING_TIPS = "poc_self_speaking_tips";
    public static final String POC_IS_INTERCEPT_VOLUM_KEY = "poc_is_intercept_volum_key";
    public static final String POC_NOTIFY_CHANNEL_NAME = "poc_notify_channel_name";
    public static final String POC_NOTIFY_CHANNEL_ID = "poc_notify_channel_id";
    public static final String POC_PRODUCT = "poc_product";
    public static final String POC_PRODUCT_FLAVOR = "poc_product_flavor";
    /**
     * This single map is shared by the whole process and maps a String to an inner map, which maps
     * a String to a POCMemberInfo. It is a plain HashMap that starts empty, so writers on several
     * threads need their own locking.
     */
    public static Map<String, Map<String, POCMemberInfo>> userNameMap = new HashMap<>();
    //shar preference
    public static final String LOGIN_ACCOUNT = "login_account";
    public static final String LOGIN_PWD = "login_pwd";
    public static final String PREF_KEY_TOKEN = "pref_key_token";
    public static final String PREF_KEY_COMPANY_CODE = "pref_key_company_code";
    public static final String USER_INFO_NAME = "pref_key_userinfo_name";
    public static final String USER_INFO_ICON = "pref_key_userinfo_icon";
    public static final String USER_INFO_DEP_CODE = "pref_key_userinfo_dep_code";

    /**
     * These have the same key text as Constants.COMPANY_CODE and Constants.AUTHORIZATION, so
     * either class's constant matches the same entry.
     */
    public final static String COMPANY_CODE = "companyCode";
    public final static String AUTHORIZATION = "authorization";

    /**
     * MAX_COUNT_GROUP is a fixed int, while MAX_CHANNEL_COUNT below is only a key string for a
     * stored setting.
     */
    public final static int MAX_COUNT_GROUP = 29;
    public static final String MAX_CHANNEL_COUNT = "max_channel_count";


    public final static String UN_DEFINE = "undefined";

    public static final String FLAVOR_LIAONING = "productLiaoning";
    public static final String FLAVOR_SHANXI = "productShanxi";
}
