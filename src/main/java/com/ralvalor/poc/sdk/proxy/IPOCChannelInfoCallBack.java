/*
 * Listener for channel settings results: PTT key, name, password and password mode, each with a
 * String result plus a boolean or String detail.
 */
package com.ralvalor.poc.sdk.proxy;

public interface IPOCChannelInfoCallBack {
    void onPttKeyEvent(String result, boolean msg);

    /**
     * 修改频道名字
     */
    void onChannelNameEvent(String result, String msg);

    /**
     * 修改频道密码
     */
    void onChannelPwdEvent(String result, String msg);

    /**
     * 修改频道密码模式
     */
    void onChannelPwdModeEvent(String result, boolean msg);
}
