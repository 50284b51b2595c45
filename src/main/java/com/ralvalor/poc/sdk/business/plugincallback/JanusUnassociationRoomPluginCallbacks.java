/*
 * Runs room queries over a plugin handle that has no media. success stores the handle and tells
 * the room it is attached. Each public query goes through query, which turns the plugin's
 * synchronous reply into an onRoomStatus call with the matching success or failure code.
 * Asynchronous events reaching onMessage are only logged, and onDetached drops the handle so later
 * queries fail at once.
 */
package com.ralvalor.poc.sdk.business.plugincallback;

import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.sdk.business.POCRoom;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.IJanusPluginCallbacks;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.IPluginHandleSendMessageCallbacks;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.JanusPluginHandleWithWebrtc;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.JanusSupportedPluginPackages;
import com.ralvalor.poc.sdk.config.Constants;
import com.ralvalor.poc.sdk.config.JanusApi;

import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * A handle without media for queries about rooms the user is not in: exists, list, participants
 * and forwarders. Each reply is reported to the room as its success or failure code.
 */
public class JanusUnassociationRoomPluginCallbacks implements IJanusPluginCallbacks {
    private static final String TAG = "JanusUnassociation";
    private JanusPluginHandleWithWebrtc handle = null;
    private final POCRoom pocRoom;
    /**
     * Used by listRooms for its status report and by the error log; the other queries report under
     * the room id passed to them.
     */
    private final long roomId;
    private final String userName;

    public JanusUnassociationRoomPluginCallbacks(long roomId, String userName, POCRoom pocRoom) {
        this.roomId = roomId;
        this.userName = userName;
        this.pocRoom = pocRoom;
    }

    public void existRoom(long roomId) {
        // Example: a reply {"error_code":…, "error":"no such room"} reports ROOM_EXIST_FAILED with
        // the error text.
        query(roomId, JanusApi.existRoom(roomId), Constants.ROOM_EXIST_SUCCESS, Constants.ROOM_EXIST_FAILED);
    }

    public void listRooms() {
        // The list is not tied to a room, so its status goes out under this handle's own roomId.
        query(roomId, JanusApi.listRooms(), Constants.ROOM_LIST_SUCCESS, Constants.ROOM_LIST_FAILED);
    }

    public void listParticipants(long roomId) {
        query(roomId, JanusApi.listParticipants(roomId), Constants.ROOM_LIST_PARTICIPANTS_SUCCESS,
                Constants.ROOM_LIST_PARTICIPANTS_FAILED);
    }

    public void listforwarders(long roomId, String secret) {
        query(roomId, JanusApi.listForwarders(roomId, secret), Constants.ROOM_LIST_FORWARDERS_SUCCESS,
                Constants.ROOM_LIST_FORWARDERS_FAILED);
    }

    /**
     * A reply with error_code reports the failure code with the error text; any other reply the
     * success code with the whole reply. Without a handle the failure code is reported at once.
     */
    private void query(final long roomId, final JSONObject message, final int success, final int failure) {
        // True before success and after onDetached.
        if (handle == null) {
            pocRoom.onRoomStatus(roomId, failure, "not attached");
            return;
        }
        // A detached handle calls onCallbackError below, so the failure code is reported in that
        // case too.
        handle.sendMessage(new IPluginHandleSendMessageCallbacks() {
            @Override
            public void onSuccessSynchronous(JSONObject obj) {
                // The plugin's data decides between success and failure; both outcomes reach the
                // room keyed by the same roomId.
                if (obj.has("error_code")) {
                    pocRoom.onRoomStatus(roomId, failure, obj.optString("error"));
                } else {
                    pocRoom.onRoomStatus(roomId, success, obj.toString());
                }
            }

            @Override
            public void onSuccesAsynchronous() {
            }

            @Override
            public JSONObject getMessage() {
                return message;
            }

            @Override
            public void onCallbackError(String error) {
                pocRoom.onRoomStatus(roomId, failure, error);
            }
        });
    }

    @Override
    public void success(JanusPluginHandleWithWebrtc handle) {
        this.handle = handle;
        // Queries can be sent only after this point.
        pocRoom.attachSuccess();
    }

    @Override
    public void onMessage(JSONObject msg, JSONObject jsep) {
        LogUtils.DLog(TAG, "onMessage: " + msg);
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

    @Override
    public void onData(Object data) {
    }

    @Override
    public void onCleanup() {
    }

    @Override
    public void onDetached() {
        // From here on, query reports "not attached" without sending.
        handle = null;
    }

    @Override
    public JanusSupportedPluginPackages getPlugin() {
        return JanusSupportedPluginPackages.JANUS_POC_ROOM;
    }

    @Override
    public void onCallbackError(String error) {
        // Handle-level errors are only logged; unlike query failures, they are not reported to the
        // room.
        LogUtils.ELog(TAG, "user " + userName + " room " + roomId + ": " + error);
    }
}
