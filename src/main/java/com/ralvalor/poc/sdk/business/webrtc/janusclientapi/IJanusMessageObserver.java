package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

import org.json.JSONObject;

/**
 * What a messenger reports: the transport opening and closing, its errors, and each received
 * message parsed as JSON.
 */
public interface IJanusMessageObserver {
    void receivedNewMessage(JSONObject obj);

    void onClose();

    void onOpen();

    void onError(int errorCode, String error);
}
