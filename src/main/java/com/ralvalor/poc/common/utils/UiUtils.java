/*
 * Looks up the current process name in two ways, newest API first.
 */
package com.ralvalor.poc.common.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

/**
 * 界面相关工具
 */
public class UiUtils {

    /**
     * 当前进程名；取不到时为空串
     */
    public static String getCurrentProcessName(Context context) {
        // On API 28+ Application.getProcessName gives the name directly; an empty result falls
        // through to the older lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (name != null && name.length() > 0) {
                return name;
            }
        }
        // Lists running app processes and matches this process's pid; a null manager or a null
        // list skips straight to the empty result.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        }
        // An empty string, never null, when neither way finds the name.
        return "";
    }
}
