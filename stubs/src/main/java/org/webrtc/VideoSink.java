// Stand-in for org.webrtc, the Java API of the native WebRTC media engine. The whole package under
// stubs/ replaces it with plain Java: no audio or video is coded or sent, SDP is plain text, a
// DataChannel carries its messages over a WebSocket to the gateway stub, and the microphone is a
// PCM file (see voiceengine.WebRtcAudioRecord). Only what the SDK and its WebRTC handle use is here.
package org.webrtc;

/** Receives video frames. This stand-in never produces any. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
