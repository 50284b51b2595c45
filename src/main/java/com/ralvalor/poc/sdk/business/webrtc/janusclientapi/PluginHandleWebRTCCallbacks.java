/*
 * Holds what a plugin handle needs to set up a WebRTC exchange: a remote jsep, media constraints
 * and a trickle flag, all fixed at construction and returned by the getters. Success and errors
 * are only logged. getRemoteSink returns null, so this object supplies no sink for remote video.
 */
package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

import com.ralvalor.poc.common.utils.LogUtils;

import org.json.JSONObject;
import org.webrtc.VideoSink;

/**
 * Applies a remote jsep with the given constraints; the local answer, if one is made, is not
 * sent on.
 */
public class PluginHandleWebRTCCallbacks implements IPluginHandleWebRTCCallbacks {
    private static final String TAG = "PluginHandleWebRTC";
    private final JanusMediaConstraints constraints;
    private final JSONObject jsep;
    private final boolean trickle;

    public PluginHandleWebRTCCallbacks(JanusMediaConstraints constraints, JSONObject jsep, boolean trickle) {
        this.constraints = constraints;
        this.jsep = jsep;
        this.trickle = trickle;
    }

    @Override
    public void onSuccess(JSONObject obj) {
        LogUtils.DLog(TAG, "onSuccess: " + obj);
    }

    @Override
    public JSONObject getJsep() {
        return jsep;
    }

    @Override
    public JanusMediaConstraints getMedia() {
        return constraints;
    }

    /**
     * The primitive field is boxed here, so this never returns null.
     */
    @Override
    public Boolean getTrickle() {
        return trickle;
    }

    @Override
    public VideoSink getRemoteSink() {
        return null;
    }

    @Override
    public void onCallbackError(String error) {
        LogUtils.ELog(TAG, "onCallbackError: " + error);
    }
}
