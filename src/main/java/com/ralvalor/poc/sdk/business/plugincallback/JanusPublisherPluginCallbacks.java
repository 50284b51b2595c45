/*
 * Runs the publisher side of a Janus POC room plugin handle. It builds plugin requests, either
 * through JanusApi or as inline JSON, sends them over the attached handle and turns the replies
 * into POCRoom status callbacks. The handle arrives in success() and is cleared in onDetached();
 * while it is null, the sending methods skip their sends. Server events reach onMessage: a
 * "joined" event stores the private id, starts publishing a local audio offer and attaches a
 * listener for each publisher already present. Floor-control (tbcp) requests and acks travel over
 * the data channel, and bWaitTakenTBCPResult marks a pending take request so the next JSON data
 * message counts as its result instead of being acked.
 */
package com.ralvalor.poc.sdk.business.plugincallback;

import android.support.annotation.Nullable;

import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.sdk.business.POCRoom;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.IJanusPluginCallbacks;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.IPluginHandleSendMessageCallbacks;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.IPluginHandleWebRTCCallbacks;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.JanusMediaConstraints;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.JanusPluginHandleWithWebrtc;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.JanusServer;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.JanusSupportedPluginPackages;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.PluginHandleSendMessageCallbacks;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.PluginHandleWebRTCCallbacks;
import com.ralvalor.poc.sdk.config.Constants;
import com.ralvalor.poc.sdk.config.JanusApi;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.VideoSink;

/**
 * Implements the plugin callback interface, so the Janus client reports attach, messages, data and
 * detach back to this object. It also exposes the commands the room issues on the publisher.
 */
public class JanusPublisherPluginCallbacks implements IJanusPluginCallbacks {
    private final String TAG = "JanusPublisher";
    /**
     * Only one listener is kept here. Each newRemoteFeed call replaces it, so mute, getMuteState,
     * leaveRoom and sendMsgToRoom act on the most recently attached remote feed only.
     */
    private JanusListenerAttachCallbacks listenerAttachCallbacks = null;
    /**
     * Set in success and cleared in onDetached; while it is null no request, offer or data-channel
     * message is sent.
     */
    private JanusPluginHandleWithWebrtc handle = null;
    /**
     * Filled from the "joined" event and passed to each listener created in newRemoteFeed; it is
     * null before that event.
     */
    private BigInteger privateId;
    private POCRoom pocRoom;
    private long roomId;
    private String userName;
    /**
     * True from takenTBCP until the next JSON data-channel message arrives; while it is true that
     * message is not acked. Only onData resets it.
     */
    boolean bWaitTakenTBCPResult = false;
    /**
     * Random 12-character id put into each tbcp request and release; onData clears it to "" when
     * the pending take result arrives.
     */
    String currTransaction;

    public JanusPublisherPluginCallbacks(long roomId, String userName,
                                         POCRoom pocRoom) {
        super();
        this.roomId = roomId;
        this.userName = userName;
        this.pocRoom = pocRoom;
    }

    /**
     * Sends a subscriber join built by JanusApi and reports ROOM_JOIN_SUCCESS or ROOM_JOIN_FAILED
     * for the given roomId, not the field.
     */
    public void subscriberJoin(final long roomId, BigInteger feedId,
                                String pin, BigInteger privateId, boolean closePc,
                                boolean audio, boolean video, boolean data, boolean offerAudio,
                                boolean offerVideo, boolean offerData) {
        if (this.handle != null) {
            final JSONObject jsonObject = JanusApi.subscriberJoin(roomId, feedId, pin, privateId, closePc,
                    audio, video, data, offerAudio, offerVideo, offerData);
            this.handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {

                    LogUtils.DLog("PocDebug","subscriberJoin 990 : " + obj);

                    // A reply carrying error_code counts as a plugin failure even though the
                    // transport delivered it. optString passes "" when there is no error text; a
                    // success passes the whole reply as a string.
                    if (obj.has("error_code")) {
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_JOIN_FAILED, obj.optString("error"));
                    } else {
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_JOIN_SUCCESS, obj.toString());
                    }
                }

                @Override
                public void onSuccesAsynchronous() {
                }

                @Override
                public JSONObject getMessage() {
                    return jsonObject;
                }

                @Override
                public void onCallbackError(String error) {
                    // Of the request methods here, only this one reports transport errors to the
                    // room; the others leave onCallbackError empty.
                    pocRoom.onRoomStatus(roomId, Constants.ROOM_JOIN_FAILED, error);
                }
            });
        }
    }

    /**
     * Same request pattern as subscriberJoin, with the STARTMEDIA statuses; transport errors are
     * dropped.
     */
    public void startMedia(final long roomId) {
        if (this.handle != null) {
            final JSONObject jsonObject = JanusApi.startMedia(roomId);
            this.handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {

                    LogUtils.DLog("PocDebug","startMedia 1016 : " + obj);

                    if (obj.has("error_code")) {
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_STARTMEDIA_FAILED, obj.optString("error"));
                    } else {
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_STARTMEDIA_SUCCESS, obj.toString());
                    }
                }

                @Override
                public void onSuccesAsynchronous() {
                }

                @Override
                public JSONObject getMessage() {
                    return jsonObject;
                }

                @Override
                public void onCallbackError(String error) {

                }
            });
        }
    }

    /**
     * Same pattern with the PAUSEMEDIA statuses; transport errors are dropped.
     */
    public void pauseMedia(final  long roomId) {
        if (this.handle != null) {
            final JSONObject jsonObject = JanusApi.pauseMedia(roomId);
            this.handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {

                    LogUtils.DLog("PocDebug","pauseMedia 1042 : " + obj);

                    if (obj.has("error_code")) {
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_PAUSEMEDIA_FAILED, obj.optString("error"));
                    } else {
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_PAUSEMEDIA_SUCCESS, obj.toString());
                    }
                }

                @Override
                public void onSuccesAsynchronous() {
                }

                @Override
                public JSONObject getMessage() {
                    return jsonObject;
                }

                @Override
                public void onCallbackError(String error) {

                }
            });
        }
    }

    /**
     * The request is built from feed and the media flags alone; roomId is used only to tag the
     * status report.
     */
    public void switchSubscriber(final long roomId, int feed, boolean audio, boolean video, boolean data) {
        if (this.handle != null) {
            final JSONObject jsonObject = JanusApi.switchSubscriber(feed, audio, video, data);
            this.handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {

                    LogUtils.DLog("PocDebug","switchSubscriber 1068 : " + obj);

                    if (obj.has("error_code")) {
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_SWITCH_SUBSCRIBER_FAILED, obj.optString("error"));
                    } else {
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_SWITCH_SUBSCRIBER_SUCCESS, obj.toString());
                    }
                }

                @Override
                public void onSuccesAsynchronous() {
                }

                @Override
                public JSONObject getMessage() {
                    return jsonObject;
                }

                @Override
                public void onCallbackError(String error) {

                }
            });
        }
    }


    /**
     * roomId is not part of the request; it only tags the ROOM_PUBLISH status reported from the
     * reply.
     */
    public void publish(final long roomId, boolean audio, boolean video, boolean data,
                        String audiocodec, String videocodec, int bitrate, boolean record,
                        String filename, String display) {
        if (this.handle != null) {
            final JSONObject jsonObject = JanusApi.publish(audio, video, data,
                    audiocodec, videocodec, bitrate, record, filename, display);
            this.handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {

                    LogUtils.DLog("PocDebug","publish 911 : " + obj);

                    if (obj.has("error_code")) {
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_PUBLISH_FAILED, obj.optString("error"));
                    } else {
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_PUBLISH_SUCCESS, obj.toString());
                    }
                }

                @Override
                public void onSuccesAsynchronous() {
                }

                @Override
                public JSONObject getMessage() {
                    return jsonObject;
                }

                @Override
                public void onCallbackError(String error) {

                }
            });
        }
    }

    /**
     * Sends an unpublish request and reports the reply; compare unPublishRoom, which sends the
     * same kind of request without reporting anything.
     */
    public void unpublish(final long roomID) {
        if (this.handle != null) {
            final JSONObject jsonObject = JanusApi.unpublish();
            this.handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {
                    LogUtils.DLog("PocDebug", "unpublish 937 : " + obj);

                    if (obj.has("error_code")) {
                        pocRoom.onRoomStatus(roomID, Constants.ROOM_UNPUBLISH_FAILED, obj.optString("error"));
                    } else {
                        pocRoom.onRoomStatus(roomID, Constants.ROOM_UNPUBLISH_SUCCESS, obj.toString());
                    }
                }

                @Override
                public void onSuccesAsynchronous() {
                }

                @Override
                public JSONObject getMessage() {
                    return jsonObject;
                }

                @Override
                public void onCallbackError(String error) {

                }
            });
        }
    }

    /**
     * Creates a local offer, then sends a "configure" request carrying that offer. Exceptions
     * while building the message and offer errors are swallowed, so a failure here leaves the
     * publisher silently unconfigured.
     */
    public void publishOwnFeed() {
        if (this.handle != null) {
            this.handle.createOffer(new IPluginHandleWebRTCCallbacks() {
                @Override
                public void onSuccess(JSONObject obj) {

                    try {

                        // The message has the shape {"message": {request: configure, audio: true,
                        // video: false, data: true}, "jsep": offer}.
                        JSONObject msg = new JSONObject();

                        JSONObject body = new JSONObject();
                        body.put("request", "configure");
                        body.put("audio", true);
                        body.put("video", false);
                        body.put("data", true);
                        msg.put("message", body);
                        msg.put("jsep", obj);
                        JanusPublisherPluginCallbacks.this.handle.sendMessage(new PluginHandleSendMessageCallbacks(msg));
                    } catch (Exception ex) {

                    }
                }

                @Override
                public JSONObject getJsep() {
                    return null;
                }

                @Override
                public JanusMediaConstraints getMedia() {
                    JanusMediaConstraints cons = new JanusMediaConstraints();
                    // The constraints send audio and receive nothing; video sending is not set
                    // here.
                    cons.setRecvAudio(false);
                    cons.setRecvVideo(false);
                    cons.setSendAudio(true);
                    return cons;
                }

                @Override
                public Boolean getTrickle() {
                    return true;
                }

                @Override
                public VideoSink getRemoteSink() {
                    return null;
                }

                @Override
                public void onCallbackError(String error) {

                }
            });

        }
    }

    /**
     * The join reply is not inspected here; onMessage handles the "joined" event, which then
     * triggers publishOwnFeed.
     */
    public void registerUsername(long roomId, @Nullable Integer userId, String userName, String pin, String token) {
        if (handle != null) {
            JSONObject join = JanusApi.join(roomId, userId, userName, pin, token);
            this.handle.sendMessage(new PluginHandleSendMessageCallbacks(join));
        }
    }

    /**
     * Builds a listener for the feed id, using the current privateId and no display name, and asks
     * the room to attach it. The previous listener reference is overwritten.
     */
    public void newRemoteFeed(final BigInteger id) {
        listenerAttachCallbacks = new JanusListenerAttachCallbacks(roomId, privateId, id /*user id*/,
                null /*display name*/, pocRoom, false);
        this.pocRoom.attach(listenerAttachCallbacks);
    }

    /**
     * The handle is stored before attachSuccess, so commands issued from within that callback
     * already find it.
     */
    @Override
    public void success(JanusPluginHandleWithWebrtc handle) {
        this.handle = handle;
        this.pocRoom.attachSuccess();
    }

    public void hangup() {
        if (handle != null) {
            handle.hangUp();
        }
    }

    /**
     * The order is: the listener leaves, then an unpublish request, then a "leave" request, then
     * hangUp. The sends use generic callbacks, so hangUp runs without waiting for their replies.
     */
    public void leaveRoom() {
        if (listenerAttachCallbacks != null) {
            listenerAttachCallbacks.leaveRoom();
        }

        unPublishRoom();

        if (this.handle != null) {
            JSONObject obj = new JSONObject();
            JSONObject msg = new JSONObject();

            try {
                obj.put("request", "leave");
                msg.put("message", obj);
            } catch (Exception ex) {
                LogUtils.DLog(TAG, ex.getMessage());
            }
            this.handle.sendMessage(new PluginHandleSendMessageCallbacks(msg));
            this.handle.hangUp();
        }
    }


    /**
     * Forwards to the current listener; with no listener the call does nothing.
     */
    public void mute(boolean enabled) {
        if (listenerAttachCallbacks != null) {
            listenerAttachCallbacks.mute(enabled);
        }
    }

    /**
     * Returns true when no listener exists yet.
     */
    public boolean getMuteState() {
        if (listenerAttachCallbacks != null) {
            return listenerAttachCallbacks.getMuteState();
        }
        return true;
    }

    @Override
    public void onLocalStream(MediaStream stream) {

    }

    @Override
    public void onRemoteStream(MediaStream stream) {

    }

    @Override
    public void onDataOpen(Object data) {

    }

    /**
     * Only JSONObject payloads are handled; anything else returns at once. The content is never
     * read. With no take pending, every JSON message is acked. With one pending, the message is
     * taken as the result: the flag drops and the transaction clears, with no ack. Example: after
     * takenTBCP, the next JSON message gets no ack, and the one after it is acked.
     */
    @Override
    public void onData(Object data) {
        boolean ret = true;

        if (data instanceof JSONObject) {
            ret = false;
        }

        if (ret)
            return;

        if (!bWaitTakenTBCPResult) {
            this.ack(data);
        }

        LogUtils.DLog(TAG, "onData JanusPublisherPluginCallbacks  bWaitTakenTBCPResult: " + bWaitTakenTBCPResult);
        if (bWaitTakenTBCPResult) {
            bWaitTakenTBCPResult = false;
            currTransaction = "";
        }
    }

    /**
     * Sends {"request":"tbcp","type":"ack","room":roomId} with no transaction; the data argument
     * is not used and JSON errors are swallowed.
     */
    private void ack(Object data) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("request", "tbcp");
            obj.put("type", "ack");
            obj.put("room", roomId);
            if (handle != null) {
                this.handle.sendMsgOverDataChannel(obj.toString());
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Dispatches on the "videoroom" field. Any JSON or number-parsing exception is caught and
     * ignored, so a missing field silently stops handling at that point.
     */
    @Override
    public void onMessage(JSONObject msg, JSONObject jsepLocal) {
        try {
            String event = msg.getString("videoroom");
            if (event.equals("joined")) {
                // Prefers private_id and falls back to id; the string is parsed as a BigInteger,
                // so "12345" becomes 12345.
                if (msg.has("private_id")) {
                    privateId = new BigInteger(msg.getString("private_id"));
                } else {
                    privateId = new BigInteger(msg.getString("id"));
                }

                // The local offer starts before listeners are attached for the existing
                // publishers.
                publishOwnFeed();
                if (msg.has("publishers")) {
                    JSONArray pubs = msg.getJSONArray("publishers");

                    // Each existing publisher is attached, but the field keeps only the last one;
                    // with two publishers both get attached and the field refers to the second.
                    for (int i = 0; i < pubs.length(); i++) {
                        JSONObject pub = pubs.getJSONObject(i);
                        BigInteger tehId = new BigInteger(pub.getString("id"));

                        newRemoteFeed(tehId);
                    }
                }
            } else if (event.equals("destroyed")) {
                // Reports the destroyed room first, then detaches the handle.
                this.pocRoom.onRoomStatus(roomId, Constants.ROOM_STATUS_DESTORYED, event);
                handle.detach();
            } else if (event.equals("event")) {
                // In "event" messages, publishers are attached only while no listener exists.
                // After that, each publisher that has a display name only produces
                // ROOM_OTHER_USER_INCOMING with that name.
                if (msg.has("publishers")) {
                    JSONArray pubs = msg.getJSONArray("publishers");

                    for (int i = 0; i < pubs.length(); i++) {
                        JSONObject pub = pubs.getJSONObject(i);

                        if (listenerAttachCallbacks == null) {
                            newRemoteFeed(new BigInteger(pub.getString("id")));
                        } else {
                            if (pub.has("display")) {
                                String user = pub.getString("display");
                                this.pocRoom.onRoomStatus(roomId, Constants.ROOM_OTHER_USER_INCOMING, user);
                            }
                        }
                    }
                } else if (msg.has("leaving")) {
                    // The leaving value is compared with userName, so this user's own leave is not
                    // reported as another user leaving.
                    String leaving_user = msg.getString("leaving");
                    if (leaving_user != null && !leaving_user.equals(userName)) {
                        this.pocRoom.onRoomStatus(roomId, Constants.ROOM_OTHER_USER_LEFT, msg.getString("leaving"));
                    }


                } else if (msg.has("unpublished")) {
                    // An unpublished value equal to userName means this publisher left, so the
                    // handle detaches and ROOM_LEAVE_SUCCESS is reported. Any other value is
                    // reported as another user leaving.
                    String user = msg.getString("unpublished");
                    if (user != null && user.equals(userName)) {
                        //publisher leave
                        handle.detach();
                        this.pocRoom.onRoomStatus(roomId, Constants.ROOM_LEAVE_SUCCESS, user);
                    } else {
                        this.pocRoom.onRoomStatus(roomId, Constants.ROOM_OTHER_USER_LEFT, user);
                    }
                } else if (msg.has("error_code")) {
                    // 426 is the only error code handled. It clears both the joined and joining
                    // flags before reporting ROOM_STATUS_JOIN_FAILED_FOR_NO_ROOM; other codes are
                    // ignored.
                    int error_code = msg.getInt("error_code");
                    if (error_code == 426) { //room doesn't exsit
                        String error = msg.getString("error");
                        pocRoom.setJoined(false);
                        pocRoom.setJoining(false);
                        this.pocRoom.onRoomStatus(roomId, Constants.ROOM_STATUS_JOIN_FAILED_FOR_NO_ROOM, error);
                    }
                }
                // Only "event" messages forward their jsep, which is handed to the handle as the
                // remote description.
                if (jsepLocal != null) {
                    handle.handleRemoteJsep(new PluginHandleWebRTCCallbacks(null, jsepLocal, false));
                }
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onCleanup() {

    }

    /**
     * Clearing the handle turns later commands into no-ops until success supplies a new one.
     */
    @Override
    public void onDetached() {
        this.handle = null;
    }

    /**
     * Tells the client which plugin to attach this callback object to.
     */
    @Override
    public JanusSupportedPluginPackages getPlugin() {
        return JanusSupportedPluginPackages.JANUS_POC_ROOM;
    }

    @Override
    public void onCallbackError(String error) {

    }

    /**
     * The wait flag is set before sending, so even with no handle the next JSON data message is
     * consumed without an ack. The request carries a fresh 12-character transaction.
     */
    public void takenTBCP() {

        LogUtils.DLog(TAG, "takenTBCP JanusPublisherPluginCallbacks  bWaitTakenTBCPResult: " + bWaitTakenTBCPResult);


        bWaitTakenTBCPResult = true;

        JanusServer.RandomString stringGenerator = new JanusServer.RandomString();
        currTransaction = stringGenerator.randomString(12);

        JSONObject obj = new JSONObject();

        try {
            obj.put("request", "tbcp");
            obj.put("type", "requst");
            obj.put("room", roomId);
            obj.put("transaction", currTransaction);
            if (handle != null) {
                this.handle.sendMsgOverDataChannel(obj.toString());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Leaves the wait flag untouched. It regenerates currTransaction, sends a tbcp release over
     * the data channel, then calls releaseTBCP on the handle; both calls are skipped while the
     * handle is null.
     */
    public void releaseTBCP() {
        LogUtils.DLog(TAG, "JanusPublisherPluginCallbacks releaseTBCP return ....");

        JanusServer.RandomString stringGenerator = new JanusServer.RandomString();
        currTransaction = stringGenerator.randomString(12);

        JSONObject obj = new JSONObject();
        try {
            obj.put("request", "tbcp");
            obj.put("type", "release");
            obj.put("room", roomId);
            obj.put("transaction", currTransaction);
            if (handle != null) {
                this.handle.sendMsgOverDataChannel(obj.toString());
            }
        } catch (Exception ex) {

        }

        if (handle != null) {
            this.handle.releaseTBCP();
        }
    }

    /**
     * The same raw string goes out on this handle's data channel and is also forwarded to the
     * current listener, so it may be sent twice, once on each path.
     */
    public void sendMsgToRoom(String jsonMsg) {
        if (this.handle != null) {
            handle.sendMsgOverDataChannel(jsonMsg);
        }

        if (listenerAttachCallbacks != null) {
            listenerAttachCallbacks.sendMsgToRoom(jsonMsg);
        }
    }

    /**
     * Fire-and-forget unpublish used by leaveRoom; unlike unpublish(roomID), it reports no status.
     */
    private void unPublishRoom() {
        if (this.handle != null) {
            JSONObject obj = new JSONObject();
            JSONObject msg = new JSONObject();
            try {
                obj.put("request", "unpublish");
                msg.put("message", obj);
            } catch (Exception ex) {

            }

            this.handle.sendMessage(new PluginHandleSendMessageCallbacks(msg));
        }
    }
}
