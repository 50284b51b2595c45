/*
 * Wraps one gateway plugin handle: requests go out through its JanusServer, and events, hangups
 * and detach come back through package-level methods to the IJanusPluginCallbacks. When withWebrtc
 * is set, it also owns one peer connection built from the server's PeerConnectionClient, with a
 * microphone stream, the first remote audio track and a data channel, all guarded by mediaLock.
 * createOffer and handleRemoteJsep build the connection on first use, reorder the audio codecs,
 * and pass the local jsep on, either at once when trickling or after ICE gathering completes.
 * hangUp tears the media down but keeps the handle; onDetached ends it for good.
 */
package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

import com.ralvalor.poc.common.utils.LogUtils;

import com.ralvalor.poc.sdk.business.webrtc.apprtc.PeerConnectionClient;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * One attached plugin handle: its plugin requests go through the JanusServer that made it, its
 * events come back to the plugin callbacks; with webrtc it also carries the handle's media.
 */
public class JanusPluginHandleWithWebrtc {
    private static final String TAG = "JanusPluginHandle";
    private final JanusServer server;
    private final BigInteger id;
    private final IJanusPluginCallbacks callbacks;
    private final boolean withWebrtc;
    /**
     * Set only by onDetached and never cleared. Once set, sendMessage fails at once, and detach
     * and hangUp no longer contact the server.
     */
    private volatile boolean detached = false;

    public JanusPluginHandleWithWebrtc(JanusServer server, BigInteger handleId,
                                       IJanusPluginCallbacks callbacks, boolean withWebrtc) {
        // withWebrtc false makes every offer or answer fail in preparePeerConnection.
        this.server = server;
        this.id = handleId;
        this.callbacks = callbacks;
        this.withWebrtc = withWebrtc;
    }

    public BigInteger getId() {
        return id;
    }

    /**
     * Sends a plugin request of this handle; the reply reaches the given callbacks.
     */
    public void sendMessage(IPluginHandleSendMessageCallbacks messageCallbacks) {
        // A detached handle reports to the request's own callbacks instead of sending anything.
        if (detached) {
            messageCallbacks.onCallbackError("handle detached");
            return;
        }
        server.sendMessage(TransactionType.plugin_handle_message, id, messageCallbacks);
    }

    public void detach() {
        // detached becomes true only when onDetached arrives, so calls made before that each ask
        // the server again.
        if (!detached) {
            server.detach(id);
        }
    }

    /** A plugin event (data) with the remote jsep or null. */
    void onMessage(JSONObject data, JSONObject jsep) {
        callbacks.onMessage(data, jsep);
    }

    void onDetached() {
        // The guard makes callbacks.onDetached fire at most once.
        if (detached) {
            return;
        }
        detached = true;
        callbacks.onDetached();
    }

    /** The gateway closed this handle's media. */
    void onHangup(String reason) {
        LogUtils.DLog(TAG, "hangup " + id + ": " + reason);
        // The media is not closed here; that is up to the callbacks (JanusListenerAttachCallbacks
        // calls hangUp).
        callbacks.onCleanup();
    }

    // The handle's peer connection, its microphone stream, the remote audio and the
    // data channel (messages given before it opens wait for it).
    private final Object mediaLock = new Object();
    private PeerConnection peerConnection;
    private MediaStream localStream;
    private AudioTrack remoteAudioTrack;
    private DataChannel dataChannel;
    private final List<String> pendingData = new ArrayList<>();
    /**
     * Remote audio is enabled by default; applyPlayer combines these two flags whenever either
     * changes or a remote track arrives.
     */
    private volatile boolean playing = true;
    private volatile boolean muted = false;
    /**
     * Set by each preparePeerConnection call, so the latest offer or answer decides the handle's
     * trickle mode.
     */
    private volatile boolean trickle = true;
    /**
     * Non-trickle callbacks waiting for ICE gathering to finish; cleared when they are served.
     */
    private volatile IPluginHandleWebRTCCallbacks awaitingCandidates;
    /**
     * Example: "a=rtpmap:111 opus/48000/2" gives group 1 "111" (payload type) and group 2 "opus"
     * (codec name).
     */
    private static final Pattern RTPMAP = Pattern.compile("^a=rtpmap:(\\d+) ([^/\\s]+)/.*$");

    /**
     * Makes the local offer with the callbacks' constraints (microphone sent when sendAudio, audio
     * received when recvAudio, the given audio codec first) and a data channel, and gives it to
     * onSuccess as {"type", "sdp"}: at once when trickling (candidates follow to the gateway), else
     * with the candidates once gathered.
     */
    public void createOffer(IPluginHandleWebRTCCallbacks webrtcCallbacks) {
        JanusMediaConstraints media = media(webrtcCallbacks);
        PeerConnection pc = preparePeerConnection(webrtcCallbacks, media, true);
        if (pc == null) {
            return;
        }
        MediaConstraints constraints = new MediaConstraints();
        // The values are the text "true" or "false" from the constraints.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(media.getRecvAudio())));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(media.getRecvVideo())));
        pc.createOffer(new LocalSdpObserver(pc, webrtcCallbacks, media), constraints);
    }

    /**
     * Applies the remote jsep of getJsep(): an answer completes this handle's offer; an offer is
     * answered (with getMedia()'s constraints, or the defaults when null) and the answer goes to
     * onSuccess as createOffer's offer does.
     */
    public void handleRemoteJsep(final IPluginHandleWebRTCCallbacks webrtcCallbacks) {
        JSONObject jsep = webrtcCallbacks.getJsep();
        final SessionDescription remote;
        try {
            // A null jsep, a missing key or an unknown type all throw here and are reported as a
            // bad jsep.
            remote = new SessionDescription(SessionDescription.Type.fromCanonicalForm(jsep.getString("type")),
                    jsep.getString("sdp"));
        } catch (Exception e) {
            webrtcCallbacks.onCallbackError("bad jsep: " + jsep);
            return;
        }
        if (remote.type == SessionDescription.Type.OFFER) {
            final JanusMediaConstraints media = media(webrtcCallbacks);
            // offer is false, so no local data channel is made; the remote side's channel arrives
            // through onDataChannel.
            final PeerConnection pc = preparePeerConnection(webrtcCallbacks, media, false);
            if (pc != null) {
                pc.setRemoteDescription(new RemoteSdpObserver(webrtcCallbacks) {
                    @Override
                    public void onSetSuccess() {
                        // The answer can only be created once the remote offer is set, which is
                        // why it runs in the set-success callback.
                        pc.createAnswer(new LocalSdpObserver(pc, webrtcCallbacks, media), new MediaConstraints());
                    }
                }, remote);
            }
        } else {
            // An answer (or any other non-offer type) completes this handle's earlier offer, so it
            // reuses the existing connection.
            PeerConnection pc;
            synchronized (mediaLock) {
                pc = peerConnection;
            }
            if (pc == null) {
                webrtcCallbacks.onCallbackError("remote " + remote.type.canonicalForm() + " without a local offer");
                return;
            }
            pc.setRemoteDescription(new RemoteSdpObserver(webrtcCallbacks), remote);
        }
    }

    /** Sends a text message over the data channel, once it is open. */
    public void sendMsgOverDataChannel(String message) {
        synchronized (mediaLock) {
            // While CONNECTING, messages are queued and later flushed by DataChannelObserver once
            // the channel opens. When OPEN they go straight out. With no channel, or a closing or
            // closed one, they are dropped.
            if (dataChannel != null && dataChannel.state() == DataChannel.State.CONNECTING) {
                pendingData.add(message);
                return;
            }
            if (dataChannel != null && dataChannel.state() == DataChannel.State.OPEN) {
                sendData(message);
                return;
            }
        }
        LogUtils.ELog(TAG, "no open data channel on handle " + id + ", dropped: " + message);
    }

    /** The floor is ours: the microphone is sent. */
    public void takenTBCP() {
        // Only enables the local track; with no microphone stream (sendAudio false) it does
        // nothing.
        setMicrophone(true);
    }

    /** The floor is given up: the microphone is no longer sent. */
    public void releaseTBCP() {
        setMicrophone(false);
    }

    /** Plays (true) or silences the remote audio; a muted handle stays silent either way. */
    public void startPlayer(boolean start) {
        // Example: startPlayer(true) while muted keeps the track disabled, since the track is
        // enabled only when playing && !muted.
        playing = start;
        applyPlayer();
    }

    /** true silences the remote audio until mute(false). */
    public void mute(boolean mute) {
        muted = mute;
        // Stored even without a remote track; onAddStream applies it when the track arrives.
        applyPlayer();
    }

    /**
     * Closes the handle's media (microphone, data channel, peer connection) and tells the gateway;
     * the handle stays attached and may make a new offer.
     */
    public void hangUp() {
        PeerConnection pc;
        MediaStream local;
        DataChannel channel;
        // Fields are taken and cleared under the lock, and the closing happens outside it. A
        // second call therefore finds no connection and returns without a second close or a second
        // gateway hangup.
        synchronized (mediaLock) {
            pc = peerConnection;
            local = localStream;
            channel = dataChannel;
            peerConnection = null;
            localStream = null;
            dataChannel = null;
            remoteAudioTrack = null;
            pendingData.clear();
        }
        if (pc == null) {
            // Without a connection the gateway is not told.
            return;
        }
        if (channel != null) {
            // Unregistering first keeps the closing channel's state changes away from
            // DataChannelObserver.
            channel.unregisterObserver();
            channel.close();
        }
        pc.close();
        if (local != null) {
            local.dispose();
        }
        if (!detached) {
            // After detach, the handle no longer exists on the gateway, so there is nothing to
            // hang up.
            server.hangup(id);
        }
    }

    private static JanusMediaConstraints media(IPluginHandleWebRTCCallbacks webrtcCallbacks) {
        JanusMediaConstraints media = webrtcCallbacks.getMedia();
        // The defaults send and receive audio, receive no video and prefer opus.
        return media != null ? media : new JanusMediaConstraints();
    }

    /**
     * The handle's peer connection, made on first use with the microphone stream when sendAudio
     * and, for an offer, the data channel. Null (after onCallbackError) without media.
     */
    private PeerConnection preparePeerConnection(IPluginHandleWebRTCCallbacks webrtcCallbacks,
                                                 JanusMediaConstraints media, boolean offer) {
        // Null until the server has its media context.
        PeerConnectionClient client = server.getPeerConnectionClient();
        if (!withWebrtc || client == null) {
            webrtcCallbacks.onCallbackError(withWebrtc ? "media context not initialized" : "handle has no media");
            return null;
        }
        // A null getTrickle counts as true; the null check comes first, so unboxing never sees
        // null.
        trickle = webrtcCallbacks.getTrickle() == null || webrtcCallbacks.getTrickle();
        MediaStream added = null;
        PeerConnection pc;
        synchronized (mediaLock) {
            // Built once and then reused. The microphone stream is added only at creation, so a
            // later call's sendAudio has no effect until hangUp clears the connection.
            if (peerConnection == null) {
                peerConnection = client.createPeerConnection(new PeerConnectionObserver());
                if (media.getSendAudio()) {
                    localStream = client.createLocalAudioStream();
                    peerConnection.addStream(localStream);
                    added = localStream;
                }
            }
            // Only an offer makes a data channel, and only one per connection.
            if (offer && dataChannel == null) {
                setDataChannel(peerConnection.createDataChannel("JanusDataChannel", new DataChannel.Init()));
            }
            pc = peerConnection;
        }
        if (added != null) {
            // Called after mediaLock is released, so callback code that calls back into this
            // handle does not run under the lock.
            callbacks.onLocalStream(added);
        }
        return pc;
    }

    private void setMicrophone(boolean enabled) {
        List<AudioTrack> tracks;
        synchronized (mediaLock) {
            // The tracks are copied under the lock and switched outside it.
            tracks = localStream == null ? new ArrayList<AudioTrack>() : new ArrayList<>(localStream.audioTracks);
        }
        for (AudioTrack track : tracks) {
            track.setEnabled(enabled);
        }
    }

    private void applyPlayer() {
        AudioTrack track;
        synchronized (mediaLock) {
            track = remoteAudioTrack;
        }
        if (track != null) {
            track.setEnabled(playing && !muted);
        }
    }

    /** Called with mediaLock held. */
    private void setDataChannel(DataChannel channel) {
        dataChannel = channel;
        if (channel != null) {
            channel.registerObserver(new DataChannelObserver(channel));
        }
    }

    /** Called with mediaLock held. */
    private void sendData(String message) {
        // false marks a text message; the text is sent as UTF-8 bytes.
        dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8)), false));
    }

    private static JSONObject toJsep(SessionDescription sdp) {
        JSONObject jsep = new JSONObject();
        try {
            // canonicalForm gives "offer" or "answer".
            jsep.put("type", sdp.type.canonicalForm());
            jsep.put("sdp", sdp.description);
        } catch (JSONException e) {
            LogUtils.ELog(e);
        }
        return jsep;
    }

    /** Moves the payload types of the named audio codec to the front of the audio m-line. */
    private static String preferCodec(String sdp, String codec) {
        if (codec == null) {
            return sdp;
        }
        // Each line is written back with CRLF, so the result always ends with CRLF.
        String[] lines = sdp.split("\r\n");
        int mLine = -1;
        List<String> preferred = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            Matcher matcher = RTPMAP.matcher(lines[i]);
            // The m=audio test comes first, so the m-line is never taken as an rtpmap. mLine ends
            // at the last m=audio line, and rtpmap lines from every section are matched.
            if (lines[i].startsWith("m=audio ")) {
                mLine = i;
            } else if (matcher.matches() && matcher.group(2).equalsIgnoreCase(codec)) {
                preferred.add(matcher.group(1));
            }
        }
        // With no audio m-line, or no payload of that codec, the SDP is returned unchanged.
        if (mLine < 0 || preferred.isEmpty()) {
            return sdp;
        }
        String[] parts = lines[mLine].split(" ");
        // The first three fields are kept, e.g. "m=audio 9 UDP/TLS/RTP/SAVPF 111 103 0 8" with
        // codec PCMU and "a=rtpmap:0 PCMU/8000" becomes "m=audio 9 UDP/TLS/RTP/SAVPF 0 111 103 8".
        StringBuilder line = new StringBuilder(parts[0] + " " + parts[1] + " " + parts[2]);
        for (String payload : preferred) {
            line.append(' ').append(payload);
        }
        for (int i = 3; i < parts.length; i++) {
            // Skips payloads already placed at the front, so none appears twice.
            if (!preferred.contains(parts[i])) {
                line.append(' ').append(parts[i]);
            }
        }
        lines[mLine] = line.toString();
        StringBuilder result = new StringBuilder();
        for (String l : lines) {
            result.append(l).append("\r\n");
        }
        return result.toString();
    }

    /** Creates the local offer or answer, sets it, and hands it on (see createOffer). */
    private class LocalSdpObserver implements SdpObserver {
        private final PeerConnection pc;
        private final IPluginHandleWebRTCCallbacks webrtcCallbacks;
        private final JanusMediaConstraints media;
        private SessionDescription local;

        LocalSdpObserver(PeerConnection pc, IPluginHandleWebRTCCallbacks webrtcCallbacks, JanusMediaConstraints media) {
            this.pc = pc;
            this.webrtcCallbacks = webrtcCallbacks;
            this.media = media;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The SDP is reordered before setLocalDescription, so the description that is applied
            // and the one sent carry the same codec order.
            local = new SessionDescription(sdp.type, preferCodec(sdp.description, media.getAudioCodec()));
            if (!trickle) {
                // Stored before the local description is set, because ICE gathering starts from
                // that point and its completion must find the waiting callbacks.
                awaitingCandidates = webrtcCallbacks;
            }
            pc.setLocalDescription(this, local);
        }

        @Override
        public void onSetSuccess() {
            if (trickle) {
                // Without trickle, onIceGatheringChange hands on pc.getLocalDescription(), which
                // by then includes the gathered candidates.
                webrtcCallbacks.onSuccess(toJsep(local));
            }
        }

        @Override
        public void onCreateFailure(String error) {
            webrtcCallbacks.onCallbackError(error);
        }

        @Override
        public void onSetFailure(String error) {
            webrtcCallbacks.onCallbackError(error);
        }
    }

    /**
     * Does nothing on success; handleRemoteJsep overrides onSetSuccess to create the answer after
     * a remote offer.
     */
    private static class RemoteSdpObserver implements SdpObserver {
        private final IPluginHandleWebRTCCallbacks webrtcCallbacks;

        RemoteSdpObserver(IPluginHandleWebRTCCallbacks webrtcCallbacks) {
            this.webrtcCallbacks = webrtcCallbacks;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            webrtcCallbacks.onCallbackError(error);
        }

        @Override
        public void onSetFailure(String error) {
            webrtcCallbacks.onCallbackError(error);
        }
    }

    private class PeerConnectionObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            LogUtils.DLog(TAG, "handle " + id + " signaling " + newState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            LogUtils.DLog(TAG, "handle " + id + " ice " + newState);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            // Only the final COMPLETE state acts.
            if (newState != PeerConnection.IceGatheringState.COMPLETE) {
                return;
            }
            if (trickle) {
                // A null candidate tells the server that gathering has finished.
                server.trickle(id, null);
                return;
            }
            IPluginHandleWebRTCCallbacks waiting = awaitingCandidates;
            // Taken and cleared so that one offer or answer gets exactly one onSuccess.
            awaitingCandidates = null;
            PeerConnection pc;
            synchronized (mediaLock) {
                pc = peerConnection;
            }
            if (waiting != null && pc != null) {
                waiting.onSuccess(toJsep(pc.getLocalDescription()));
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Without trickle, candidates are not sent one by one; they travel inside the local
            // description.
            if (!trickle) {
                return;
            }
            try {
                JSONObject obj = new JSONObject();
                obj.put("candidate", candidate.sdp);
                obj.put("sdpMid", candidate.sdpMid);
                obj.put("sdpMLineIndex", candidate.sdpMLineIndex);
                server.trickle(id, obj);
            } catch (JSONException e) {
                LogUtils.ELog(e);
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            synchronized (mediaLock) {
                // Only the first audio track is controlled, and it is null when the stream has
                // none.
                remoteAudioTrack = stream.audioTracks.isEmpty() ? null : stream.audioTracks.getFirst();
            }
            applyPlayer();
            callbacks.onRemoteStream(stream);
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            synchronized (mediaLock) {
                // Keeps the channel that createOffer made; for an answer, adopts the channel
                // opened by the remote side.
                if (dataChannel == null) {
                    setDataChannel(channel);
                }
            }
        }
    }

    /** Sends what waited for the channel to open; incoming JSON goes to onData as a JSONObject. */
    private class DataChannelObserver implements DataChannel.Observer {
        private final DataChannel channel;

        DataChannelObserver(DataChannel channel) {
            this.channel = channel;
        }

        @Override
        public void onBufferedAmountChange(long previousAmount) {
        }

        @Override
        public void onStateChange() {
            // Every state other than OPEN is only logged.
            if (channel.state() != DataChannel.State.OPEN) {
                LogUtils.DLog(TAG, "handle " + id + " data channel " + channel.state());
                return;
            }
            synchronized (mediaLock) {
                // A channel replaced by hangUp or by another channel is ignored, so its queue is
                // not flushed.
                if (dataChannel != channel) {
                    return;
                }
                // Messages are sent in the order they were queued, before onDataOpen is called.
                for (String message : pendingData) {
                    sendData(message);
                }
                pendingData.clear();
            }
            callbacks.onDataOpen(channel.label());
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            // duplicate lets the bytes be read without moving the position of the library's
            // buffer.
            ByteBuffer data = buffer.data.duplicate();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);
            try {
                // Text that parses as a JSON object arrives as a JSONObject, and anything else as
                // a String: "{\"a\":1}" gives a JSONObject, while "hi" or "[1]" gives a String.
                callbacks.onData(new JSONObject(text));
            } catch (JSONException e) {
                callbacks.onData(text);
            }
        }
    }
}
