package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

import org.json.JSONObject;
import org.webrtc.VideoSink;

/**
 * One offer or answer: onSuccess gets the local jsep ({"type", "sdp"}) that was made.
 */
public interface IPluginHandleWebRTCCallbacks {
    void onSuccess(JSONObject obj);

    JSONObject getJsep();

    JanusMediaConstraints getMedia();

    Boolean getTrickle();

    VideoSink getRemoteSink();

    void onCallbackError(String error);
}
