// Stand-in for org.webrtc.AudioTrack (see VideoSink.java). A track made from a local AudioSource
// runs the microphone (voiceengine.WebRtcAudioRecord) while it is enabled and a PeerConnection sends
// it (from addStream until close); a remote track only keeps its enabled flag, as nothing is played.
package org.webrtc;

import org.webrtc.voiceengine.WebRtcAudioRecord;

public class AudioTrack extends MediaStreamTrack {
    private final AudioSource source;
    private boolean sending;
    private boolean recording;

    AudioTrack(String id, AudioSource source) {
        this.source = source;
    }

    @Override
    void onEnabledChanged(boolean enable) {
        updateRecording();
    }

    void setSending(boolean sending) {
        synchronized (this) {
            this.sending = sending;
        }
        updateRecording();
    }

    private void updateRecording() {
        boolean record;
        synchronized (this) {
            record = source != null && sending && enabled();
            if (record == recording) {
                return;
            }
            recording = record;
        }
        WebRtcAudioRecord.trackRecording(this, record);
    }
}
