/*
 * One Context shared by the process; setContext keeps the application context, so no Activity is
 * held.
 */
package com.ralvalor.poc.common.utils;

import android.content.Context;

/**
 * 进程内共用的应用 Context，由 SDK 启动时设置
 */
public class GlobalContext {

    private static volatile Context sContext;

    public static Context getContext() {
        return sContext;
    }

    /**
     * 保存应用级 Context，避免持有 Activity
     */
    public static void setContext(Context context) {
        if (context == null) {
            sContext = null;
            return;
        }
        Context app = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null; null input
        // clears the field.
        sContext = app != null ? app : context;
    }
}
