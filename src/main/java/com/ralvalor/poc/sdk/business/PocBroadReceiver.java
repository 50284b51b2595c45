/*
 * Receives system connectivity changes and the SDK's own service broadcasts on one registered
 * instance and turns them into events for the UI layer. For a connectivity broadcast it compares
 * the new active network with the type and NetworkInfo kept from the previous broadcast. That
 * comparison may start a channel reconnect through POCClient, and a NetWorkConnectEvent is posted
 * on EventBus 1300 ms later. Every other action is treated as a service notice: the int extra FLAG
 * picks which event is built from the userId, roomId and member_info extras and handed to
 * POCUiKitProxyImpl. registerPushReceiver and unregisterPushReceiver add and remove the static
 * pocBroadReceiver through the application context, guarded by isRegister.
 */
package com.ralvalor.poc.sdk.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;

import com.ralvalor.poc.common.event.NetWorkConnectEvent;
import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.common.utils.UiUtils;
import com.ralvalor.poc.sdk.POCClient;
import com.ralvalor.poc.sdk.config.Constants;
import com.ralvalor.poc.sdk.event.POCConverationTbcpStatusEvent;
import com.ralvalor.poc.sdk.event.POCConversationMeIncomeRoom;
import com.ralvalor.poc.sdk.event.POCConversationUserChangeEvent;
import com.ralvalor.poc.sdk.event.POCMemberEvent;
import com.ralvalor.poc.sdk.event.POCSelfLeaveEvent;
import com.ralvalor.poc.sdk.proxy.POCUiKitProxyImpl;

import org.greenrobot.eventbus.EventBus;

public class PocBroadReceiver extends BroadcastReceiver {
    public static final String TAG = "PocBroadReceiver";

    /**
     * This is the instance that registerPushReceiver registers, so its instance fields, such as
     * lastNetworkInfo, carry over from one broadcast to the next.
     */
    public static PocBroadReceiver pocBroadReceiver = new PocBroadReceiver();

    public  static final String ACTION = "com.ralvalor.poc.service";


    public  static final String ACTION_NET_CHANGED = "android.net.conn.CONNECTIVITY_CHANGE";


    /**
     * Intent extra holding the int code that onReceive switches on; a missing extra reads as -1,
     * which matches no case.
     */
    public static final String FLAG = "flag";

    public static final String MEMBER_INFO = "member_info";

    public static final String STATUS = "status";


    public static final String BEHAVIOR = "Behavior";


    public static final String INTENT_KEY_LOGIN_MUTEX = "login_mutex";

    public static final String INTENT_KEY_NET_CHANGED = "net_changed";

    public static final String STATUS_ROOM_USER_LEAVE_OR_JOIN = "room_user_behavior";

    public static final String MP3_RECORD_URI = "mp3_record_uri";

    public static final String UPLOAD_MP3_FILEID = "mp3_upload_fileid";

    public static final String UPLOAD_MP3_EOORCODE = "mp3_record_error";

    /**
     * UPDATE_POC_CONVERSION_STATUS and ROOM_OTHER_RELEASE_TBCP_SUCCESS share the value 1; only
     * UPDATE_POC_CONVERSION_STATUS is a case in onReceive, so a FLAG of 1 is handled as a TBCP
     * status update.
     */
    public static final int UPDATE_POC_CONVERSION_STATUS = 1;
    public static final int ROOM_OTHER_REQUEST_TBCP_SUCCESS = 2;
    public static final int ROOM_OTHER_RELEASE_TBCP_SUCCESS = 1;


    //释放TBCP 控权成功
    public static final int ROOM_RELEASE_TBCP_SUCCESS = 1005;
    //释放TBCP 控权失败
    public static final int ROOM_RELEASE_TBCP_FAILED = 1006;
    //获取TBCP 控权成功
    public static final int ROOM_REQUEST_TBCP_SUCCESS = 1007;
    //获取TBCP 控权失败
    public static final int ROOM_REQUEST_TBCP_FAILED = 1008;
    //会话中用户状态改变，上线或者下线
    public static final int UPDATE_POC_CONVERSION_USER_CHANGED = 1009;

    public static final int UPDATE_POC_GROUP_EVENT_CHANGED = 1010;

    public static final int UPDATE_POC_CONVERSION_SELF_LEAVE = 1011;
    public static final int FLAG_NET_CHANGED = 1012;
    public static final int FLAG_REBIND_SERVICE = 1013;
    public static final int FLAG_POC_CONVERATION_TBCP_STATUS = 1014;
    public static final int FLAG_ME_INCOMING_ROOM = 1016;

    public static final int FLAG_USER_INCOME_OR_LEAVE = 1015;
    public static final int FLAG_CLOSE_CURRENT_GROUP = 1017;


    /**
     * Join and leave status values; onReceive puts 0 on the self-leave event, and 0 is also the
     * default join/leave status read from intents.
     */
    public static final int ROOM_USER_LEAVE_SUCCESS = 0;
    public static final int ROOM_USER_JOIN_SUCCESS = 1;
    public static boolean isRegister = false;



    /**
     * These codes arrive in the FLAG extra for the recording steps; their data is read from the
     * MP3_RECORD_URI, UPLOAD_MP3_FILEID and UPLOAD_MP3_EOORCODE extras.
     */
    public static final int CUSTOM_RECORD_COMPLETED = 2001; //录音结束的时候
    public static final int CUSTOM_RECORD_UPLOAD_COMPLETED = 2002; //上传完成
    public static final int CUSTOM_RECORD_COMMIT_COMPLETED = 2003; //提交完成

    @Override
    public void onReceive(Context context, Intent intent){

        // The connectivity action is checked first; any other action goes to the FLAG switch
        // below.
        if (intent.getAction().equals(ACTION_NET_CHANGED)) {
            ConnectivityManager systemService = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netWorkState=systemService.getActiveNetworkInfo();
            boolean netStatus=false;
            // Reset on each broadcast so the reconnect flag reflects only this change.
            isReconectChannel=false;
            try {
                lastTime=System.currentTimeMillis();
                if (netWorkState != null && netWorkState.isConnected()) {
                    LogUtils.ILog("netWorkStatus:"+netWorkState.getType()+", typeName:"+netWorkState.getTypeName()+",currentNetState: "+currentNetState);
                    // Worked case: after start currentNetState is -1, so the first connected
                    // network always differs and sets a reconnect; a second broadcast for the same
                    // type and type name sets nothing; a switch from Wi-Fi to mobile data sets it
                    // again.
                    int netWorkType = netWorkState.getType();
                    netStatus=true;
                    // 网络类型变化时需要重连通道
                    if (netWorkType != currentNetState || (lastNetworkInfo !=null  &&!lastNetworkInfo.getTypeName().equals(netWorkState.getTypeName()))) {
                         isReconectChannel=true;
                         LogUtils.DLog(TAG,"currentProcess: "+ UiUtils.getCurrentProcessName(context));
                        // The reconnect is started only when Constants.isViewExist is false and
                        // the code runs in the main app process, whose name equals the package
                        // name; otherwise only the flag is set for the event.
                        if(!Constants.isViewExist &&  UiUtils.getCurrentProcessName(context).equals(context.getPackageName())){
                            LogUtils.ILog("start  POCClient.handleNetConnectSuccess():");
                            POCClient.handleNetConnectSuccess();
                        }
                    }
                    currentNetState =netWorkType;
                }
                else {
                    LogUtils.ILog("netWorkStatus disconnect");
                    // -1 marks no connection, so the next connected broadcast of any type counts
                    // as a change.
                    currentNetState =-1;
                }
            }catch (Exception e){
                LogUtils.ELog(TAG,e.getLocalizedMessage());
            }
            // This is stored even when the try block threw, so the next comparison uses this
            // broadcast's network, which is null when disconnected.
            lastNetworkInfo = netWorkState;
            LogUtils.ILog(TAG+": "+ netStatus);
            boolean finalNetStatus = netStatus;
            // Read now: a later broadcast resets the field before this task runs.
            final boolean reconnectChannel = isReconectChannel;

            // Handler() binds to the receiving thread's looper, normally the main thread for a
            // receiver registered without a handler; the event carries the connection state and
            // reconnect flag captured above.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NetWorkConnectEvent event = new NetWorkConnectEvent(finalNetStatus);
                    event.setAvailable(reconnectChannel);
                    EventBus.getDefault().post(event);
                }
            },1300);

        }else{
            String userID = intent.getStringExtra("userId");
            String roomId = intent.getStringExtra("roomId");
            String onLineMemberInfo = intent.getStringExtra(MEMBER_INFO);
            int userBehavior;
            int status;
            POCMemberEvent pocMemberEvent = new POCMemberEvent();
            // A FLAG value that matches no case does nothing.
            switch (intent.getIntExtra(FLAG,-1)){
                // Both codes build the same TBCP status event; STATUS and BEHAVIOR default to -1
                // when absent.
                case UPDATE_POC_CONVERSION_STATUS:
                case FLAG_POC_CONVERATION_TBCP_STATUS: {
                    status = intent.getIntExtra(STATUS, -1);
                    userBehavior = intent.getIntExtra(BEHAVIOR, -1);
                    POCConverationTbcpStatusEvent mTbcpMessage = new POCConverationTbcpStatusEvent();
                    mTbcpMessage.setRoomId(roomId);
                    mTbcpMessage.setUserId(userID);
                    mTbcpMessage.setStatus(status);
                    mTbcpMessage.setUserBehavior(userBehavior);
                    mTbcpMessage.setOnLineMemberList(onLineMemberInfo);
                    POCUiKitProxyImpl.getInstance().notifyTBCPEvent(mTbcpMessage);
                    break;
                }
                case UPDATE_POC_CONVERSION_USER_CHANGED:
                    pocMemberEvent.setMemberInfos(onLineMemberInfo);
                    pocMemberEvent.setRoomId(roomId);
                    POCUiKitProxyImpl.getInstance().notifyMemberEvent(pocMemberEvent);
                    break;
                case FLAG_USER_INCOME_OR_LEAVE: {
                    POCConversationUserChangeEvent event = new POCConversationUserChangeEvent();
                    event.setRoomId(roomId);
                    // Here the member_info extra serves as the id of the user who joined or left;
                    // the join/leave status defaults to 0, ROOM_USER_LEAVE_SUCCESS.
                    event.setUserId(onLineMemberInfo);
                    event.setStatus(intent.getIntExtra(STATUS_ROOM_USER_LEAVE_OR_JOIN, 0));
                    POCUiKitProxyImpl.getInstance().notifyUserChanged(event);
                    break;
                }
                // This case builds the same event type as the user-changed case, adding the group
                // event type as status and the join/leave extra as behavior, both defaulting to 0.
                case UPDATE_POC_GROUP_EVENT_CHANGED:
                    pocMemberEvent.setMemberInfos(onLineMemberInfo);
                    pocMemberEvent.setRoomId(roomId);
                    pocMemberEvent.setStatus(intent.getIntExtra("group_event_type",0));
                    pocMemberEvent.setUserBehavior(intent.getIntExtra(STATUS_ROOM_USER_LEAVE_OR_JOIN,0));
                    POCUiKitProxyImpl.getInstance().notifyMemberEvent(pocMemberEvent);
                    break;
                case UPDATE_POC_CONVERSION_SELF_LEAVE:
                    POCSelfLeaveEvent selfLeaveEvent = new POCSelfLeaveEvent(roomId);
                    selfLeaveEvent.setStatus(ROOM_USER_LEAVE_SUCCESS);
                    POCUiKitProxyImpl.getInstance().notifySelfLeave(selfLeaveEvent);
                    break;
                case FLAG_REBIND_SERVICE: // 用户重连service
                    POCClient.getInstance().bindService();
                    break;
                case FLAG_ME_INCOMING_ROOM:
                    POCConversationMeIncomeRoom pocConversationMeIncomeRoom = new POCConversationMeIncomeRoom();
                    pocConversationMeIncomeRoom.setMemberInfos(intent.getStringExtra(MEMBER_INFO));
                    pocConversationMeIncomeRoom.setRoomId(roomId);
                    POCUiKitProxyImpl.getInstance().notifyMeIncomeRoom(pocConversationMeIncomeRoom);
                    break;
                case CUSTOM_RECORD_COMPLETED:

                    LogUtils.DLog(TAG,"广播：录音结束");
                    POCUiKitProxyImpl.getInstance().notifyRecordComplete(roomId,intent.getStringExtra(MP3_RECORD_URI));
                    break;
                case CUSTOM_RECORD_UPLOAD_COMPLETED:
                    LogUtils.DLog(TAG,"广播：上传录音结束");
                    // The upload result carries the recording URI, the uploaded file id and an
                    // error code that defaults to 0 when absent.
                    POCUiKitProxyImpl.getInstance().notifyRecordUploadResult(
                            intent.getStringExtra(MP3_RECORD_URI),
                            intent.getStringExtra(UPLOAD_MP3_FILEID),
                            intent.getIntExtra(UPLOAD_MP3_EOORCODE,0));
                    break;
                case CUSTOM_RECORD_COMMIT_COMPLETED:
                    LogUtils.DLog(TAG, "广播：提交录音结束");
                    POCUiKitProxyImpl.getInstance().notifyRecordCommitResult(
                            intent.getStringExtra(MP3_RECORD_URI),
                            intent.getIntExtra(UPLOAD_MP3_EOORCODE, 0));
                    break;

            }
        }
    }

    public static void registerPushReceiver(Context context){
            // isRegister is set before registering, so a registration that throws still leaves it
            // true, and later calls return early until unregisterPushReceiver resets it.
            if(isRegister) return;
            isRegister=true;
            try{
                //注册消息通知的广播接收器
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION);
                filter.addAction(ACTION_NET_CHANGED);
                // Android 13+ asks whether the receiver is exported; the SDK's notices stay in the app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Registering on the application context ties the receiver to the app's
                    // lifetime rather than to the calling component.
                    context.getApplicationContext().registerReceiver(pocBroadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Before that it is exported: only senders holding the app's own signature
                    // permission (the SDK's manifest declares it) and the system reach it.
                    context.getApplicationContext().registerReceiver(pocBroadReceiver, filter,
                            context.getPackageName() + ".permission.POC_RECEIVER", null);
                }
            }catch (Exception e){
                LogUtils.ELog(e);
            }
    }


    public static void unregisterPushReceiver(Context context){
        // The flag is cleared first, so registerPushReceiver can register again even if
        // unregistering fails; unregistering a receiver that is not registered throws
        // IllegalArgumentException, which is caught and logged.
        isRegister = false;
        try{
            if (pocBroadReceiver!= null){
                context.getApplicationContext().unregisterReceiver(pocBroadReceiver);
            }
        }catch (Exception e){
            LogUtils.ELog(e);
        }
    }

    private long lastTime = System.currentTimeMillis();
    /**
     * Set true only when a connected network differs in type or type name from the previous one.
     */
    private boolean isReconectChannel=false;
    /**
     * Active network from the previous connectivity broadcast, null before the first one or after
     * a disconnect; compared by type name.
     */
    public NetworkInfo lastNetworkInfo;
    /**
     * Static type of the last connected network, -1 when none; unlike lastNetworkInfo it is shared
     * by every instance.
     */
    public static int currentNetState = -1;

}
