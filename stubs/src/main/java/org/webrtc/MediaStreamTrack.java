// Stand-in for org.webrtc.MediaStreamTrack (see VideoSink.java): a track is an id and an enabled flag.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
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
