/*
 * Drives one subscription to a remote feed in a talk room through a gateway plugin handle. Once
 * attached, success applies the stored mute and player state and sends the subscriber join. The
 * feed's offer then arrives in onMessage; answer replies with a receive-only audio answer inside a
 * startMedia request. Failures, and the "started" event, are reported to the POCRoom by room id.
 * The handle is null before success and after onDetached, and the public methods quietly do
 * nothing while it is null.
 */
package com.ralvalor.poc.sdk.business.plugincallback;

import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.sdk.business.POCRoom;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.IJanusPluginCallbacks;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.IPluginHandleWebRTCCallbacks;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.JanusMediaConstraints;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.JanusPluginHandleWithWebrtc;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.JanusSupportedPluginPackages;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.PluginHandleSendMessageCallbacks;
import com.ralvalor.poc.sdk.config.Constants;
import com.ralvalor.poc.sdk.config.JanusApi;

import java.math.BigInteger;

import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.VideoSink;

/**
 * The subscriber handle for one remote feed: joins the room as its subscriber once attached,
 * answers the feed's offer and starts it, then plays its audio when needPlayer says so. Mute,
 * leave and messages over its data channel are asked for by the plugin callbacks that made it.
 */
public class JanusListenerAttachCallbacks implements IJanusPluginCallbacks {
    private static final String TAG = "JanusListener";
    /**
     * Set by success and cleared by onDetached; every use checks it for null first.
     */
    private JanusPluginHandleWithWebrtc handle = null;
    private final long roomId;
    private final BigInteger privateId;
    private final BigInteger feedId;
    private final String display;
    private final POCRoom pocRoom;
    private final boolean needPlayer;
    /**
     * Codec moved to the front of the answer's audio line; setAudioCode ignores null, so this is
     * never null.
     */
    private String audioCode = "opus";
    /**
     * Remembered so that a mute asked for before the handle exists can be applied in success.
     */
    private volatile boolean muteState = false;

    public JanusListenerAttachCallbacks(long roomId, BigInteger privateId, BigInteger feedId, String display,
                                        POCRoom pocRoom, boolean needPlayer) {
        this.roomId = roomId;
        this.privateId = privateId;
        this.feedId = feedId;
        this.display = display;
        this.pocRoom = pocRoom;
        this.needPlayer = needPlayer;
    }

    public void setAudioCode(String audioCode) {
        if (audioCode != null) {
            this.audioCode = audioCode;
        }
    }

    public JanusPluginHandleWithWebrtc getHandler() {
        return handle;
    }

    /**
     * true mutes the feed's audio. Kept until the handle and its stream exist.
     */
    public void mute(boolean mute) {
        // Stored first so the value survives a later attach even when there is no handle yet.
        muteState = mute;
        if (handle != null) {
            handle.mute(mute);
        }
    }

    public boolean getMuteState() {
        return muteState;
    }

    public void sendMsgToRoom(String msg) {
        if (handle != null) {
            handle.sendMsgOverDataChannel(msg);
        }
    }

    /**
     * Leaves the subscription and closes its media.
     */
    public void leaveRoom() {
        if (handle != null) {
            // The leave request goes out before the media closes; hangUp also tells the gateway to
            // hang up unless the handle is already detached.
            handle.sendMessage(new PluginHandleSendMessageCallbacks(JanusApi.leaveRoom()));
            handle.hangUp();
        }
    }

    @Override
    public void success(JanusPluginHandleWithWebrtc newHandle) {
        handle = newHandle;
        // Mute and player flags are set before the join so that, when the remote stream arrives,
        // the handle enables or disables its audio track with them straight away.
        handle.mute(muteState);
        handle.startPlayer(needPlayer);
        LogUtils.DLog(TAG, "subscribing to feed " + feedId + " (" + display + ")");
        // The gateway answers the join with an event that carries the feed's offer, which
        // onMessage passes to answer.
        handle.sendMessage(new PluginHandleSendMessageCallbacks(JanusApi.subscriberJoin(roomId, feedId, null, privateId,
                false, true, false, true, true, false, true)));
    }

    @Override
    public void onMessage(JSONObject msg, JSONObject jsep) {
        LogUtils.DLog(TAG, "onMessage: " + msg);
        // Returns before the jsep check, so an error event that carries an offer is never
        // answered.
        if (msg.has("error_code")) {
            pocRoom.onRoomStatus(roomId, Constants.ROOM_JOIN_FAILED, msg.optString("error"));
            return;
        }
        if (msg.has("started")) {
            // The feed flows: reported as startMedia's success.
            pocRoom.onRoomStatus(roomId, Constants.ROOM_STARTMEDIA_SUCCESS, msg.toString());
        }
        // After onDetached the handle is null and any offer is ignored.
        if (jsep != null && handle != null) {
            answer(jsep);
        }
    }

    /**
     * Answers the feed's offer (receiving audio only) and starts the feed with the answer.
     */
    private void answer(final JSONObject jsep) {
        handle.handleRemoteJsep(new IPluginHandleWebRTCCallbacks() {
            @Override
            public void onSuccess(JSONObject answer) {
                try {
                    // The answer travels as the jsep of the startMedia request; the "started"
                    // event later reaches onMessage.
                    JSONObject start = JanusApi.startMedia(roomId);
                    start.put("jsep", answer);
                    handle.sendMessage(new PluginHandleSendMessageCallbacks(start));
                } catch (Exception e) {
                    // A failure here is only logged; the room receives no status for it.
                    LogUtils.ELog(e);
                }
            }

            @Override
            public JSONObject getJsep() {
                return jsep;
            }

            @Override
            public JanusMediaConstraints getMedia() {
                JanusMediaConstraints cons = new JanusMediaConstraints();
                // With sendAudio false the handle creates no microphone stream. Because this is an
                // answer, no local data channel is made either; the channel comes from the remote
                // offer.
                cons.setSendAudio(false);
                cons.setRecvAudio(true);
                cons.setRecvVideo(false);
                cons.setAudioCodec(audioCode);
                return cons;
            }

            @Override
            public Boolean getTrickle() {
                // Trickling hands the answer to onSuccess as soon as it is set locally, and
                // candidates follow separately.
                return true;
            }

            @Override
            public VideoSink getRemoteSink() {
                // Audio only, so no video sink.
                return null;
            }

            @Override
            public void onCallbackError(String error) {
                pocRoom.onRoomStatus(roomId, Constants.ROOM_JOIN_FAILED, error);
            }
        });
    }

    @Override
    public void onLocalStream(MediaStream stream) {
    }

    @Override
    public void onRemoteStream(MediaStream stream) {
        LogUtils.DLog(TAG, "remote stream of feed " + feedId + ": " + stream);
    }

    @Override
    public void onDataOpen(Object data) {
        LogUtils.DLog(TAG, "data channel open for feed " + feedId);
    }

    @Override
    public void onData(Object data) {
        LogUtils.DLog(TAG, "onData " + data);
    }

    @Override
    public void onCleanup() {
        // Reached when the gateway closes the media; hangUp nulls the peer connection, so a
        // repeated call returns at once.
        if (handle != null) {
            handle.hangUp();
        }
    }

    @Override
    public void onDetached() {
        // Makes mute, sendMsgToRoom and leaveRoom no-ops from now on.
        handle = null;
    }

    @Override
    public JanusSupportedPluginPackages getPlugin() {
        return JanusSupportedPluginPackages.JANUS_POC_ROOM;
    }

    @Override
    public void onCallbackError(String error) {
        LogUtils.ELog(TAG, "error: " + error);
        // Any handle-level error is reported to the room as a join failure.
        pocRoom.onRoomStatus(roomId, Constants.ROOM_JOIN_FAILED, error);
    }
}
