/*
 * Runs one client's session in a Janus POC room plugin. Once success() hands over the plugin
 * handle, the public methods build requests with JanusApi and send them through that handle.
 * Replies and server events flow back to the POCRoom as onRoomStatus or onTBCP codes. Every
 * request method does nothing while the handle is null, so calls made before attachment or after
 * onDetached are dropped. onMessage reacts to the joined event by publishing the local audio feed
 * and seeding the online member list, which later join and leave events keep current. Floor
 * control (TBCP) requests go over the data channel, and onData matches each result to the pending
 * take or release using transaction and wait-flag fields it shares with takenTBCP and releaseTBCP
 * under the object's lock.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.VideoSink;

public class JanusCreateRoomPluginCallbacks implements IJanusPluginCallbacks {
    private static final String TAG = "JanusCreateRoom";
    /**
     * Plugin handle set by success() and cleared by onDetached(). Every outgoing request and
     * data-channel message depends on it being non-null.
     */
    private JanusPluginHandleWithWebrtc handle = null;
    private POCRoom pocRoom;

    /**
     * Taken from the joined event: private_id when present, otherwise id. It is handed to each
     * listener that newRemoteFeed creates.
     */
    private BigInteger privateId;
    /**
     * Fixed by the constructor. Several methods take a roomId or roomID parameter that shadows
     * this field inside those methods, so their argument only affects that call.
     */
    private long roomId = -1;
    /**
     * Own display name. Leaving and unpublished events are compared against it to tell this user's
     * events from other members'.
     */
    private String userName;
    /**
     * Filled from the joined event's subscribeIdList and from later publisher events. A contains
     * check keeps each name once. It is cleared on leave, on plugin error and on detach.
     */
    private ArrayList<String> memberList = new ArrayList<>();   //在线列表 去重
    /**
     * Null until newRemoteFeed runs, and replaced each time it runs.
     */
    private JanusListenerAttachCallbacks listenerAttachCallbacks;
    /**
     * Set to true when the joined event names a current publisher, and never reset in this class.
     * newRemoteFeed passes its value to each listener it creates.
     */
    private boolean needPlayer = false;  //是否需要播放远端流 为了适配TBCP回调随joined回调同时到来
    /**
     * Holds the last value given to mute(). It is applied to each new listener, so a mute set
     * before the listener exists is not lost.
     */
    private boolean muteState = false;//默认非禁言状态

    /**
     * Both wait flags are set by takenTBCP or releaseTBCP and cleared in onData only by a matching
     * result. They are volatile because onData reads them before entering the lock.
     */
    private volatile boolean bWaitTakenTBCPResult = false;//标识是否等待抢话结果
    private volatile boolean bWaitRealeaseTBCPResult = false;//标识是否等待放话结果
    /**
     * Transaction of the pending take, nulled once its result has been handled in onData. The
     * release counterpart below works the same way.
     */
    private volatile String takeTbcpcurrTransaction = null;
    private volatile String releaseTbcpcurrTransaction = null;
    /**
     * Copies keep the last transaction issued. onData restores a nulled current transaction from
     * them, so a result arriving after the clear is still passed on with an id.
     */
    private volatile String copyTakenTransaction = null;
    private volatile String copyReleaseTransaction = null;

    public JanusCreateRoomPluginCallbacks(long roomId, String userName, POCRoom pocRoom) {
        this.roomId = roomId;
        this.userName = userName;
        this.pocRoom = pocRoom;
    }

    /**
     * 编辑服务器房间
     * @param roomId
     * @param secret
     * @param newDescription
     * @param newSecret
     * @param newPin
     * @param newIsPrivated
     * @param newRequirePrivated
     * @param newBitrate
     * @param newFirFreq
     * @param newPublishers
     * @param permanent
     */
    public void editroom(long roomId, String secret, String newDescription, String newSecret, String newPin,
                         @Nullable Boolean newIsPrivated, @Nullable Boolean newRequirePrivated,
                         @Nullable Integer newBitrate, @Nullable Integer newFirFreq, @Nullable Integer newPublishers,
                         @Nullable Boolean permanent) {
        // Unlike kickPerson and the other requests below, no callback here maps the reply to a
        // room status.
        if (null != handle) {
            final JSONObject jsonObject = JanusApi.editRoom(roomId, secret, newDescription, newSecret, newPin, newIsPrivated,
                    newRequirePrivated, newBitrate, newFirFreq, newPublishers, permanent);
            handle.sendMessage(new PluginHandleSendMessageCallbacks(jsonObject));
        }
    }

    /**
     * 踢出房间指定成员
     * @param roomID
     * @param personId
     * @param secret
     */
    public void kickPerson(final long roomID, int personId, String secret) {
        // Reply rule used by most requests in this class. A reply containing error_code reports
        // the FAILED code with its error text (empty if absent, via optString). Any other reply
        // reports the SUCCESS code with the whole reply as JSON text.
        if (null != handle) {
            final JSONObject jsonObject = JanusApi.kickPerson(roomID, personId, secret);
            handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {
                    LogUtils.DLog("Zhangs", "kickPerson 837 : " + obj.toString());
                    if (obj.has("error_code")) {
                        pocRoom.onRoomStatus(roomID, Constants.ROOM_KICK_PERSON_FAILED, obj.optString("error"));
                    } else {
                        pocRoom.onRoomStatus(roomID, Constants.ROOM_KICK_PERSON_SUCCESS, obj.toString());
                    }
                }

                // Only the synchronous reply is acted on. An asynchronous acknowledgement and
                // transport errors are ignored for a kick.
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
     * 配置并发布音视频
     * @param roomID
     * @param audio
     * @param video
     * @param data
     * @param audioCode
     * @param videoCode
     * @param bitrate
     * @param record
     * @param fileName
     * @param display
     */
    public void publish(final long roomID, boolean audio, boolean video, boolean data, String audioCode,
                        String videoCode, int bitrate, boolean record, String fileName, String display) {
        // The publish request is built without roomID; the argument only labels the status
        // callbacks.
        if (null != handle) {
            final JSONObject jsonObject = JanusApi.publish(audio, video, data, audioCode, videoCode, bitrate, record, fileName, display);
            handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {
                    LogUtils.DLog("Zhangs", "publish 911 : " + obj);
                    if (obj.has("error_code")) {
                        pocRoom.onRoomStatus(roomID, Constants.ROOM_PUBLISH_FAILED, obj.optString("error"));
                    } else {
                        pocRoom.onRoomStatus(roomID, Constants.ROOM_PUBLISH_SUCCESS, obj.toString());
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
     * 获取listener对象
     * @return
     */
    public JanusListenerAttachCallbacks getHandler() {
        return listenerAttachCallbacks;
    }

    /**
     * 是否开始监听对应feed id的音频
     * @param value
     */
    public void startPlayer(boolean value) {
        // Passed straight to the handle; nothing happens before attachment.
        if (null != handle) {
            handle.startPlayer(value);
        }
    }

    /**
     * 取消发布音视频
     * @param roomID
     */
    public void unpublish(final long roomID) {
        // The unpublish request takes no room argument; roomID only labels the callbacks, and
        // transport errors are ignored.
        if (null != handle) {
            final JSONObject jsonObject = JanusApi.unpublish();
            handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {
                    LogUtils.DLog("Zhangs", "unpublish 937 : " + obj);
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
     * 配置音视频
     * @param roomId
     * @param audio
     * @param video
     * @param data
     * @param bitrate
     * @param record
     * @param fileName
     * @param display
     */
    public void configure(final long roomId, boolean audio, boolean video, boolean data, int bitrate, boolean record, String fileName, String display) {
        // The same reply rule as kickPerson applies; roomId only labels the callbacks.
        if (null != handle) {
            final JSONObject jsonObject = JanusApi.configure(audio, video, data, bitrate, record, fileName, display);
            handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {
                    LogUtils.DLog("Zhangs", "configure 963 : " + obj);
                    if (obj.has("error_code")) {
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_CONFIGURE_FAILED, obj.optString("error"));
                    } else {
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_CONFIGURE_SUCCESS, obj.toString());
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
     * 加入订阅
     * @param roomId
     * @param feedId
     * @param pin
     * @param privateId
     * @param closePc
     * @param audio
     * @param video
     * @param data
     * @param offerAudio
     * @param offerVideo
     * @param offerData
     */
    public void subscriberJoin(final long roomId, BigInteger feedId, String pin, BigInteger privateId, boolean closePc,
                               boolean audio, boolean video, boolean data, boolean offerAudio, boolean offerVideo, boolean offerData) {
        // Unlike most requests here, a transport error is not ignored. It is reported as
        // ROOM_JOIN_FAILED.
        if (null != handle) {
            final JSONObject jsonObject = JanusApi.subscriberJoin(roomId, feedId, pin, privateId, closePc, audio, video, data,
                    offerAudio, offerVideo, offerData);
            handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {
                    LogUtils.DLog("Zhangs", "subscriberJoin 990 : " + obj);
                    if (obj.has("error_code")) {
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_SUBSCRIBERJOIN_FAILED, obj.optString("error"));
                    } else {
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_SUBSCRIBERJOIN_SUCCESS, obj.toString());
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
                    pocRoom.onRoomStatus(roomId, Constants.ROOM_JOIN_FAILED, error);
                }
            });
        }
    }


    /**
     * true为禁言，false为非禁言
     *
     * @param mute
     */
    public void mute(boolean mute) {
        // The state is recorded even without a handle, so newRemoteFeed can apply it to a listener
        // created later.
        this.muteState = mute;
        if (null != handle) {
            handle.mute(mute);
        }
    }

    /**
     * 查询禁言状态
     *
     * @return true：禁言状态;false:非禁言状态
     */
    public boolean getMuteState() {
        // Reads the listener's state, not muteState. Before any remote-feed listener exists it
        // reports muted (true).
        return listenerAttachCallbacks == null ? true : listenerAttachCallbacks.getMuteState();
    }


    /**
     * 开始媒体流
     * @param roomId
     */
    public void startMedia(final long roomId) {
        if (null != handle) {
            // The room id goes into the request here, and the same reply rule as kickPerson
            // applies.
            final JSONObject jsonObject = JanusApi.startMedia(roomId);
            handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {
                    LogUtils.DLog("Zhangs", "startMedia 244 : " + obj);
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
     * 暂停媒体流
     * @param roomId
     */
    public void pauseMedia(final long roomId) {
        // The reply is handled like startMedia, with the PAUSEMEDIA codes; transport errors are
        // ignored.
        if (null != handle) {
            final JSONObject jsonObject = JanusApi.pauseMedia(roomId);
            handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {
                    LogUtils.DLog("Zhangs", "pauseMedia 1042 : " + obj);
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
     * 开始监听对应feed id的音视频数据
     * @param roomId
     * @param feed
     * @param audio
     * @param video
     * @param data
     */
    public void switchSubscriber(final long roomId, int feed, boolean audio, boolean video, boolean data) {
        if (null != handle) {
            // The feed id goes into the request while roomId only labels the callbacks. A
            // transport error is reported as ROOM_CREATE_FAILED.
            final JSONObject jsonObject = JanusApi.switchSubscriber(feed, audio, video, data);
            handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {
                    LogUtils.DLog("Zhangs", "switchSubscriber 1068 : " + obj);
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
                    pocRoom.onRoomStatus(roomId, Constants.ROOM_CREATE_FAILED, error);

                }
            });
        }
    }

    /**
     * 加入对应的房间
     */
    public void joinRoom(long roomId, @Nullable Integer userId, String userName, String pin, String token) {
        if (null != handle) {
            // The reply is not inspected here. The join outcome is reported from onMessage when
            // the joined event arrives.
            JSONObject join = JanusApi.join(roomId, userId, userName, pin, token);//发送joinRoom消息
            handle.sendMessage(new PluginHandleSendMessageCallbacks(join));
        } else {
            LogUtils.DLog("zlq", "joinRoom handle is null");
        }
    }

    /**
     * 自动发送publish消息
     *
     * @param audioCodec
     */
    public void publishOwnFeed(final String audioCodec) {
        // Works in two steps. createOffer builds a local offer with the constraints below, and
        // only when that succeeds is a configure request sent carrying the offer.
        if (null != handle) {
            handle.createOffer(new IPluginHandleWebRTCCallbacks() {
                @Override
                public JSONObject getJsep() {
                    return null;
                }

                @Override
                public JanusMediaConstraints getMedia() {
                    // Audio only: the offer receives and sends audio, does not receive video, and
                    // uses the codec chosen in onMessage.
                    JanusMediaConstraints cons = new JanusMediaConstraints();
                    cons.setRecvAudio(true);
                    cons.setRecvVideo(false);
                    cons.setSendAudio(true);
                    cons.setAudioCodec(audioCodec);
                    return cons;
                }

                @Override
                public void onSuccess(final JSONObject obj) {
                    try {
                        // Configure publishes audio with the same codec, no video, and data set to
                        // true. Any exception while building or sending it is swallowed without a
                        // status.
                        final JSONObject msg = new JSONObject();
                        JSONObject body = new JSONObject();
                        body.put("request", "configure");
                        body.put("audio", true);
                        body.put("audiocodec", audioCodec);
                        body.put("video", false);
                        body.put("data", true);
                        msg.put("message", body);
                        // The offer produced by createOffer travels as jsep next to the configure
                        // body.
                        msg.put("jsep", obj);
                        handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                            @Override
                            public void onSuccessSynchronous(JSONObject obj) {

                            }

                            @Override
                            public void onSuccesAsynchronous() {

                            }

                            @Override
                            public JSONObject getMessage() {
                                return msg;
                            }

                            @Override
                            public void onCallbackError(String error) {
                                // A failed configure send is reported as a room creation failure.
                                pocRoom.onRoomStatus(roomId, Constants.ROOM_CREATE_FAILED, error);
                            }
                        });
                    } catch (Exception e) {
                    }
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
                    // If the offer cannot be made, the connection is hung up and no room status is
                    // reported.
                    LogUtils.ELog(TAG, "error: " + error);
                    if (handle != null) {
                        handle.hangUp();
                    }
                }
            });
        }
    }

    public List<String> getMemberList() {
        if (memberList!=null) {
            // Returns the live list itself. The CopyOnWriteArrayList snapshot exists only for the
            // log line, so callers see later additions and removals made by onMessage and the
            // cleanup paths.
            CopyOnWriteArrayList<String> mMemberList = new CopyOnWriteArrayList<>(memberList);
            LogUtils.ILog(TAG, "onLineMemberList size: " + mMemberList.size()  + "  onLineMemberList: " + mMemberList.toString());
        }
        return memberList;
    }

    /**
     * Requests the floor only while the room is joined or created. The wait flag and transaction
     * are set before the message is sent, so a result that arrives right after sending finds them
     * in place.
     */
    public synchronized void takenTBCP(int isForce) {
        if (pocRoom.isJoined() || pocRoom.isCreated()) {
            LogUtils.DLog(TAG, "takenTBCP bWaitTakenTBCPResult: " + bWaitTakenTBCPResult);
            bWaitTakenTBCPResult = true;
            //生成transaction，标识此次请求
            JanusServer.RandomString stringGenerator = new JanusServer.RandomString();
            // Each request gets a fresh 12-character transaction. It goes into the takenTBCP
            // message together with isForce, unchanged.
            takeTbcpcurrTransaction = stringGenerator.randomString(12);
            copyTakenTransaction = takeTbcpcurrTransaction;
            JSONObject jsonObject = JanusApi.takenTBCP(roomId, takeTbcpcurrTransaction, isForce);
            if (null != handle) {
                assert jsonObject != null;
                //通过data_channel发送takeTbcp
                handle.sendMsgOverDataChannel(jsonObject.toString());
            }
        } else {
            // Not in a room: instead of sending, the caller is told ROOM_LEAVE_SUCCESS with an
            // empty text.
            pocRoom.onRoomStatus(roomId, Constants.ROOM_LEAVE_SUCCESS, "");
        }
    }

    /**
     * Mirrors takenTBCP for giving up the floor, using the release flag and the release
     * transaction fields.
     */
    public synchronized void releaseTBCP() {
        LogUtils.DLog(TAG, "JanusCreateRoomPluginCallbacks releaseTBCP ....");
        if (pocRoom.isJoined() || pocRoom.isCreated()) {
            LogUtils.DLog(TAG, "releaseTBCP bWaitRealeaseTBCPResult: " + bWaitRealeaseTBCPResult);
            bWaitRealeaseTBCPResult = true;
            //生成transaction，标识此次请求
            JanusServer.RandomString stringGenerator = new JanusServer.RandomString();
            releaseTbcpcurrTransaction = stringGenerator.randomString(12);
            copyReleaseTransaction = releaseTbcpcurrTransaction;
            JSONObject jsonObject = JanusApi.releaseTBCP(roomId, releaseTbcpcurrTransaction);
            if (null != handle) {
                //通过data_channel发送releaseTBCP
                handle.sendMsgOverDataChannel(jsonObject.toString());
            }
            if (null != handle) {
                // After the release message goes out on the data channel, the handle's own
                // releaseTBCP runs at once, without waiting for the server's result.
                handle.releaseTBCP();
            }
        } else {
            // As in takenTBCP, being outside a room is reported as already left and nothing is
            // sent.
            pocRoom.onRoomStatus(roomId, Constants.ROOM_LEAVE_SUCCESS, "");
            LogUtils.DLog(TAG, "JanusCreateRoomPluginCallbacks releaseTBCP return ....");
        }
    }

    /**
     * Sends raw text over the data channel. It is dropped when there is no handle.
     */
    public void sendMsgToRoom(String msg){
        if(null != handle){
            //通过data_channel发送信息
            handle.sendMsgOverDataChannel(msg);
        }
    }

    /**
     * 取消发布
     */
    private void unPublishRoom() {
        // Called by leaveRoom and destoryRoom before leaving. Its reply is not reported.
        if (null != handle) {
            JSONObject unpublish = JanusApi.unpublish();
            handle.sendMessage(new PluginHandleSendMessageCallbacks(unpublish));
        }
    }

    /**
     * 关闭当前PeerConnection 当房主销毁房间时需要关闭所有的PeerConnection
     */
    public void hangup() {
        // Closes the publisher's connection and, when one exists, the remote-feed listener's
        // connection too.
        if (null != handle) {
            handle.hangUp();
        }
        if (null != listenerAttachCallbacks && null != listenerAttachCallbacks.getHandler()) {
            listenerAttachCallbacks.getHandler().hangUp();
        }
    }

    /**
     * 销毁房间
     *
     * @param secret
     * @param permanent
     */
    public void destoryRoom(String secret, @Nullable Boolean permanent) {
        // Order: stop own publishing, make the listener leave, then send destroy and hang up. Only
        // failures are reported here; success comes from the destroyed event in onMessage.
        unPublishRoom();
        if (null != listenerAttachCallbacks) {
            listenerAttachCallbacks.leaveRoom();
        }
        if (null != handle) {
            //销毁房间
            final JSONObject jsonObject = JanusApi.destroyRoom(roomId, secret, permanent);
            handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {
                    if (obj != null) {
                        // getString throws when the error text is absent. In that case only a
                        // stack trace is printed and no status goes out.
                        if (obj.has("error_code")) {
                            try {
                                pocRoom.onRoomStatus(roomId, Constants.ROOM_DESTROY_FAILED, obj.getString("error"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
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
                    LogUtils.ELog(TAG, "error: " + error);
                    pocRoom.onRoomStatus(roomId, Constants.ROOM_DESTROY_FAILED, error);
                }
            });

            //关闭当前PeerConnection
            handle.hangUp();
        }
    }


    /**
     * 离会  房主执行该操作时 服务器不能一直连接  需要手动断开
     */
    public synchronized void leaveRoom() {
        // Outside a room it reports ROOM_LEAVE_SUCCESS at once. Inside, it unpublishes, makes the
        // listener leave, sends the leave request and hangs up straight after sending, without
        // waiting for the reply.
        if (pocRoom.isJoined() || pocRoom.isCreated()) {
            unPublishRoom();
            if (null != listenerAttachCallbacks) {
                listenerAttachCallbacks.leaveRoom();
            }
            if (null != handle) {
                handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                    @Override
                    public void onSuccessSynchronous(JSONObject obj) {
                        // Either kind of reply counts as a completed leave. The status is
                        // reported, members are cleared, and the callback is then unhooked from
                        // the Janus server through POCRoom.
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_LEAVE_SUCCESS, "");
                        if (memberList != null) {
                            memberList.clear();
                        }
                        pocRoom.removeCallbackFromJanusServer();
                    }

                    @Override
                    public void onSuccesAsynchronous() {
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_LEAVE_SUCCESS, "");
                        if (memberList != null) {
                            memberList.clear();
                        }
                        pocRoom.removeCallbackFromJanusServer();
                    }

                    @Override
                    public JSONObject getMessage() {
                        // The leave request is built anew on each call rather than once.
                        return JanusApi.leaveRoom();
                    }

                    @Override
                    public void onCallbackError(String error) {
                        // A failed leave is only logged. No status is reported and the member list
                        // is kept.
                        LogUtils.ELog(TAG, "error: " + error);
                    }
                });
                if (null != handle) {
                    handle.hangUp();
                }
            }
        } else {
            pocRoom.onRoomStatus(roomId, Constants.ROOM_LEAVE_SUCCESS, "");
        }
    }

    /**
     * 创建房间
     *
     * @param roomId      对应房间号 服务器要求每个房间唯一
     * @param secret
     * @param pin         密码
     * @param userId      使用name代替
     * @param userName    用户名称
     * @param description 房间描述符
     * @param permanent
     * @param isPrivate   是否是房主私有房间
     */
    public void createRoom(long roomId, String secret, String pin, String userId, final String userName, String description, @Nullable Boolean permanent, @Nullable Boolean isPrivate) {
        if (null != handle) {
            // The reply decides between created, already exists and error. The first two go on to
            // join the room.
            final JSONObject room = JanusApi.createRoom(roomId, secret, pin, userName, description, permanent, isPrivate);
            handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
                @Override
                public void onSuccessSynchronous(JSONObject obj) {
                    // Creating ends as soon as any reply arrives, before the reply is examined.
                    pocRoom.setCreating(false);
                    if (obj != null) {
                        LogUtils.DLog(TAG, obj.toString());
                        try {
                            // A reply counts as success only if it echoes this roomId under room.
                            // For example, a reply carrying error_code 427 and no room takes the
                            // error branch.
                            if (!obj.has("room") || obj.getLong("room") != roomId) {
                                LogUtils.DLog(TAG, "err:" + obj.get("error"));
                                //对于int型的错误码，返回错误信息
                                int error_code = obj.getInt("error_code");
                                // 427 maps to ROOM_ALREADY_EXIST and is then treated like success:
                                // the room is marked created and joined with user id 0 and no
                                // token.
                                if (error_code == 427) {
                                    String error = obj.getString("error");
                                    pocRoom.onRoomStatus(roomId, Constants.ROOM_ALREADY_EXIST, error);
                                    pocRoom.setCreated(true);
                                    joinRoom(roomId, 0, userName, pin, null);
                                } else {
                                    //其他创建失败都是相同的消息
                                    String error = obj.getString("error");
                                    pocRoom.onRoomStatus(roomId, Constants.ROOM_CREATE_ERROR, error);
                                }
                            } else {
                                pocRoom.onRoomStatus(roomId, Constants.ROOM_CREATE_SUCCESS, null);
                                pocRoom.setCreated(true);
                                //创建房间完成后，主动加入房间
                                joinRoom(roomId, 0, userName, pin, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onSuccesAsynchronous() {

                }

                @Override
                public JSONObject getMessage() {
                    return room;
                }

                @Override
                public void onCallbackError(String error) {
                    LogUtils.ELog(TAG, "error: " + error);
                    // A transport failure resets the created, creating and joined flags before
                    // reporting ROOM_CREATE_FAILED.
                    pocRoom.setCreated(false);
                    pocRoom.setCreating(false);
                    pocRoom.setJoined(false);
                    pocRoom.onRoomStatus(roomId, Constants.ROOM_CREATE_FAILED, error);

                }
            });
        }
    }

    /**
     * Replaces any earlier listener reference. The new listener gets privateId from the joined
     * event, the needPlayer flag, the codec and the recorded mute state before POCRoom attaches
     * it.
     */
    public void newRemoteFeed(BigInteger id, String audioCodec) {
        LogUtils.DLog(TAG, "newRemoteFeed needPlayer: " + needPlayer);

        listenerAttachCallbacks =
                new JanusListenerAttachCallbacks(roomId, privateId, id, null, pocRoom, needPlayer);
        listenerAttachCallbacks.setAudioCode(audioCodec);
        listenerAttachCallbacks.mute(muteState);
        pocRoom.attach(listenerAttachCallbacks);
    }

    @Override
    @Deprecated
    public void success(JanusPluginHandleWithWebrtc newHandle) {
        // Stores the handle every request depends on, then tells POCRoom that attachment is done.
        handle = newHandle;
        pocRoom.attachSuccess();
    }

    @Override
    public void onMessage(JSONObject msg, JSONObject jsepLocal) {
        try {
            // A missing videoroom key, or any other JSON error below, abandons handling of this
            // message; the outer catch only logs it.
            String event = msg.getString("videoroom");
            LogUtils.DLog(TAG, "onMessage:" + event);
            if (event.equals("joined")) {
                if (msg.has("private_id")) {
                    privateId = new BigInteger(msg.getString("private_id"));
                } else {
                    privateId = new BigInteger(msg.getString("id"));
                }

                //获取发布者的音频编码
                String audioCodec = "opus";
                // opus is the default. If several publishers carry audio_codec, the last one in
                // the array wins.
                if (msg.has("publishers")) {
                    JSONArray pubs = msg.getJSONArray("publishers");
                    for (int i = 0; i < pubs.length(); i++) {
                        JSONObject pub = pubs.getJSONObject(i);
                        final BigInteger id = new BigInteger(pub.getString("id"));
                        if (pub.has("audio_codec")) {
                            audioCodec = pub.getString("audio_codec");
                        }
                    }
                }
                //加入房间完成后发送configure消息
                publishOwnFeed(audioCodec);
                // No member list in the message reports an empty one.
                JSONArray pubs = new JSONArray();
                //生成在线房间成员列表
                if (msg.has("subscribeIdList")) {
                    // Names come from each entry's display field and are added only if not already
                    // present.
                    pubs = msg.getJSONArray("subscribeIdList");
                    for (int i = 0; i < pubs.length(); i++) {
                        JSONObject pub = pubs.getJSONObject(i);
                        String userid = pub.getString("display");
                        if (!memberList.contains(userid)) {
                            memberList.add(userid);
                        }
                    }
                }
                //发送房间加入完成消息
                LogUtils.DLog(TAG, "send Constants.ROOM_JOIN_SUCCESS:" + roomId);
                // The status carries the raw subscribeIdList JSON, or [] when it is absent, not
                // the deduplicated member list.
                pocRoom.onRoomStatus(roomId, Constants.ROOM_JOIN_SUCCESS, pubs.toString());

                // current_publisher means someone holds the floor at join time. needPlayer is set
                // for the listener created later, and POCRoom is told who that speaker is.
                if (msg.has("current_publisher")) {
                    //说明当前有用户在说话
                    needPlayer = true;
                    pocRoom.onTBCP(Constants.ROOM_OTHER_TBCP_REQUEST_SUCCESS, msg.optString("current_publisher"));
                }
            } else if (event.equals("destroyed")) {
                // The server confirmed destruction. The handle is detached before success is
                // reported and the room context is marked destroyed.
                handle.detach();
                pocRoom.onRoomStatus(roomId, Constants.ROOM_DESTROY_SUCCESS, event);
                //房间销毁需要销毁上下文
                pocRoom.setDestroy(true);
            } else if (event.equals("event")) {
                // Only the first present key among leaving, publishers and unpublished is handled,
                // checked in that order.
                if (msg.has("leaving")) {
                    String user = msg.getString("leaving");
                    // Own leaving notices are ignored. For another member, a floor they hold is
                    // reset in POCRoom before they are removed from the list and reported.
                    if (user != null && !user.equals(userName)) {
                        //成员退出
                        if (user.equals(pocRoom.getCurrTBCPUser())) {
                            pocRoom.resetCurrTBCPUser();
                        }
                        memberList.remove(user);
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_OTHER_USER_LEFT, msg.getString("leaving"));
                    }
                } else if (msg.has("publishers")) {
                    //成员加入
                    JSONArray pubs = msg.getJSONArray("publishers");

                    // Only the first publisher in the array is read. An entry without display is
                    // neither added nor reported.
                    JSONObject pub = pubs.getJSONObject(0);
                    if (pub.has("display")) {
                        String userid = pub.getString("display");
                        if (!memberList.contains(userid)) {
                            memberList.add(userid);
                        }
                        //成员加入完成
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_OTHER_USER_INCOMING, userid);
                    }
                } else if (msg.has("unpublished")) {
                    // Only an unpublish of this user's own name is reported, as
                    // ROOM_LEAVE_SUCCESS; other names are ignored.
                    String user = msg.getString("unpublished");
                    //自己退出房间显示
                    if (user != null && user.equals(userName)) {
                        memberList.remove(user);
                        pocRoom.onRoomStatus(roomId, Constants.ROOM_LEAVE_SUCCESS, user);
                    }
                } else if (msg.has("started")) {
                }
                // A jsep that comes with an event is passed to handleRemoteJsep whichever branch
                // above ran. The joined branch does not do this.
                if (jsepLocal != null) {
                    handle.handleRemoteJsep(new PluginHandleWebRTCCallbacks(null, jsepLocal, false));
                }
            } else {
                LogUtils.DLog(TAG, "event:" + event);
            }

        } catch (Exception ex) {
            LogUtils.ELog(ex);
        }
    }

    @Override
    public void onLocalStream(MediaStream stream) {

    }

    @Override
    public void onRemoteStream(MediaStream stream) {
    }

    @Override
    public void onDataOpen(Object data) {
        // Reports ROOM_CAN_TALK once the data channel opens, since TBCP requests travel over it.
        pocRoom.onRoomStatus(roomId, Constants.ROOM_CAN_TALK, "");
    }

    @Override
    public void onData(Object data) {
        LogUtils.DLog(TAG, "onData data " + data);
        // Anything other than a JSONObject is logged and then dropped.
        boolean ret = true;
        if (data instanceof JSONObject) {
            ret = false;
        }
        if (ret) {
            return;
        }

        JSONObject object = (JSONObject) data;
        int result_code = 0;
        String currTransaction = null;
        boolean bWaitTbcp = false;
        try {
            // If result_code is missing, getInt throws before ack. result_code then stays 0, no
            // transaction or wait is chosen, and handleTBCP is still called with bWaitTbcp false.
            result_code = object.getInt("result_code");

            // Every result except CUSTOM_TBCP_SAVE_MP3_RECORD is acknowledged on the data channel
            // before it is processed.
            if (result_code != Constants.CUSTOM_TBCP_SAVE_MP3_RECORD) {
                ack();
            }
            //需要判断是否是自己请求的抢话结果
            if (result_code == Constants.TBCP_REQUEST_SUCCESS || result_code == Constants.TBCP_REQUEST_FAILED || result_code == Constants.TBCP_REQUEST_TAKEN) {
                // Once a take result has cleared the transaction, a further take result restores
                // the last issued one from the copy. POCRoom still gets an id, but the wait flag
                // is false by then.
                if (takeTbcpcurrTransaction == null) {
                    takeTbcpcurrTransaction = copyTakenTransaction;
                }
                currTransaction = takeTbcpcurrTransaction;
                bWaitTbcp = bWaitTakenTBCPResult;
            } else if (result_code == Constants.TBCP_RELEASE_FAILED || result_code == Constants.TBCP_RELEASE_SUCCESS) {
                if (releaseTbcpcurrTransaction == null) {
                    releaseTbcpcurrTransaction = copyReleaseTransaction;
                }
                currTransaction = releaseTbcpcurrTransaction;
                bWaitTbcp = bWaitRealeaseTBCPResult;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Any result code outside the take and release sets reaches POCRoom with a null
        // transaction and bWaitTbcp false.
        pocRoom.handleTBCP(bWaitTbcp, object, currTransaction, handle, null);

        LogUtils.DLog(TAG, "onData bWaitTakenTBCPResult: " + bWaitTakenTBCPResult
                + ",bWaitRealeaseTBCPResult:" + bWaitRealeaseTBCPResult);
        // A wait is cleared only by a result of its own kind, and only when that kind was awaited.
        // A take result never ends a pending release, and a release result never ends a pending
        // take. Under takenTBCP's and releaseTBCP's lock, and only while the transaction is still
        // the one read above, so a request started meanwhile keeps its wait.
        synchronized (this) {
            if ((result_code == Constants.TBCP_REQUEST_SUCCESS || result_code == Constants.TBCP_REQUEST_FAILED || result_code == Constants.TBCP_REQUEST_TAKEN) && bWaitTakenTBCPResult
                    && takeTbcpcurrTransaction == currTransaction) {
                bWaitTakenTBCPResult = false;
                takeTbcpcurrTransaction = null;
            } else if ((result_code == Constants.TBCP_RELEASE_FAILED || result_code == Constants.TBCP_RELEASE_SUCCESS) && bWaitRealeaseTBCPResult
                    && releaseTbcpcurrTransaction == currTransaction) {
                bWaitRealeaseTBCPResult = false;
                releaseTbcpcurrTransaction = null;
            }
        }
    }

    /**
     * The ack names only the room, not the transaction. It is dropped when there is no handle, and
     * build errors are swallowed.
     */
    private void ack() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("request", "tbcp");
            obj.put("type", "ack");
            obj.put("room", roomId);
            if (null != handle) {
                handle.sendMsgOverDataChannel(obj.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * 清理上下文
     */
    @Override
    public void onCleanup() {
        // Only hangs up; the handle reference and the member list are kept.
        if (handle != null) {
            handle.hangUp();
        }
    }

    @Override
    public JanusSupportedPluginPackages getPlugin() {
        return JanusSupportedPluginPackages.JANUS_POC_ROOM;
    }

    @Override
    public void onCallbackError(String error) {
        // Plugin-level error: the room flags are reset, the connection is hung up and members are
        // cleared before reporting. An error text containing "connection failed" becomes
        // ROOM_SEVER_DISCONNECT. Anything else, including null, becomes ROOM_CREATE_FAILED.
        LogUtils.ELog(TAG, "err:" + error);
        pocRoom.setCreated(false);
        pocRoom.setCreating(false);
        pocRoom.setJoined(false);
        if (handle != null) {
            handle.hangUp();
        }
        if(memberList != null){
            memberList.clear();
        }
        if(error != null && error.contains("connection failed")){
            pocRoom.onRoomStatus(roomId, Constants.ROOM_SEVER_DISCONNECT, error);
        }else {
            pocRoom.onRoomStatus(roomId, Constants.ROOM_CREATE_FAILED, error);
        }

    }

    @Override
    public void onDetached() {
        // After hanging up, the handle is dropped, so every request method above does nothing
        // until a new success() supplies one.
        if (handle != null) {
            handle.hangUp();
        }
        if (memberList != null) {
            memberList.clear();
        }
        handle = null;
        pocRoom.onRoomStatus(roomId, Constants.ROOM_SEVER_DISCONNECT_SUCCESS, "");
    }
}
