/*
 * Reads strings from the app's default preferences, so GlobalContext must be set first, as
 * POCClient.init does.
 */
package com.ralvalor.poc.common.utils;

import android.preference.PreferenceManager;

/**
 * 读取应用默认 SharedPreferences 中的配置
 */
public class PreferenceHelper {

    public static String getString(String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(GlobalContext.getContext())
                .getString(key, defValue);
    }
}
