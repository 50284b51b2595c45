package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

/**
 * Registered with a JanusServer: onSuccess once a gateway session exists, onDestroy when the
 * session is closed, onCallbackError with "token error", "session error" or the network error.
 */
public interface IJanusGatewayCallbacks {
    void onSuccess();

    void onDestroy();

    void onCallbackError(String error);
}
