/*
 * Sends log messages at five levels either to a registered ILogCallBack or to Android logcat, with
 * the static isOpen flag gating both. The Throwable overloads and the single-String overload log
 * under the default TAG and hand on to the tag-and-message methods. buildMessage prefixes the
 * first caller outside LogUtils by walking the stack. Because isOpen and callback are static, a
 * call to setLogCallBack redirects every later log call.
 */
package com.ralvalor.poc.common.utils;

import android.util.Log;

import com.ralvalor.poc.common.callback.ExceptionCallBackImpl;
import com.ralvalor.poc.common.callback.ILogCallBack;

/**
 * 系统日志工具类
 */

public class LogUtils {

    /**
     * When false, every level method returns without logging to either target.
     */
    public static boolean isOpen = true;
    private static String TAG = "[LogUtils]:";
    /**
     * When set, it replaces logcat entirely, and the String overloads pass it the raw message with
     * no caller prefix.
     */
    private static ILogCallBack callback = null;

    public static void ELog(String tag, String msg) {
        if (isOpen) {
            if (callback != null)
                callback.onLogMessage(ILogCallBack.LOG_TYPE_E, tag, msg);
            else
                Log.e(tag, buildMessage(msg));
        }
    }

    public static void DLog(String tag, String msg) {
        if (isOpen) {
            if (callback != null)
                callback.onLogMessage(ILogCallBack.LOG_TYPE_D, tag, msg);
            else
                Log.d(tag, buildMessage(msg));
        }
    }

    public static void WLog(String tag, String msg) {
        if (isOpen) {
            if (callback != null)
                callback.onLogMessage(ILogCallBack.LOG_TYPE_W, tag, msg);
            else
                Log.w(tag, buildMessage(msg));
        }
    }

    public static void ILog(String tag, String msg) {
        if (isOpen) {
            if (callback != null)
                callback.onLogMessage(ILogCallBack.LOG_TYPE_I, tag, msg);
            else
                Log.i(tag, buildMessage(msg));
        }
    }

    /**
     * Unlike the other levels, the logcat path here skips buildMessage, so verbose lines carry no
     * caller prefix.
     */
    public static void VLog(String tag, String msg) {
        if (isOpen) {
            if (callback != null)
                callback.onLogMessage(ILogCallBack.LOG_TYPE_V, tag, msg);
            else
                Log.v(tag, msg);
        }
    }

    /**
     * 使用默认TAG，信息前附加调用处的类名+方法名，并通知异常回调
     */
    public static void ELog(Throwable t) {
        // This runs ahead of and apart from the isOpen check, so the exception notification
        // happens even when logging is off.
        ExceptionCallBackImpl.getmInstance().notifyNetCheckEvent(t);
        ELog(TAG, throwableMessage(t));
    }

    /**
     * 使用默认TAG，信息前附加调用处的类名+方法名
     */
    public static void DLog(Throwable t) {
        DLog(TAG, throwableMessage(t));
    }

    /**
     * 使用默认TAG，信息前附加调用处的类名+方法名
     */
    public static void WLog(Throwable t) {
        WLog(TAG, throwableMessage(t));
    }

    /**
     * 使用默认TAG，信息前附加调用处的类名+方法名
     */
    public static void ILog(Throwable t) {
        ILog(TAG, throwableMessage(t));
    }

    /**
     * 使用默认TAG
     */
    public static void ILog(String msg) {
        ILog(TAG, msg);
    }

    /**
     * The callback gets the caller prefix here; logcat gets it from the String overload, once.
     */
    private static String throwableMessage(Throwable t) {
        return callback != null ? buildMessage(t.getLocalizedMessage()) : t.getLocalizedMessage();
    }

    private static String buildMessage(String msg) {
        try {
            // Frame 0 is buildMessage; the caller is the first frame outside LogUtils, also when a
            // Throwable overload hands on to a String one.
            StackTraceElement[] stack = new Throwable().fillInStackTrace().getStackTrace();
            // Starting at 1 skips buildMessage itself; for ELog(Throwable) with no callback,
            // frames 1 and 2 are ELog(String) and ELog(Throwable), so i ends at 3, the outside
            // caller.
            int i = 1;
            while (stack[i].getClassName().equals(LogUtils.class.getName())) i++;
            StackTraceElement caller = stack[i];
            return caller.getClassName() + "." + caller.getMethodName() + "(): " + msg;
        } catch (Exception e) {
            // A stack with no frame outside LogUtils lands here; the message is returned unprefixed.
            return msg;
        }
    }

    public static void setLogCallBack(ILogCallBack callBack) {
        // Passing null sends later messages back to logcat.
        callback = callBack;
    }

}
