/*
 * Turns room, member, recording, call and session changes into signals for the rest of the app.
 * The broadcast senders each build a fresh Intent with the shared service action and a "flag"
 * extra, and send it through the caller's Context. Member lists are flattened by
 * POCClient.generateListString into one "member_info" string that receivers must parse. The
 * EventBus senders post to the default bus, while generateGroupEvent only builds an event and
 * leaves posting to its caller. Nothing is kept between calls except the constant extra keys,
 * which senders and receivers must agree on.
 */
package com.ralvalor.poc.sdk.business;

import android.content.Context;
import android.content.Intent;

import com.ralvalor.poc.common.event.CancelNotification;
import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.sdk.POCClient;
import com.ralvalor.poc.sdk.bean.POCMemberInfo;
import com.ralvalor.poc.sdk.business.bean.POCCallMessage;
import com.ralvalor.poc.sdk.config.Constants;
import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;
import com.ralvalor.poc.sdk.event.GroupEvent;
import com.ralvalor.poc.sdk.event.GroupListEvent;
import com.ralvalor.poc.sdk.event.UpdateNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Static helpers that notify the rest of the app. Most send a broadcast with action
 * "com.ralvalor.poc.service" to this app's own package, and the int "flag" extra tells receivers which
 * kind of notice it is. The others post EventBus events.
 */
public class MessageProxy {

    /**
     * Extra keys read by broadcast receivers; ROOM_ID's value "roomId" also matches the literal
     * key used in sendMeIncomingRoom.
     */
    public static final String USER_ID = "userId";
    public static final String ROOM_ID = "roomId";

    /**
     * Wraps the caller's list in a GroupListEvent and posts it, so subscribers see that same list
     * rather than a copy made here.
     */
    public static void sendGetPocAllRoom(ArrayList<DBGroupEntity> mList) {
        GroupListEvent groupListEvent = new GroupListEvent(mList);
        EventBus.getDefault().post(groupListEvent);
    }

    public static final String POC_GROUP = "poc_group";

    public static final String GROUP_EVENT_TYPE = "group_event_type";


    /**
     * Sends the same payload as the three-argument sendUserChanged, but under the self-leave flag
     * and with GROUP_EVENT_TYPE fixed at 0, the leave value.
     */
    public static void sendSelfLeaveEvent(Context context, String roomId, List<String> mList) {
        Intent intent = new Intent("com.ralvalor.poc.service");
        // Limiting the broadcast to this app's package keeps room ids and member lists away from
        // receivers in other apps.
        intent.setPackage(context.getPackageName());
        intent.putExtra(ROOM_ID, roomId);
        String memeberString = POCClient.getInstance().generateListString(mList);

        intent.putExtra("flag", PocBroadReceiver.UPDATE_POC_CONVERSION_SELF_LEAVE);
        intent.putExtra("member_info", memeberString);
        // 0:离开，1：加入
        intent.putExtra(GROUP_EVENT_TYPE, 0);
        context.sendBroadcast(intent);
    }

    public static void sendUserChanged(Context context, String roomId, List<String> mList) {
        Intent intent = new Intent("com.ralvalor.poc.service");
        intent.setPackage(context.getPackageName());
        intent.putExtra(ROOM_ID, roomId);
        String memeberString = POCClient.getInstance().generateListString(mList);

        // The flag here is a bare number and the broadcast carries no GROUP_EVENT_TYPE or
        // room_user_behavior extras, so receivers can only tell it from the four-argument overload
        // by flag.
        intent.putExtra("flag", 1011);
        intent.putExtra("member_info", memeberString);
        context.sendBroadcast(intent);
    }

    /**
     * Reports a room state change by turning result_action into two extras: GROUP_EVENT_TYPE (0, 1
     * or 2) and room_user_behavior.
     */
    public static void sendUserChanged(Context context, String roomId, List<String> mList, int result_action) {
        Intent intent = new Intent("com.ralvalor.poc.service");
        intent.setPackage(context.getPackageName());
        intent.putExtra(ROOM_ID, roomId);
        String memeberString = POCClient.getInstance().generateListString(mList);

        intent.putExtra("flag", PocBroadReceiver.UPDATE_POC_GROUP_EVENT_CHANGED);
        intent.putExtra("member_info", memeberString);
        // maps the server result code to the group event type and member behavior
        int group_event_type = 0;
        int action = 0;
        // Example: ROOM_JOIN_SUCCESS gives type 1 and behavior 1, and ROOM_LEAVE_SUCCESS gives
        // type 1 and behavior 0. A code not listed falls to default and keeps 0 and 0, the same
        // pair as ROOM_DESTROY_SUCCESS, so receivers cannot tell the two apart.
        switch (result_action) {
            case Constants.ROOM_SEVER_CONNECT_FAILED:
                group_event_type = 0;
                action = Constants.ROOM_SEVER_CONNECT_FAILED;
                break;
            case Constants.ROOM_JOIN_SUCCESS:
                group_event_type = 1;
                action = 1;
                break;
            case Constants.ROOM_LEAVE_SUCCESS:
                group_event_type = 1;
                action = 0;
                break;
            case Constants.ROOM_DESTROY_SUCCESS:
                group_event_type = 0;
                action = 0;
                break;
            case Constants.ROOM_OTHER_TBCP_REQUEST_SUCCESS:
                group_event_type = 2;
                action = 0;
                break;
            case Constants.ROOM_OTHER_TBCP_RELEASE_SUCCESS:
                group_event_type = 1;
                action = 0;
                break;
            // Disconnect and load failure both report the connect-failed code as behavior, so
            // receivers treat them like a failed connect; only the token error passes its own code
            // through.
            case Constants.ROOM_SEVER_DISCONNECT:
                group_event_type = 0;
                action = Constants.ROOM_SEVER_CONNECT_FAILED;
                break;
            case Constants.ROOM_SERVER_LOAD_FAILED:
                group_event_type = 0;
                action = Constants.ROOM_SEVER_CONNECT_FAILED;
                break;
            case Constants.ROOM_SERVER_TOKEN_ERROR:
                group_event_type = 0;
                action = Constants.ROOM_SERVER_TOKEN_ERROR;
                break;
            default:
                break;
        }
        intent.putExtra(GROUP_EVENT_TYPE, group_event_type);
        intent.putExtra("room_user_behavior", action);

        context.sendBroadcast(intent);
    }

    /**
     * Announces a single user, passed as is without list formatting. Only ROOM_JOIN_SUCCESS gives
     * behavior 1; leave and every other code give 0.
     */
    public static void sendUserIncomeOrLeave(Context context, String roomId, String user, int result_action) {
        Intent intent = new Intent("com.ralvalor.poc.service");
        intent.setPackage(context.getPackageName());
        intent.putExtra(ROOM_ID, roomId);
        intent.putExtra("member_info", user);
        int action = 0;
        switch (result_action) {
            case Constants.ROOM_JOIN_SUCCESS:
                action = 1;
                break;
            case Constants.ROOM_LEAVE_SUCCESS:
                action = 0;
                break;
            default:
                break;
        }
        intent.putExtra("flag", PocBroadReceiver.FLAG_USER_INCOME_OR_LEAVE);
        intent.putExtra("room_user_behavior", action);
        context.sendBroadcast(intent);
    }

    /**
     * Puts the room id under the literal "roomId", which equals ROOM_ID, so receivers can read it
     * with the shared constant.
     */
    public static void sendMeIncomingRoom(Context context, List<String> mList, String roomId) {
        Intent intent = new Intent("com.ralvalor.poc.service");
        intent.setPackage(context.getPackageName());
        String memeberString = POCClient.getInstance().generateListString(mList);
        intent.putExtra("flag", PocBroadReceiver.FLAG_ME_INCOMING_ROOM);
        intent.putExtra("member_info", memeberString);
        intent.putExtra("roomId", roomId);
        context.sendBroadcast(intent);
    }

    /**
     * The broadcast carries only the rebind flag and no other data.
     */
    public static void reBindService(Context context) {
        Intent intent = new Intent("com.ralvalor.poc.service");
        intent.setPackage(context.getPackageName());
        intent.putExtra("flag", PocBroadReceiver.FLAG_REBIND_SERVICE);
        context.sendBroadcast(intent);
    }

    /**
     * 取消 Notification bar  通知
     */
    public static void sendNotificationStaus(boolean canceled) {
        // Posts the boolean as given; the receiving subscriber decides whether the notification is
        // removed or restored.
        CancelNotification cn = new CancelNotification(canceled);
        EventBus.getDefault().post(cn);

    }

    public static final String SWITCH_MUTE_STATUS = "switch_mute_status";

    /**
     * 模式改变时通知壳
     */
    public static void sendSwitchMuteStatus(boolean isVoiceModel) {
        // This uses a separate action and the global context rather than a caller's context, so
        // receivers of "com.ralvalor.poc.service" do not see it.
        Intent intent = new Intent();
        // The action differs from the shared service action, so receivers must register for this
        // action to get the mute state.
        intent.setAction("action_poc_switch_mute_status");
        intent.putExtra(SWITCH_MUTE_STATUS, isVoiceModel);
        intent.setPackage(GlobalContext.getContext().getPackageName());
        GlobalContext.getContext().sendBroadcast(intent);

    }

    /**
     * Posts the speaking state and the call message together in one UpdateNotification.
     */
    public static void updateNotificationCallMessage(Context context, POCCallMessage pocCallMessage, boolean isSpeaking) {
        UpdateNotification un = new UpdateNotification(isSpeaking, pocCallMessage);
        EventBus.getDefault().post(un);
    }

    /**
     * Reuses the UpdateNotification type with only false and no call message, so subscribers must
     * handle an event without message data.
     */
    public static void notifyUserLogOut() {
        UpdateNotification un = new UpdateNotification(false);
        EventBus.getDefault().post(un);
    }

    /**
     * Only assembles the event: type is stored as the position and eventType as the event type,
     * and the caller must post or otherwise deliver the result.
     */
    public static GroupEvent generateGroupEvent(int code, int type, String roomId, int eventType, String memeberids, Map<String, POCMemberInfo> userInfos) {
        GroupEvent groupEvent = new GroupEvent();
        groupEvent.setCode(code);
        groupEvent.setPosition(type);
        groupEvent.setRoomId(roomId);
        groupEvent.setEventTyep(eventType);
        groupEvent.setUserInfo(userInfos);
        groupEvent.setMembers(memeberids);
        return groupEvent;
    }

    /**
     * MP3_RECORD_URI is reused for the local recording, the uploaded file and the commit URL;
     * UPLOAD_MP3_EOORCODE carries both the upload result and the commit request code.
     */
    public static final String MP3_RECORD_URI = "mp3_record_uri";
    public static final String UPLOAD_MP3_FILEID = "mp3_upload_fileid";
    public static final String UPLOAD_MP3_EOORCODE = "mp3_record_error";

    /**
     * 录音完成，语音文件生成后发送广播
     */
    public static void sendRecordCompletedBroadcast(Context context, String roomId, String amrUrl) {
        Intent intent = new Intent("com.ralvalor.poc.service");
        intent.setPackage(context.getPackageName());
        intent.putExtra(ROOM_ID, roomId);
        intent.putExtra("flag", PocBroadReceiver.CUSTOM_RECORD_COMPLETED);
        intent.putExtra(MP3_RECORD_URI, amrUrl);
        // "Behavior" repeats the flag value, so receivers that read either key get the same code.
        intent.putExtra("Behavior", PocBroadReceiver.CUSTOM_RECORD_COMPLETED);
        context.sendBroadcast(intent);
    }

    /**
     * 语音文件上传 结果。
     */
    public static void sendUploadRecordResultBroadcast(Context context, String remoteFileId, String mp3Url, int remoteResultCode) {
        // Upload results carry no room id; receivers must match them to a recording by file id or
        // URL.
        Intent intent = new Intent("com.ralvalor.poc.service");
        intent.setPackage(context.getPackageName());
        intent.putExtra(UPLOAD_MP3_FILEID, remoteFileId);
        intent.putExtra("flag", PocBroadReceiver.CUSTOM_RECORD_UPLOAD_COMPLETED);
        intent.putExtra(MP3_RECORD_URI, mp3Url);
        intent.putExtra(UPLOAD_MP3_EOORCODE, remoteResultCode);
        intent.putExtra("Behavior", PocBroadReceiver.CUSTOM_RECORD_UPLOAD_COMPLETED);
        context.sendBroadcast(intent);
    }

    /**
     * 语音文件提交结果，发送广播
     */
    public static void sendCommitRecordResultBroadcast(Context context, String commitUrl, int requestCode) {
        Intent intent = new Intent("com.ralvalor.poc.service");
        intent.setPackage(context.getPackageName());
        // The commit request code travels under the error-code key, so receivers read it as the
        // commit result.
        intent.putExtra("flag", PocBroadReceiver.CUSTOM_RECORD_COMMIT_COMPLETED);
        intent.putExtra(MP3_RECORD_URI, commitUrl);
        intent.putExtra(UPLOAD_MP3_EOORCODE, requestCode);
        intent.putExtra("Behavior", PocBroadReceiver.CUSTOM_RECORD_COMMIT_COMPLETED);
        context.sendBroadcast(intent);
    }


}
