package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

public interface IJanusAttachSuccessCallBack {
    /**
     * The gateway session exists and the room's plugin handle is attached.
     */
    void createSessionAndAttachSuccess();
}
