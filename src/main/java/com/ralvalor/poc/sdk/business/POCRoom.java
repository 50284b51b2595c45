/*
 * Manages one conference room on a Janus gateway: it registers with the shared JanusServer for its
 * URL, connects, and once the gateway reports success it attaches a single plugin-callback object
 * chosen by bCreateFlg (create, join, or neither). Most public methods forward room operations
 * such as join, publish, messages and TBCP requests to whichever callback object exists, so calls
 * made before the attach finishes do nothing. handleTBCP reads TBCP replies and events from the
 * server and updates currTBCPStatus and currTBCPUser. It then goes through playBGM to play a tone
 * and notify RoomEvent. The RoomStatus flags, changed through the public setters, decide whether
 * newJoinRoom, newCreateRoom and startConnectServer go ahead.
 */
package com.ralvalor.poc.sdk.business;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.sdk.business.plugincallback.JanusCreateRoomPluginCallbacks;
import com.ralvalor.poc.sdk.business.plugincallback.JanusPublisherPluginCallbacks;
import com.ralvalor.poc.sdk.business.plugincallback.JanusUnassociationRoomPluginCallbacks;
import com.ralvalor.poc.sdk.business.webrtc.apprtc.PeerConnectionClient;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.IJanusAttachSuccessCallBack;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.IJanusGatewayCallbacks;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.IJanusPluginCallbacks;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.JanusPluginHandleWithWebrtc;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.JanusServer;
import com.ralvalor.poc.sdk.config.Constants;
import com.ralvalor.poc.sdk.ui.conversion.POCWarningToneCompleteCallBack;
import com.ralvalor.poc.sdk.utils.MusicHelper;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/***
 * 多人会话房间，负责加入房间前的网络连接，单个webrtc的创建并加入房间
 */
public class POCRoom implements IJanusGatewayCallbacks {
    public static final String TAG = "POCRoom";
    private String serverUrl;
    private long roomId;
    private String userName;
    /**
     * Compared with Constants.ROOM_STATUS_CREATE and ROOM_STATUS_JOIN; any other value selects the
     * unassociation callbacks in both createAttachCallback and onDestroy.
     */
    private int bCreateFlg = 0;
    private RoomEvent roomEvent;
    private HashMap<BigInteger, ProxyVideoSink> remoteRenderers = new HashMap<BigInteger, ProxyVideoSink>();
    /**
     * Set only by the renderer constructor and passed to the gateway by initializeMediaContext;
     * stays null for rooms built with the server constructor.
     */
    private ProxyVideoSink remoteProxyRenderer = null;
    private ProxyVideoSink localProxyVideoSink = null;
    private Context mContext;

    /**
     * Created with all flags false by the server constructor but left null by the renderer
     * constructor, which is why every status accessor below checks for null.
     */
    private  volatile RoomStatus mRoomStatus;
    /**
     * Holds a Constants.ROOM_* TBCP code or 0 after a new take or release request; the
     * tone-completion listener in playBGM reads it, so writes must be visible across threads.
     */
    private volatile int currTBCPStatus = 0;
    /**
     * Name of the current TBCP holder; reset to an empty string rather than null, so the equals
     * call in handleTBCP's handover branch can run on it.
     */
    private String currTBCPUser;
    /**
     * Set to true as soon as the first Attach is issued and not cleared anywhere in this class, so
     * every later attach request only fires attachSuccess.
     */
    private volatile boolean bAttached;   //判断当前Attach是否是首次，Attach是否成功
    /**
     * When true, playBGM skips the warning tone and hands over TBCP at once.
     */
    private volatile boolean muteState = false;

    //音视频参数
    PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private IJanusAttachSuccessCallBack attachSuccessCallBack;
    /**
     * Copy of the flag the caller passed to handleTBCP, taken before the transaction match can
     * force it to true.
     */
    private boolean mBWaitTakenTBCPResult = false;


    /**
     * Exactly one of these three is created by createAttachCallback, according to bCreateFlg; each
     * forwarding method checks each of them for null.
     */
    JanusPublisherPluginCallbacks mJanusPublisherPluginCallbacks = null;
    JanusCreateRoomPluginCallbacks mJanusCreateRoomPluginCallbacks = null;
    JanusUnassociationRoomPluginCallbacks mJanusUnassociationCallBacks = null;

    /***
     * @param serverUrl janus server的url
     * @param roomId    会话房间号
     * @param userName  自己的用户名
     * @param bCreateFlg 是创建并加入房间，还是加入房间
     * @param event      回调
     * @param context    上下文
     */
    public POCRoom(String serverUrl, long roomId, String userName, int bCreateFlg, RoomEvent event, Context context) {
        this.serverUrl = serverUrl;
        this.roomId = roomId;
        this.userName = userName;
        this.bCreateFlg = bCreateFlg;
        roomEvent = event;
        mRoomStatus = new RoomStatus(false, false, false, false, false, false);
        mContext = context;
        // Registering here, before any connect, lets the gateway's onSuccess, onDestroy and
        // onCallbackError reach this room.
        getJanusServer().addCallback(this);
    }

    /**
     * Sets only the video sinks and room id; serverUrl, mContext, roomEvent and mRoomStatus stay
     * null, and the status getters return false on the null mRoomStatus.
     */
    public POCRoom(ProxyVideoSink localRender, ProxyVideoSink[] remoteRenders, int roomId) {
        localProxyVideoSink = localRender;
        for (ProxyVideoSink remoteRender : remoteRenders) {
            Deque<ProxyVideoSink> availableRemoteRenderers = new ArrayDeque<>();
            availableRemoteRenderers.push(remoteRender);
        }
        this.roomId = roomId;
        // remoteRenders must contain at least one entry; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        remoteProxyRenderer = remoteRenders[0]; //现在只支持1对1
    }


    /**
     * The gateway instance is looked up by serverUrl on every call instead of being held in a
     * field.
     */
    private JanusServer getJanusServer() {
        return JanusServer.getJanusServer(serverUrl);
    }

    public int getCurrTBCPStatus() {
        return currTBCPStatus;
    }

    public String getCurrTBCPUser() {
        return currTBCPUser;
    }

    // 设置播放状态
    public void setPlayerStatus(boolean status) {
        // When playback is turned on and the audio mode is anything other than MODE_NORMAL, the
        // mode is forced back to normal first; turning playback off leaves the mode as it is. Only
        // the create-room callbacks get the call.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        assert audioManager != null;
        LogUtils.ELog(TAG, "getMode:" + audioManager.getMode() + ", isSpeakerphoneOn:" + audioManager.isSpeakerphoneOn());
        if (status && audioManager.getMode() != AudioManager.MODE_NORMAL) {
            int oldMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_NORMAL);
            LogUtils.ELog(TAG, "after set oldMode:" + oldMode + ", set currrent MODE_NORMAL");
        }
        LogUtils.DLog(TAG, "setPlayerStatus status: " + status);
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.startPlayer(status);
        }
    }

    public void resetCurrTBCPUser() {
        currTBCPUser = "";
        LogUtils.DLog(TAG, "");
    }

    public boolean ismBWaitTakenTBCPResult() {
        return mBWaitTakenTBCPResult;
    }

    /**
     * Splits incoming TBCP messages into two kinds: results for this user's own request, handled
     * when the wait flag is set and the owner resolves to userName, and room-wide "tbcp" result
     * events about other users. Every branch updates the status fields before playBGM or RoomEvent
     * sees them.
     */
    public synchronized void handleTBCP(boolean bWaitTBCPResult, JSONObject obj, String currTransaction, JanusPluginHandleWithWebrtc handle, JanusPluginHandleWithWebrtc listenHandle) {
        mBWaitTakenTBCPResult = bWaitTBCPResult;
        String owner_name = "";
        try {
            // The owner normally comes from tbcp_request_userid; tbcp_owner is read only when that
            // read throws JSONException.
            if (obj.has("tbcp_request_userid")) {
                owner_name = obj.getString("tbcp_request_userid");
            }
        } catch (JSONException e) {
            try {
                if (obj.has("tbcp_owner")) {
                    owner_name = obj.getString("tbcp_owner");
                }
            } catch (JSONException exx) {
                exx.printStackTrace();
            }
        }

        // A reply whose transaction equals the one this client sent counts as this user's own,
        // whatever owner field it carries. For example, transaction "t1" with currTransaction "t1"
        // sets owner_name to userName and forces the wait flag, so the message goes to the first
        // branch.
        if (obj.has("transaction")) {
            try {
                String transaction = obj.getString("transaction");
                LogUtils.DLog(JanusServer.class.toString(), "tbcp bWaitTakenTBCPResult:" + bWaitTBCPResult + ", owner_name:" + owner_name + ", transaction:" + transaction + ", currTransaction:" + currTransaction);
                if (transaction != null && currTransaction != null && transaction.equals(currTransaction)) {
                    owner_name = userName;
                    if(!bWaitTBCPResult){
                        bWaitTBCPResult = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LogUtils.DLog(TAG, "handleTBCP bWaitTakenTBCPResult: " + bWaitTBCPResult);
        // owner_name starts as "", so a message with no owner field reaches this branch only
        // through a transaction match.
        if (bWaitTBCPResult && owner_name.equals(userName)) {
            try {
                // A missing result_code throws JSONException, caught below, and leaves the status
                // unchanged.
                int result_code = obj.getInt("result_code");
                switch (result_code) {
                    case Constants.TBCP_REQUEST_SUCCESS: {
                        //抢话权成功
                        currTBCPStatus = Constants.ROOM_TBCP_REQUEST_SUCCESS;
                        currTBCPUser = userName;
                        // Only the success and taken cases pass the handle, so only they can call
                        // takenTBCP on it after the tone; the failure and release cases play a
                        // tone with a null handle.
                        playBGM(MusicHelper.TYPE_READY_GO, Constants.ROOM_TBCP_REQUEST_SUCCESS, userName, handle);
                        break;
                    }
                    case Constants.TBCP_REQUEST_FAILED: {
                        //抢话被拒绝
                        currTBCPStatus = Constants.ROOM_TBCP_REQUEST_FAILED;
                        currTBCPUser = "";
                        playBGM(MusicHelper.TYPE_END_GO, Constants.ROOM_TBCP_REQUEST_FAILED, userName, null);
                        break;
                    }
                    case Constants.TBCP_RELEASE_SUCCESS:
                    case Constants.TBCP_RELEASE_SUCCESS_SILENCE: {
                        //抢话权被取消
                        currTBCPStatus = Constants.ROOM_TBCP_RELEASE_SUCCESS;
                        currTBCPUser = "";
                        playBGM(MusicHelper.TYPE_END_GO, Constants.ROOM_TBCP_RELEASE_SUCCESS, userName, null);
                        break;
                    }
                    case Constants.TBCP_RELEASE_FAILED: {
                        //队列已满
                        currTBCPStatus = Constants.ROOM_TBCP_RELEASE_FAILED;
                        currTBCPUser = "";
                        playBGM(MusicHelper.TYPE_END_GO, Constants.ROOM_TBCP_RELEASE_FAILED, userName, null);
                        break;
                    }
                    // Same outcome as a plain success, except the own player is muted first.
                    case Constants.TBCP_REQUEST_TAKEN: {
                        //排队成功
                        if (handle != null) {
                            //先关闭自己的声音
                            handle.startPlayer(false);
                        }
                        currTBCPStatus = Constants.ROOM_TBCP_REQUEST_SUCCESS;
                        currTBCPUser = userName;
                        playBGM(MusicHelper.TYPE_READY_GO, Constants.ROOM_TBCP_REQUEST_SUCCESS, userName, handle);
                        break;
                    }
                    // Unknown result codes leave currTBCPStatus and currTBCPUser untouched.
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (obj.has("result")) {
            try {
                String result = obj.getString("result");
                if (result.equals("tbcp")) {
                    int result_code = obj.getInt("result_code");
                    switch (result_code) {
                        case Constants.TBCP_REQUEST_SUCCESS: {
                            //占线
                            String tbcp_owner = obj.getString("tbcp_owner_name");
                            currTBCPStatus = Constants.ROOM_OTHER_TBCP_REQUEST_SUCCESS;
                            currTBCPUser = tbcp_owner;
                            // getMemberList is null unless the create-room callbacks are attached,
                            // so the holder is added only in create mode and only once.
                            if (getMemberList() != null && !getMemberList().contains(currTBCPUser)) {
                                getMemberList().add(currTBCPUser);
                            }
                            playBGM(MusicHelper.TYPE_READY_GO, Constants.ROOM_OTHER_TBCP_REQUEST_SUCCESS, tbcp_owner, null);
                            break;
                        }
                        case Constants.TBCP_RELEASE_SUCCESS: {
                            //空线
                            //1. 谁挂断抢话权，送谁。
                            //2. 播放空线音。
                            String tbcp_owner = obj.getString("tbcp_old_owner");
                            currTBCPStatus = Constants.ROOM_OTHER_TBCP_RELEASE_SUCCESS;
                            currTBCPUser = "";
                            playBGM(MusicHelper.TYPE_END_GO, Constants.ROOM_OTHER_TBCP_RELEASE_SUCCESS, tbcp_owner, null);
                            break;
                        }
                        case Constants.TBCP_REQUEST_TAKEN: {
                            //移交成功
                            if (handle != null) {
                                handle.releaseTBCP();
                                handle.startPlayer(true);
                            }
                            String tbcp_old_owner = obj.getString("tbcp_old_owner");
                            String tbcp_owners = obj.getString("tbcp_request_userid");
                            if (tbcp_old_owner.equals(currTBCPUser)) {
                                roomEvent.onTBCP(Constants.ROOM_TBCP_RELEASE_SUCCESS, userName);
                                playBGM(MusicHelper.TYPE_READY_GO, Constants.ROOM_OTHER_TBCP_REQUEST_SUCCESS, tbcp_owners, null);
                            } else {
                                //播放占线音
                                playBGM(MusicHelper.TYPE_READY_GO, Constants.ROOM_OTHER_TBCP_REQUEST_SUCCESS, tbcp_owners, null);
                            }
                            currTBCPUser = tbcp_owners;
                            break;
                        }
                        // Same state change as a release, but RoomEvent is called directly, so no
                        // tone plays.
                        case Constants.TBCP_RELEASE_SUCCESS_SILENCE: {
                            //无话权
                            String tbcp_owner = obj.getString("tbcp_old_owner");
                            currTBCPStatus = Constants.ROOM_OTHER_TBCP_RELEASE_SUCCESS;
                            currTBCPUser = "";
                            roomEvent.onTBCP(Constants.ROOM_OTHER_TBCP_RELEASE_SUCCESS, tbcp_owner);
                            break;
                        }
                        // Passes the recording URI to the UI and changes no TBCP state.
                        case Constants.CUSTOM_TBCP_SAVE_MP3_RECORD: {
                            //录音文件，通知到界面
                            LogUtils.ELog(TAG, "handleTBCP: 106");
                            String mp3RecordUri = obj.getString("mp3_record_uri");
                            roomEvent.onRecord(mp3RecordUri);
                            break;
                        }
                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the status so it reflects only the answer to this request. isForce reaches only the
     * create-room callbacks; the publisher variant takes no argument.
     */
    public synchronized void takenTBCP(int isForce) {
        currTBCPStatus = 0;
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.takenTBCP(isForce);
        }
        if (mJanusPublisherPluginCallbacks != null) {
            mJanusPublisherPluginCallbacks.takenTBCP();
        }
    }

    /**
     * Local holder and status are cleared at once, before the server confirms the release.
     */
    public synchronized void releaseTBCP() {
        currTBCPStatus = 0;
        currTBCPUser = "";
        LogUtils.DLog(TAG, "PocRoom  releaseTBCP");
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.releaseTBCP();
        }
        if (mJanusPublisherPluginCallbacks != null) {
            mJanusPublisherPluginCallbacks.releaseTBCP();
        }
    }

    // 群聊发送消息功能
    public void sendMsg(String msg) {
        // With neither room callback attached, the message is dropped without notice.
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.sendMsgToRoom(msg);
        }
        if (mJanusPublisherPluginCallbacks != null) {
            mJanusPublisherPluginCallbacks.sendMsgToRoom(msg);
        }
    }

    /**
     * Returns null unless this room was attached in create mode; callers must check for null as
     * handleTBCP does.
     */
    public List<String> getMemberList() {
        if (mJanusCreateRoomPluginCallbacks != null) {
            return mJanusCreateRoomPluginCallbacks.getMemberList();
        }
        return null;
    }

    public synchronized void leaveRoom() {
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.leaveRoom();
        }
        if (mJanusPublisherPluginCallbacks != null) {
            mJanusPublisherPluginCallbacks.leaveRoom();
        }
    }

    /**
     * Only secret and permanent are forwarded, and only in create mode.
     */
    public synchronized void destroyRoom(long roomId, String secret,  @Nullable Boolean permanent) {
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.destoryRoom(secret, permanent);
        }
    }

    /**
     * When not connected, only the connection is started and its result returned; no join is sent,
     * so callers must repeat the call once attachSuccess fires. When already created and joined,
     * ROOM_CREATE_SUCCESS is reported at once. Otherwise the create callbacks join with user id
     * -1, the publisher callbacks with userId, and true is returned even when neither exists.
     */
    public synchronized boolean newJoinRoom(long roomId, @Nullable Integer userId, String userName, String pin, String token) {
        if (!getJanusServer().isConnected()) {
            return startConnectServer();
        } else {
            if (mRoomStatus.isCreated() && mRoomStatus.isJoined()) {
                LogUtils.ELog(JanusServer.class.toString(), "mRoomStatus:" + mRoomStatus.toString());
                roomEvent.onRoom(roomId, Constants.ROOM_CREATE_SUCCESS, null);
                return true;
            } else {
                if (mJanusCreateRoomPluginCallbacks != null) {
                    mJanusCreateRoomPluginCallbacks.joinRoom(roomId, -1, userName, pin, token);
                }

                if (mJanusPublisherPluginCallbacks != null) {
                    mJanusPublisherPluginCallbacks.registerUsername(roomId, userId, userName, pin, token);
                }
            }
        }
        return true;
    }

    /**
     * Unlike newJoinRoom this does not connect: false means not connected or already created and
     * joined.
     */
    public synchronized boolean newCreateRoom(long roomId, String secret, String pin, String userId, String userName, String description, @Nullable Boolean permanent, @Nullable Boolean isPrivate) {
        if (!getJanusServer().isConnected()) {
            return false;
        } else {
            if (mRoomStatus.isCreated() &&  mRoomStatus.isJoined()) {
                LogUtils.ELog(JanusServer.class.toString(), "mRoomStatus:" + mRoomStatus.toString());
                return false;
            } else {
                if (mJanusCreateRoomPluginCallbacks != null) {
                    mJanusCreateRoomPluginCallbacks.createRoom(roomId, secret, pin, userId, userName, description, permanent, isPrivate);
                }
            }
        }
        return true;
    }

    public synchronized void editRoom(long roomId, String secret, String newDescription, String newSecret, String newPin,
                                      @Nullable Boolean newIsPrivated, @Nullable Boolean newRequirePrivated, @Nullable Integer newBitrate,
                                         @Nullable Integer newFirFreq, @Nullable Integer newPublishers, @Nullable Boolean permanent){
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.editroom(roomId, secret,
                    newDescription, newSecret, newPin,
                    newIsPrivated, newRequirePrivated, newBitrate, newFirFreq, newPublishers, permanent);
        }
    }


    /**
     * These room queries reach the server only when bCreateFlg selected the unassociation
     * callbacks.
     */
    public void existsRoom(long roomId) {
        if (mJanusUnassociationCallBacks != null) {
            mJanusUnassociationCallBacks.existRoom(roomId);
        }
    }

    public void kickPerson(long roomID, int personId, String secret) {
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.kickPerson(roomID, personId, secret);
        }
    }

    public void listRooms() {
        if (mJanusUnassociationCallBacks != null) {
            mJanusUnassociationCallBacks.listRooms();
        }
    }

    public void listParticipants(long roomId) {
        if (mJanusUnassociationCallBacks != null) {
            mJanusUnassociationCallBacks.listParticipants(roomId);
        }
    }

    public void publish(long roomId, boolean audio, boolean video, boolean data, String audioCode, String videoCode, int bitrate, boolean record, String fileName, String display) {
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.publish(roomId, audio, video, data, audioCode, videoCode, bitrate, record, fileName, display);
        }
        if (mJanusPublisherPluginCallbacks != null) {
            mJanusPublisherPluginCallbacks.publish(roomId, audio, video, data, audioCode, videoCode, bitrate, record, fileName, display);
        }
    }

    public void unpublish(long roomId) {
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.unpublish(roomId);
        }
        if (mJanusPublisherPluginCallbacks != null) {
            mJanusPublisherPluginCallbacks.unpublish(roomId);
        }
    }

    public void configure(long roomId, boolean audio, boolean video, boolean data, int bitrate, boolean record, String fileName, String display) {
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.configure(roomId, audio, video, data, bitrate, record, fileName, display);
        }
    }

    public void subscriberJoin(long roomId, BigInteger feedId, String pin, BigInteger privateId,
                               boolean closePc, boolean audio, boolean video,
                               boolean data, boolean offerAudio, boolean offerVideo, boolean offerData) {
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.subscriberJoin(roomId, feedId, pin, privateId, closePc, audio, video, data, offerAudio, offerVideo, offerData);
        }
        if (mJanusPublisherPluginCallbacks != null) {
            mJanusPublisherPluginCallbacks.subscriberJoin(roomId, feedId, pin, privateId, closePc, audio, video, data, offerAudio, offerVideo, offerData);
        }
    }

    public void startMedia(long roomId) {
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.startMedia(roomId);
        }
        if (mJanusPublisherPluginCallbacks != null) {
            mJanusPublisherPluginCallbacks.startMedia(roomId);
        }
    }

    /**
     * The flag is also kept locally for playBGM; only the create-room callbacks are told.
     */
    public void mute(boolean enable) {
        muteState = enable;
        LogUtils.ELog(TAG, "muteState: " + muteState + " address: " + System.identityHashCode(muteState));
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.mute(enable);
        }
    }

    /**
     * Reads the state from the attached callbacks rather than muteState, and reports muted (true)
     * when none is attached.
     */
    public boolean getMuteState() {
        if (mJanusCreateRoomPluginCallbacks != null) {
            return mJanusCreateRoomPluginCallbacks.getMuteState();
        } else if (mJanusPublisherPluginCallbacks != null) {
            return mJanusPublisherPluginCallbacks.getMuteState();
        } else {
            return true;
        }
    }

    private void pauseMedia(long roomId) {
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.pauseMedia(roomId);
        }
        if (mJanusPublisherPluginCallbacks != null) {
            mJanusPublisherPluginCallbacks.pauseMedia(roomId);
        }
    }

    private void switchSubscriber(long roomId, int feed, boolean audio, boolean video, boolean data) {
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.switchSubscriber(roomId, feed, audio, video, data);
        }
        if (mJanusPublisherPluginCallbacks != null) {
            mJanusPublisherPluginCallbacks.switchSubscriber(roomId, feed, audio, video, data);
        }
    }

    public void listforwarders(long roomID, String secret) {
        if (mJanusUnassociationCallBacks != null) {
            mJanusUnassociationCallBacks.listforwarders(roomID, secret);
        }
    }

    // 按房间类型创建插件回调并attach到janus服务器; synchronized, so the gateway's onSuccess and the
    // app's startConnectServer can't both pass the bAttached check and attach two handles
    private synchronized boolean createAttachCallback() {
        // A null EglBase and the stored parameters are used here, so initializeMediaContext must
        // have run first for the parameters to be non-null.
        if (!getJanusServer().peerConnectionFactoryInitialized()) {
            initializeMediaContext(mContext, true, true, true, peerConnectionParameters,null);
        }
        if (bAttached) {
            // 当第一次加入房间，连接时，attach就是未成功的状态,bAttached为false
            // 第一次需要执行到下方建立janusPluginHandle
            // 当第一次后，也就是说第二次加入房间的时候，并且再次加入程序未退出的情况下，这个程序会提前退出
            LogUtils.ELog(JanusServer.class.toString(), "createAttachCallback bAttached, just call attachSuccess().");
            attachSuccess();
            return true;
        }
        bAttached = true;
        // Only the chosen callback object is created; the unassociation one is reused if it
        // already exists, and it is attached with false where the other two use true.
        if (bCreateFlg == Constants.ROOM_STATUS_CREATE) {
            mJanusCreateRoomPluginCallbacks = new JanusCreateRoomPluginCallbacks(roomId, userName, this);
            getJanusServer().Attach(mJanusCreateRoomPluginCallbacks, true);
        } else if (bCreateFlg == Constants.ROOM_STATUS_JOIN) {
            mJanusPublisherPluginCallbacks = new JanusPublisherPluginCallbacks(roomId, userName, this);
            getJanusServer().Attach(mJanusPublisherPluginCallbacks, true);
        } else {
            if (mJanusUnassociationCallBacks == null) {
                mJanusUnassociationCallBacks = new JanusUnassociationRoomPluginCallbacks(roomId, userName, this);
            }
            getJanusServer().Attach(mJanusUnassociationCallBacks, false);
        }
        return true;
    }

    /**
     * Gateway callback after the connection is up; this is the path by which a connect begun in
     * startConnectServer ends in an attach.
     */
    @Override
    public void onSuccess() {
        createAttachCallback();
    }


    /**
     * Drops only the callback object that matches bCreateFlg, then unregisters so no further
     * gateway events reach this room.
     */
    @Override
    public void onDestroy() {
        if (bCreateFlg == Constants.ROOM_STATUS_CREATE) {
            mJanusCreateRoomPluginCallbacks = null;
        } else if (bCreateFlg == Constants.ROOM_STATUS_JOIN) {
            mJanusPublisherPluginCallbacks = null;
        } else {
            mJanusUnassociationCallBacks = null;
        }
        getJanusServer().removeCallback(this);
        LogUtils.DLog("RoomTrace", "poc room onDestroy removeCallback");
    }

    /**
     * "token error" maps to ROOM_SERVER_TOKEN_ERROR; every other error, including "session error",
     * which is also logged, maps to ROOM_SEVER_DISCONNECT. The room then leaves, clears its
     * joined, created and creating flags, and unregisters, so a rejoin must construct and connect
     * again.
     */
    @Override
    public void onCallbackError(String error) {
        if (!TextUtils.isEmpty(error) && "token error".equals(error)) {
            //Token过期
            roomEvent.onRoom(roomId, Constants.ROOM_SERVER_TOKEN_ERROR, error);
        }else if (!TextUtils.isEmpty(error) && "session error".equals(error)) {
            LogUtils.ELog(TAG, "onCallbackError session error " + error);
            roomEvent.onRoom(roomId, Constants.ROOM_SEVER_DISCONNECT, error);
        }else {
            //服务器的异常
            roomEvent.onRoom(roomId, Constants.ROOM_SEVER_DISCONNECT, error);
        }
        leaveRoom();
        if (mRoomStatus !=null) {
            mRoomStatus.setJoined(false);
            mRoomStatus.setCreated(false);
            mRoomStatus.setCreating(false);
        }

        if (getJanusServer() != null) {
            LogUtils.DLog("RoomTrace", "poc room onCallbackError removeCallback");
            getJanusServer().removeCallback(this);
        }

    }

    /**
     * 注册创建Session并attach成功回调
     */
    public void registAttachSuccessCallBack(IJanusAttachSuccessCallBack callBack) {
        // Single slot: a new registration replaces the previous listener.
        this.attachSuccessCallBack = callBack;
    }

    public void unRegistAttachSuccessCallBack() {
        this.attachSuccessCallBack = null;
    }

    // 进行视图容器的加载以及音视频的流程初始化
    public boolean initializeMediaContext(Context context, boolean audio, boolean video, boolean videoHwAcceleration, PeerConnectionClient.PeerConnectionParameters peerConnectionParameters, EglBase eglBase) {
        // The parameters are saved for later use by createAttachCallback; the local and remote
        // sinks are null unless the renderer constructor set them.
        this.peerConnectionParameters = peerConnectionParameters;
        return getJanusServer().initializeMediaContext(context, localProxyVideoSink, remoteProxyRenderer, eglBase, peerConnectionParameters);
    }

    /**
     * 连接janus服务器，已连接时直接attach
     */
    public boolean startConnectServer() {
        // Three outcomes: already joined returns false; not connected starts a connect and returns
        // true before it completes, with the attach following through onSuccess; already connected
        // attaches at once.
        if (mRoomStatus.isJoined()) {
            LogUtils.DLog(TAG, "the room:" + roomId + " has already running.");
            return false;
        } else {
            if (!getJanusServer().isConnected()) {
                boolean bRet = JanusServer.getJanusServer(serverUrl).connect();
                if (!bRet) {
                    LogUtils.DLog(TAG, "the room server connect failed.");
                    return false;
                }
                return true;
            } else {
                return createAttachCallback();
            }
        }
    }

    /**
     * Unregisters after hanging up, so later gateway events no longer reach this room.
     */
    public synchronized void hangupPeerConnection() {
        if (mJanusCreateRoomPluginCallbacks != null) {
            mJanusCreateRoomPluginCallbacks.hangup();
        }
        if (mJanusPublisherPluginCallbacks != null) {
            mJanusPublisherPluginCallbacks.hangup();
        }
        LogUtils.DLog("RoomTrace", "poc room is hangupPeerConnection==removeCallback");
        getJanusServer().removeCallback(this);
    }

    /**
     * Static and takes no URL, so it does not act through this room's serverUrl.
     */
    public static void disconnectServer() {
        JanusServer.disconnectServer();
    }

    /**
     * onRoom carries Constants room codes with an optional error text, onTBCP a status code with
     * the user it concerns, and onRecord a recording URI.
     */
    public interface RoomEvent {
        void onRoom(long roomId, int code, String error);

        void onTBCP(int status, String ownerUser);

        void onRecord(String mp3RecordUri);
    }


    /**
     * 将视频帧转发给目标VideoSink
     */
    public static class ProxyVideoSink implements VideoSink {
        /**
         * Null until setTarget is called, and may be set back to null to stop forwarding.
         */
        private VideoSink target;

        /**
         * Shares the instance lock with setTarget, so a target can be swapped or cleared while
         * frames arrive; a null target drops the frame.
         */
        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {
                Logging.d(TAG, "Dropping frame in proxy because target is null.");
                return;
            }
            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    /**
     * All status setters here do nothing when mRoomStatus is null, as in rooms built with the
     * renderer constructor.
     */
    public void setCreated(boolean value) {
        if (mRoomStatus != null) {
            mRoomStatus.setCreated(value);
        }
    }

    public boolean isCreating() {
        return mRoomStatus !=null && mRoomStatus.isCreating();
    }

    public boolean isCreated() {
        return mRoomStatus !=null && mRoomStatus.isCreated();
    }

    public void setCreating(boolean value) {
        if (mRoomStatus != null) {
            mRoomStatus.setCreating(value);
        }
    }


    public void setJoining(boolean value) {
        if (mRoomStatus != null) {
            mRoomStatus.setJoining(value);
        }
    }

    public void setJoined(boolean value) {
        if (mRoomStatus != null) {
            mRoomStatus.setJoined(value);
        }
    }

    public void setDestroy(boolean value) {
        if (mRoomStatus != null) {
            mRoomStatus.setDestroy(value);
        }
    }

    public void setLeave(boolean value) {
        if (mRoomStatus != null) {
            mRoomStatus.setLeave(value);
        }
    }

    public void updateForceInsert(boolean isForceInsert) {
        if (mRoomStatus != null) {
            mRoomStatus.setForceInsert(isForceInsert);
        }
    }

    public boolean getForceInsertStatus() {
        return mRoomStatus !=null && mRoomStatus.isForceInsert();
    }


    public boolean isJoined() {
        return mRoomStatus !=null && mRoomStatus.isJoined();
    }

    /**
     * Attaches an extra callback directly, without the bAttached check in createAttachCallback.
     */
    public void attach (IJanusPluginCallbacks callback) {
        getJanusServer().Attach(callback ,true);
    }

    /**
     * Called by createAttachCallback when a room is already attached; does nothing if no listener
     * is registered.
     */
    public void attachSuccess() {
        if (attachSuccessCallBack != null) {
            attachSuccessCallBack.createSessionAndAttachSuccess();
        }
    }

    public void onRoomStatus(long roomID, int value, String message) {
        roomEvent.onRoom(roomID, value, message);
    }

    /**
     * Unlike handleTBCP, stores the given status and owner exactly as received before notifying.
     */
    public void onTBCP(int status, String ownerUser) {
        currTBCPStatus = status;
        currTBCPUser = ownerUser;
        roomEvent.onTBCP(status, ownerUser);
    }

    /**
     * Muted: no tone is played, the handle takes TBCP at once, and RoomEvent is notified.
     * Otherwise a tone starts, RoomEvent is notified right away without waiting for the tone, and
     * takenTBCP is deferred to the tone's end. It runs only if the status is still
     * ROOM_TBCP_REQUEST_SUCCESS, so a release or failure that arrives during the tone skips it.
     */
    private void playBGM(int musicType, int type, String userName, JanusPluginHandleWithWebrtc handle) {
        LogUtils.ELog(TAG, "playBGM: muteState: " + muteState +" address: " + System.identityHashCode(muteState) + "  pocRoom: " + this );
        if (muteState) {
            LogUtils.DLog(JanusServer.class.toString(), "playBGM mute state");
            if (handle != null) {
                handle.takenTBCP();
            }
            roomEvent.onTBCP(type, userName);
        } else {
            // A new MusicHelper is built for each tone, with the room's context.
            MusicHelper.MusicPlayer musicPlayer = (new MusicHelper(mContext)).playMusic(musicType, false);
            musicPlayer.setCompleteListener(new POCWarningToneCompleteCallBack() {
                @Override
                public void completeCallBack() {
                    LogUtils.DLog(JanusServer.class.toString(), "playBGM completeCallBack, currTBCPStatus:" + currTBCPStatus);
                    if (handle != null && currTBCPStatus == Constants.ROOM_TBCP_REQUEST_SUCCESS) {
                        handle.takenTBCP();
                    }
                }
            });
            roomEvent.onTBCP(type, userName);
        }
    }

    /**
     * Only unregisters; the callback objects and status flags are left as they are.
     */
    public void removeCallbackFromJanusServer() {
        getJanusServer().removeCallback(this);
        LogUtils.DLog("RoomTrace", "poc room is removeCallbackFromJanusServer");
    }
}
