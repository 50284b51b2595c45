// Stand-in for org.webrtc.MediaStream (see VideoSink.java): a labelled list of audio tracks.
package org.webrtc;

import java.util.LinkedList;

/**
 * Holds only audio tracks, unlike the library's MediaStream, which also keeps video tracks.
 */
public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public void dispose() {
        for (AudioTrack track : audioTracks) {
            track.dispose();
        }
        audioTracks.clear();
    }

    @Override
    public String toString() {
        return "[" + id + ":A=" + audioTracks.size() + "]";
    }
}
