// Stand-in for org.webrtc.MediaStreamTrack (see VideoSink.java): a track is an enabled flag.
package org.webrtc;

public class MediaStreamTrack {
    private volatile boolean enabled = true;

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
