/*
 * Carries media wishes as a mutable bean with no checks. The defaults send and receive audio,
 * receive no video, and prefer opus; a null getMedia() in the plugin handle falls back to exactly
 * these values.
 */
package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

/**
 * What an offer or answer asks for: audio sent and received, video received, and the audio codec.
 */
public class JanusMediaConstraints {
    private boolean sendAudio = true;
    private boolean recvAudio = true;
    private boolean recvVideo = false;
    /**
     * Null leaves the SDP codec order unchanged.
     */
    private String audioCodec = "opus";

    public boolean getSendAudio() {
        return sendAudio;
    }

    public void setSendAudio(boolean sendAudio) {
        this.sendAudio = sendAudio;
    }

    public boolean getRecvAudio() {
        return recvAudio;
    }

    public void setRecvAudio(boolean recvAudio) {
        this.recvAudio = recvAudio;
    }

    public boolean getRecvVideo() {
        return recvVideo;
    }

    public void setRecvVideo(boolean recvVideo) {
        this.recvVideo = recvVideo;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }
}
