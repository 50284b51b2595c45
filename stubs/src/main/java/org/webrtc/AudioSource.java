// Stand-in for org.webrtc.AudioSource (see VideoSink.java): the local microphone. Its samples come
// from voiceengine.WebRtcAudioRecord, which records while a track made from this source is enabled
// and sent; no audio processing is done, so the constraints it was made with are not kept.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
