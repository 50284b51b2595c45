package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

import org.json.JSONObject;

/**
 * One plugin request: getMessage gives {"message": body, "jsep": optional}; the gateway answers it
 * with a plugin "success" (onSuccessSynchronous with the plugin's data) or an "ack"
 * (onSuccesAsynchronous, the result then comes as an event to the plugin's onMessage).
 */
public interface IPluginHandleSendMessageCallbacks {
    void onSuccessSynchronous(JSONObject obj);

    void onSuccesAsynchronous();

    JSONObject getMessage();

    void onCallbackError(String error);
}
