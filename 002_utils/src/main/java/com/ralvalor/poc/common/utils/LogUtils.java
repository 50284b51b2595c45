/*
 * Writes Android log lines at error, debug, warning and info levels, each prefixed with the
 * calling method, file and line. Each logging method captures its caller's location into shared
 * static fields from a fresh stack trace, and createLog then reads those fields to build the text,
 * so the capture must come first. The isOpen flag gates every log write.
 */
package com.ralvalor.poc.common.utils;

import android.util.Log;

import com.ralvalor.poc.common.callback.ExceptionCallBackImpl;

public class LogUtils {

    /**
     * When false, no log line is written, but ELog(Throwable) still notifies the exception
     * callback.
     */
    public static boolean isOpen = true;

    /**
     * The caller's location, captured by each logging call.
     */
    static String fileName;
    static String methodName;
    static int lineNumber;

    // Element 1 is the code that called the logging method.
    private static void getMethodNames(StackTraceElement[] sElements) {
        fileName = sElements[1].getFileName();
        methodName = sElements[1].getMethodName();
        lineNumber = sElements[1].getLineNumber();
    }

    private static String createLog(String log) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(methodName);
        buffer.append("(").append(fileName).append(":").append(lineNumber).append(")");
        buffer.append(log);
        return buffer.toString();
    }

    /**
     * The callback is notified before the isOpen and null checks, so it runs even when logging is
     * off or t is null. Unlike the other overloads, this one adds no "[POC]: " prefix.
     */
    public static void ELog(Throwable t) {
        ExceptionCallBackImpl.getmInstance().notifyNetCheckEvent(t);
        if (isOpen && t != null) {
            getMethodNames(new Throwable().getStackTrace());
            Log.e(fileName, createLog(t.getLocalizedMessage()));
        }
    }

    /**
     * The Throwable overloads use the caller's file name as the log tag.
     */
    public static void DLog(Throwable t) {
        if (isOpen && t != null) {
            getMethodNames(new Throwable().getStackTrace());
            Log.d(fileName, createLog("[POC]: " + t.getLocalizedMessage()));
        }
    }
    public static void WLog(Throwable t){
        if (isOpen && t != null){
            getMethodNames(new Throwable().getStackTrace());
            Log.w(fileName,createLog("[POC]: " + t.getLocalizedMessage()));
        }
    }
    public static void ILog(Throwable t) {
        if (isOpen && t != null) {
            getMethodNames(new Throwable().getStackTrace());
            Log.i(fileName, createLog("[POC]: " + t.getLocalizedMessage()));
        }
    }

    /**
     * The String overloads log even a null message, which the concatenation turns into "null".
     */
    public static void ELog(String tag, String message) {
        if (isOpen) {
            getMethodNames(new Throwable().getStackTrace());
            Log.e(tag, createLog("[POC]: " + message));
        }
    }

    public static void DLog(String tag, String message) {
        if (isOpen) {
            getMethodNames(new Throwable().getStackTrace());
            Log.d(tag, createLog("[POC]: " + message));
        }
    }

    public static void WLog(String tag, String message) {
        if (isOpen) {
            getMethodNames(new Throwable().getStackTrace());
            Log.w(tag, createLog("[POC]: " + message));
        }
    }

    public static void ILog(String tag, String message) {
        if (isOpen) {
            getMethodNames(new Throwable().getStackTrace());
            Log.i(tag, createLog("[POC]: " + message));
        }
    }

    public static void ILog(String message) {
        if (isOpen) {
            // Fixed tag here, unlike the other String overloads, which use the tag passed.
            getMethodNames(new Throwable().getStackTrace());
            Log.i("POC_LOG", createLog("[POC]: " + message));
        }
    }
}
