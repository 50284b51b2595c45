/*
 * Hands one prebuilt JSON message to a plugin handle's send path and reacts to the result only by
 * logging. Synchronous replies go to the debug log and errors to the error log, while an
 * asynchronous success does nothing. The message is fixed at construction and getMessage returns
 * that same object.
 */
package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

import com.ralvalor.poc.common.utils.LogUtils;

import org.json.JSONObject;

/**
 * Sends a ready-made message and only logs what comes back.
 */
public class PluginHandleSendMessageCallbacks implements IPluginHandleSendMessageCallbacks {
    private static final String TAG = "PluginHandleSendMessage";
    private final JSONObject message;

    public PluginHandleSendMessageCallbacks(JSONObject message) {
        this.message = message;
    }

    @Override
    public void onSuccessSynchronous(JSONObject obj) {
        LogUtils.DLog(TAG, "onSuccessSynchronous: " + obj);
    }

    @Override
    public void onSuccesAsynchronous() {
    }

    @Override
    public JSONObject getMessage() {
        return message;
    }

    @Override
    public void onCallbackError(String error) {
        LogUtils.ELog(TAG, "onCallbackError: " + error);
    }
}
