// Stand-in for org.webrtc.PeerConnection (see VideoSink.java). Offers and answers are SDP text
// written from the local stream, the data channel and the constraints; no media flows. Observers
// are called on the factory's signalling thread: one host candidate per m-line is gathered after
// the local description is set, a remote description that sends audio adds a remote stream, and
// one that names the gateway's data-channel socket ("a=x-datachannel:<ws url>") opens the data
// channel there (made and handed to onDataChannel if this side has none). close() reports CLOSED
// on the caller's thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    private static final Pattern DATA_CHANNEL_LINE = Pattern.compile("(?m)^a=x-datachannel:(\\S+)");
    private static final AtomicLong sessionIds = new AtomicLong(System.currentTimeMillis());

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    /** An ICE server; this stand-in gathers only a local host candidate and contacts none. */
    public static class IceServer {
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);
    }

    private final ExecutorService signalingThread;
    private final Observer observer;
    private final long sessionId = sessionIds.incrementAndGet();
    private final List<MediaStream> localStreams = new ArrayList<>();
    private DataChannel dataChannel;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private int sdpVersion = 1;
    private boolean closed;

    PeerConnection(ExecutorService signalingThread, Observer observer) {
        this.signalingThread = signalingThread;
        this.observer = observer;
    }

    public synchronized boolean addStream(MediaStream stream) {
        if (closed || localStreams.contains(stream)) {
            return false;
        }
        localStreams.add(stream);
        for (AudioTrack track : stream.audioTracks) {
            track.setSending(true);
        }
        return true;
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) {
            return null;
        }
        // The Init argument is ignored here, whereas the library passes it to the engine, which
        // applies its ordering, retransmission and id settings.
        dataChannel = new DataChannel(label);
        return dataChannel;
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                boolean receive = "true".equalsIgnoreCase(constraints == null ? null : constraints.get("OfferToReceiveAudio"));
                String sdp;
                synchronized (PeerConnection.this) {
                    sdp = writeSdp(direction(sendsAudio(), receive), dataChannel != null, null);
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                String sdp;
                synchronized (PeerConnection.this) {
                    if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                        sdp = null;
                    } else {
                        String offer = remoteDescription.description;
                        String remote = audioDirection(offer);
                        String direction = remote == null ? null : direction(
                                sendsAudio() && remote.contains("recv"), remote.contains("send"));
                        // The answer keeps only the offer's first audio codec that has an rtpmap,
                        // whereas the library's answer lists every codec that both sides support.
                        sdp = writeSdp(direction, offer.contains("m=application"), firstCodec(offer));
                    }
                }
                if (sdp == null) {
                    sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
                }
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (PeerConnection.this) {
                    // The description is stored without parsing or checking, so onSetFailure is
                    // never called here, whereas the library parses the SDP and reports malformed
                    // text through onSetFailure.
                    localDescription = sdp;
                }
                sdpObserver.onSetSuccess();
                // A PRANSWER maps to STABLE here, whereas the library reports HAVE_LOCAL_PRANSWER.
                observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                        ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
                gatherCandidates(sdp);
                connectIfReady();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                String text = sdp.description == null ? "" : sdp.description;
                String direction = audioDirection(text);
                MediaStream added = null;
                DataChannel opened = null;
                boolean madeHere = false;
                Matcher matcher = DATA_CHANNEL_LINE.matcher(text);
                synchronized (PeerConnection.this) {
                    remoteDescription = sdp;
                    if (direction != null && direction.contains("send") && remoteStream == null) {
                        remoteStream = new MediaStream("remote-" + sessionId);
                        remoteStream.addTrack(new AudioTrack("remote-audio-" + sessionId, null));
                        added = remoteStream;
                    }
                    if (matcher.find()) {
                        if (dataChannel == null) {
                            dataChannel = new DataChannel("remote-" + sessionId);
                            madeHere = true;
                        }
                        opened = dataChannel;
                    }
                }
                sdpObserver.onSetSuccess();
                // A PRANSWER maps to STABLE here, whereas the library reports
                // HAVE_REMOTE_PRANSWER.
                observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                        ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
                if (added != null) {
                    observer.onAddStream(added);
                }
                if (madeHere) {
                    observer.onDataChannel(opened);
                }
                if (opened != null) {
                    opened.connect(matcher.group(1));
                }
                connectIfReady();
            }
        });
    }

    public synchronized SessionDescription getLocalDescription() {
        return localDescription;
    }

    /** Stops sending (the microphone with it) and closes the data channel. */
    public void close() {
        List<MediaStream> streams;
        DataChannel channel;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            streams = new ArrayList<>(localStreams);
            channel = dataChannel;
        }
        for (MediaStream stream : streams) {
            for (AudioTrack track : stream.audioTracks) {
                track.setSending(false);
            }
        }
        if (channel != null) {
            channel.close();
        }
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    private void post(Runnable task) {
        signalingThread.execute(task);
    }

    private void gatherCandidates(SessionDescription sdp) {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        StringBuilder withCandidates = new StringBuilder(sdp.description);
        String[] sections = sdp.description.split("(?m)^m=");
        for (int index = 0; index < sections.length - 1; index++) {
            String line = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0";
            observer.onIceCandidate(new IceCandidate(String.valueOf(index), index, line));
            int next = nthSection(withCandidates, index + 1);
            withCandidates.insert(next, "a=" + line + "\r\n");
        }
        synchronized (this) {
            if (localDescription == sdp) {
                localDescription = new SessionDescription(sdp.type, withCandidates.toString());
            }
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** Offset where m-section number {@code n} (0-based) ends, i.e. where the next begins. */
    private static int nthSection(CharSequence sdp, int n) {
        Matcher matcher = Pattern.compile("(?m)^m=").matcher(sdp);
        int count = -1;
        while (matcher.find()) {
            if (++count == n) {
                return matcher.start();
            }
        }
        return sdp.length();
    }

    private void connectIfReady() {
        boolean ready;
        synchronized (this) {
            ready = !closed && localDescription != null && remoteDescription != null;
        }
        if (ready) {
            // CONNECTED is reported with no CHECKING step first, and is reported again after each
            // later description once both are set, whereas the library's engine moves through
            // CHECKING and reports a state only when it changes.
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    private boolean sendsAudio() {
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static String direction(boolean send, boolean receive) {
        if (send && receive) {
            return "sendrecv";
        } else if (send) {
            return "sendonly";
        } else if (receive) {
            return "recvonly";
        }
        return "inactive";
    }

    /** Direction of the first audio m-section, sendrecv when it names none; null without audio. */
    private static String audioDirection(String sdp) {
        int start = sdp.indexOf("m=audio");
        if (start < 0) {
            return null;
        }
        int end = sdp.indexOf("\nm=", start);
        String section = end < 0 ? sdp.substring(start) : sdp.substring(start, end);
        Matcher matcher = Pattern.compile("(?m)^a=(sendrecv|sendonly|recvonly|inactive)").matcher(section);
        return matcher.find() ? matcher.group(1) : "sendrecv";
    }

    /** The first payload of the offer's audio m-line that has an rtpmap, as "pt name/rate[/ch]". */
    private static String firstCodec(String offer) {
        Matcher mline = Pattern.compile("(?m)^m=audio \\S+ \\S+ (\\d+)").matcher(offer);
        if (!mline.find()) {
            return null;
        }
        Matcher rtpmap = Pattern.compile("(?m)^a=rtpmap:" + mline.group(1) + " (\\S+)").matcher(offer);
        return rtpmap.find() ? mline.group(1) + " " + rtpmap.group(1) : null;
    }

    /**
     * No ice-ufrag, ice-pwd or fingerprint lines are written, whereas the library's offers and
     * answers carry them.
     */
    private String writeSdp(String audioDirection, boolean data, String onlyCodec) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n");
        int mid = 0;
        if (audioDirection != null) {
            String[] codecs = onlyCodec != null ? new String[]{onlyCodec}
                    : new String[]{"111 opus/48000/2", "9 G722/8000", "0 PCMU/8000", "8 PCMA/8000"};
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF");
            for (String codec : codecs) {
                sdp.append(' ').append(codec.substring(0, codec.indexOf(' ')));
            }
            sdp.append("\r\nc=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(mid++).append("\r\n")
                    .append("a=").append(audioDirection).append("\r\n");
            for (String codec : codecs) {
                sdp.append("a=rtpmap:").append(codec).append("\r\n");
            }
        }
        if (data) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=mid:").append(mid).append("\r\n")
                    .append("a=sctp-port:5000\r\n");
        }
        return sdp.toString();
    }
}
