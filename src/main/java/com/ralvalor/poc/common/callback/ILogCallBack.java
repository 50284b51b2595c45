package com.ralvalor.poc.common.callback;

/**
 * 日志拦截器
 */
public interface ILogCallBack {
    /**
     * LogUtils passes one of these as type, matching the level method called.
     */
    String LOG_TYPE_V = "Verbose";
    String LOG_TYPE_D = "Debug";
    String LOG_TYPE_I = "Info";
    String LOG_TYPE_W = "Warn";
    String LOG_TYPE_E = "Error";
    String LOG_TYPE_A = "Assert";

    /**
     * 日志回调信息
     * @param type 日志等级
     * @param tag TAG
     * @param msg 信息
     */
    void onLogMessage(String type, String tag, String msg);
}
