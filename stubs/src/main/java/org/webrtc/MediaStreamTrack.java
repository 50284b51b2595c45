// Stand-in for org.webrtc.MediaStreamTrack (see VideoSink.java): a track is an id and an enabled flag.
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";

    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return AUDIO_TRACK_KIND;
    }

    public boolean enabled() {
        return enabled;
    }

    /** Returns true, as the engine does for a live track. */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        onEnabledChanged(enable);
        return true;
    }

    void onEnabledChanged(boolean enable) {
    }

    public void dispose() {
        setEnabled(false);
    }
}
