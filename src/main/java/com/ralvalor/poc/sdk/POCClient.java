package com.ralvalor.poc.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.common.utils.PreferenceHelper;
import com.ralvalor.poc.sdk.bean.POCMemberInfo;
import com.ralvalor.poc.sdk.business.MessageProxy;
import com.ralvalor.poc.sdk.business.POCRoom;
import com.ralvalor.poc.sdk.business.PocBroadReceiver;
import com.ralvalor.poc.sdk.business.webrtc.apprtc.PeerConnectionClient;
import com.ralvalor.poc.sdk.business.webrtc.apprtc.RecordedAudioToFileController;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.IJanusAttachSuccessCallBack;
import com.ralvalor.poc.sdk.config.Constants;
import com.ralvalor.poc.sdk.config.UserConfig;
import com.ralvalor.poc.sdk.record.api.RecordBusiness;
import com.ralvalor.poc.sdk.record.api.bean.CreateMessageRequest;
import com.ralvalor.poc.sdk.record.fdfs.FdfsService;
import com.ralvalor.poc.sdk.record.fdfs.IFdfsService;
import com.ralvalor.poc.sdk.record.fdfs.ThreadPoolManager;
import com.ralvalor.poc.sdk.utils.IPHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import io.reactivex.schedulers.Schedulers;
import retrofit2.HttpException;

/**
 * Entry of the SDK for the app: start (init), the SDK service holding the record upload binder,
 * the talk groups the app joins, and the notices their rooms send to the app's callbacks.
 */
public class POCClient {
    private static final String TAG = "POCClient";

    private static final POCClient INSTANCE = new POCClient();

    /** Talk groups joined through the client, by room id as the notices carry it. */
    private static final Map<String, HeldRoom> ROOMS = new ConcurrentHashMap<>();

    /** Bit rate (kbps) of the recording controller's MP3 files. */
    private static final int RECORD_KBPS = 16;

    private final AtomicLong uploadIds = new AtomicLong();
    private Context mContext;
    private ServiceConnection mConnection;
    private volatile IFdfsService mFdfsService;

    /**
     * The voice recorder's files: a record belongs to the held room whose floor this user holds
     * when the recording starts, and is saved once the file is complete.
     */
    private final RecordedAudioToFileController.OnSaveRecordCallBack mRecordSaver =
            new RecordedAudioToFileController.OnSaveRecordCallBack() {
                private volatile HeldRoom room;
                private volatile String path;

                @Override
                public void onStartSave(String filePath) {
                    room = null;
                    for (HeldRoom held : ROOMS.values()) {
                        if (held.holdsFloor()) {
                            room = held;
                        }
                    }
                    path = filePath;
                }

                @Override
                public void onEndSave() {
                    HeldRoom held = room;
                    if (held != null && path != null) {
                        saveRecord(held, path);
                    } else {
                        LogUtils.ELog(TAG, "record outside a held room's floor: " + path);
                    }
                }
            };

    public static POCClient getInstance() {
        return INSTANCE;
    }

    /**
     * Called once by the app: sets the global context, registers the SDK's broadcast receiver,
     * starts the thread pools and binds the SDK service.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        GlobalContext.setContext(mContext);
        PocBroadReceiver.registerPushReceiver(mContext);
        ThreadPoolManager.getInstance().init();
        PeerConnectionClient.setOnSaveRecordCallBack(mRecordSaver);
        bindService();
    }

    /** Binds (again) the SDK service whose binder uploads the records. */
    public void bindService() {
        if (mConnection != null) {
            try {
                mContext.unbindService(mConnection);
            } catch (Exception e) {
                LogUtils.ELog(e);
            }
        }
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mFdfsService = service instanceof IFdfsService ? (IFdfsService) service : null;
                LogUtils.DLog(TAG, "service connected: " + mFdfsService);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mFdfsService = null;
            }
        };
        mContext.bindService(new Intent(mContext, POCService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Joins the talk group roomId as userName on the gateway of the settings and holds its room.
     *
     * @param createFlag 9020 creates the room and joins it, 9021 joins it
     * @return the room, which the app drives through its public calls (floor, mute, leave ...)
     */
    public POCRoom joinRoom(long roomId, String userName, int createFlag) {
        POCRoom room = holdRoom(roomId, userName, createFlag);
        room.startConnectServer();
        return room;
    }

    /**
     * The room held for the talk group: the one joinRoom made, or the one joined again after a
     * network change (handleNetConnectSuccess). Null once the room is left or destroyed.
     */
    public POCRoom getRoom(long roomId) {
        HeldRoom held = ROOMS.get(String.valueOf(roomId));
        return held == null ? null : held.room;
    }

    private POCRoom holdRoom(final long roomId, final String userName, final int createFlag) {
        final HeldRoom held = new HeldRoom(roomId, userName, createFlag);
        // The talk-group callbacks (9020) report the join and the floor; the flag chooses create or join.
        final POCRoom room = new POCRoom(IPHost.getJanusServer(), roomId, userName, Constants.ROOM_STATUS_CREATE, held, mContext);
        held.room = room;
        room.registAttachSuccessCallBack(new IJanusAttachSuccessCallBack() {
            @Override
            public void createSessionAndAttachSuccess() {
                if (createFlag == Constants.ROOM_STATUS_CREATE) {
                    room.newCreateRoom(roomId, null, IPHost.getRoomPin(), userName, userName,
                            String.valueOf(roomId), false, false);
                } else {
                    room.newJoinRoom(roomId, null, userName, IPHost.getRoomPin(), IPHost.getRoomToken());
                }
            }
        });
        HeldRoom old = ROOMS.put(held.key, held);
        if (old != null && old.room != null) {
            old.room.hangupPeerConnection();
        }
        return room;
    }

    /**
     * The network came back with another type: the gateway connection is made anew and every held
     * room is joined again.
     */
    public static void handleNetConnectSuccess() {
        List<HeldRoom> held = new ArrayList<>(ROOMS.values());
        if (held.isEmpty()) {
            return;
        }
        for (HeldRoom h : held) {
            h.room.hangupPeerConnection();
        }
        POCRoom.disconnectServer();
        List<POCRoom> fresh = new ArrayList<>();
        for (HeldRoom h : held) {
            fresh.add(INSTANCE.holdRoom(h.roomId, h.userName, h.createFlag));
        }
        // The connection was closed above: one connect reaches every registered room.
        fresh.get(0).startConnectServer();
    }

    /** Live volume of the user talking in the room (this user, holding its floor), else 0. */
    public static double getAudioVolumn(String roomId) {
        HeldRoom held = roomId == null ? null : ROOMS.get(roomId);
        if (held != null && held.holdsFloor()) {
            return RecordedAudioToFileController.getAudioVolumn();
        }
        return 0;
    }

    /**
     * A room's record is finished: it is reported, and where saving is on (the app's preference
     * UserConfig.POC_IS_SAVE_RECORD, "true") uploaded to the file store and committed as a message
     * of the talk group. Every step's result goes out as its broadcast.
     */
    private void saveRecord(final HeldRoom held, final String path) {
        MessageProxy.sendRecordCompletedBroadcast(mContext, held.key, path);
        if (!Boolean.parseBoolean(PreferenceHelper.getString(UserConfig.POC_IS_SAVE_RECORD, "false"))) {
            return;
        }
        IFdfsService service = mFdfsService;
        if (service == null) {
            LogUtils.ELog(TAG, "record service not bound, record not uploaded: " + path);
            MessageProxy.sendUploadRecordResultBroadcast(mContext, null, path, FdfsService.UPLOAD_E_INTERRUPTED);
            MessageProxy.reBindService(mContext);
            return;
        }
        service.upload(uploadIds.incrementAndGet(), path, new FdfsService.UploadCallback() {
            @Override
            public void onProgress(long uploadId, long uploadSize, long totalSize) {
            }

            @Override
            public void onSuccess(long uploadId, String fileId) {
                MessageProxy.sendUploadRecordResultBroadcast(mContext, fileId, path, FdfsService.UPLOAD_SUCCESS);
                commitRecord(held, path, fileId);
            }

            @Override
            public void onError(long uploadId, int code) {
                MessageProxy.sendUploadRecordResultBroadcast(mContext, null, path, code);
            }
        });
    }

    private void commitRecord(HeldRoom held, String path, String fileId) {
        final String fileUrl = IPHost.getFastDfsUrl() + "/" + fileId;
        CreateMessageRequest request = new CreateMessageRequest();
        request.setGroupUri(held.key);
        request.setOwner(held.userName);
        request.setFileUrl(fileUrl);
        // Duration in ms: the recording controller encodes at a constant RECORD_KBPS.
        request.setFileSize(String.valueOf(new File(path).length() * 8 / RECORD_KBPS));
        RecordBusiness.createTalkGroupMessage(request)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> MessageProxy.sendCommitRecordResultBroadcast(mContext, fileUrl, response.getCode()),
                        error -> {
                            LogUtils.ELog(error);
                            MessageProxy.sendCommitRecordResultBroadcast(mContext, fileUrl,
                                    error instanceof HttpException ? ((HttpException) error).code() : -1);
                        });
    }

    public String generateListString(List<?> list) {
        return new Gson().toJson(list);
    }

    public List<POCMemberInfo> generateStringToList(String memberString) {
        if (memberString == null || memberString.isEmpty()) {
            return null;
        }
        return new Gson().fromJson(memberString, new TypeToken<List<POCMemberInfo>>() {
        }.getType());
    }

    /** A room the app joined, with what it takes to join it again; its events become notices. */
    private class HeldRoom implements POCRoom.RoomEvent {
        final long roomId;
        final String key;
        final String userName;
        final int createFlag;
        POCRoom room;

        HeldRoom(long roomId, String userName, int createFlag) {
            this.roomId = roomId;
            this.key = String.valueOf(roomId);
            this.userName = userName;
            this.createFlag = createFlag;
        }

        /** This user holds the floor: granted (9010) and still its speaker (not handed over). */
        boolean holdsFloor() {
            return room.getCurrTBCPStatus() == Constants.ROOM_TBCP_REQUEST_SUCCESS && userName.equals(room.getCurrTBCPUser());
        }

        private List<String> members() {
            List<String> list = room == null ? null : room.getMemberList();
            return list == null ? new ArrayList<String>() : new ArrayList<>(list);
        }

        @Override
        public void onRoom(long roomId, int code, String error) {
            LogUtils.DLog(TAG, "onRoom " + roomId + " code: " + code + " " + error);
            switch (code) {
                case Constants.ROOM_JOIN_SUCCESS:
                    room.setJoined(true);
                    MessageProxy.sendMeIncomingRoom(mContext, members(), key);
                    MessageProxy.sendUserChanged(mContext, key, members(), code);
                    break;
                case Constants.ROOM_LEAVE_SUCCESS:
                case Constants.ROOM_DESTROY_SUCCESS:
                    room.setJoined(false);
                    ROOMS.remove(key, this);
                    if (code == Constants.ROOM_LEAVE_SUCCESS) {
                        MessageProxy.sendSelfLeaveEvent(mContext, key, members());
                    }
                    MessageProxy.sendUserChanged(mContext, key, members(), code);
                    break;
                case Constants.ROOM_SEVER_CONNECT_FAILED:
                case Constants.ROOM_SEVER_DISCONNECT:
                case Constants.ROOM_SERVER_LOAD_FAILED:
                case Constants.ROOM_SERVER_TOKEN_ERROR:
                    room.setJoined(false);
                    MessageProxy.sendUserChanged(mContext, key, members(), code);
                    break;
                case Constants.ROOM_OTHER_USER_INCOMING:
                    MessageProxy.sendUserIncomeOrLeave(mContext, key, error, Constants.ROOM_JOIN_SUCCESS);
                    break;
                case Constants.ROOM_OTHER_USER_LEFT:
                    MessageProxy.sendUserIncomeOrLeave(mContext, key, error, Constants.ROOM_LEAVE_SUCCESS);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTBCP(int status, String ownerUser) {
            if (status == Constants.ROOM_OTHER_TBCP_REQUEST_SUCCESS || status == Constants.ROOM_OTHER_TBCP_RELEASE_SUCCESS) {
                MessageProxy.sendUserChanged(mContext, key, members(), status);
            }
            Intent intent = new Intent(PocBroadReceiver.ACTION);
            intent.setPackage(mContext.getPackageName());
            intent.putExtra(PocBroadReceiver.FLAG, PocBroadReceiver.FLAG_POC_CONVERATION_TBCP_STATUS);
            intent.putExtra(PocBroadReceiver.STATUS, status);
            intent.putExtra(MessageProxy.USER_ID, ownerUser);
            intent.putExtra(MessageProxy.ROOM_ID, key);
            intent.putExtra(PocBroadReceiver.MEMBER_INFO, generateListString(members()));
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onRecord(String mp3RecordUri) {
            // A record the server made: reported only; upload and commit are for the recorder's files.
            MessageProxy.sendRecordCompletedBroadcast(mContext, key, mp3RecordUri);
        }
    }
}
