package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * One plugin handle's side of the gateway: success gives the attached handle, onMessage the
 * plugin's events (data, and the remote jsep or null).
 */
public interface IJanusPluginCallbacks {
    void success(JanusPluginHandleWithWebrtc handle);

    void onMessage(JSONObject msg, JSONObject jsep);

    void onLocalStream(MediaStream stream);

    void onRemoteStream(MediaStream stream);

    void onDataOpen(Object data);

    void onData(Object data);

    void onCleanup();

    void onDetached();

    JanusSupportedPluginPackages getPlugin();

    void onCallbackError(String error);
}
