package com.ralvalor.poc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.sdk.business.MessageProxy;
import com.ralvalor.poc.sdk.business.PocBroadReceiver;
import com.ralvalor.poc.sdk.event.POCConverationTbcpStatusEvent;
import com.ralvalor.poc.sdk.event.POCConversationMeIncomeRoom;
import com.ralvalor.poc.sdk.event.POCConversationUserChangeEvent;
import com.ralvalor.poc.sdk.event.POCMemberEvent;
import com.ralvalor.poc.sdk.event.POCSelfLeaveEvent;
import com.ralvalor.poc.sdk.proxy.IPOCAbstractRoomEventCallBack;
import com.ralvalor.poc.sdk.proxy.IPOCRecordCallBack;
import com.ralvalor.poc.sdk.proxy.POCUiKitProxyImpl;
import com.ralvalor.poc.sdk.record.fdfs.IFdfsService;
import com.ralvalor.poc.sdk.record.fdfs.ThreadPoolManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 1 and 4: the SDK's start and the broadcasts it turns into the app's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class POCClientTest {
    static {
        // Robolectric binds the SDK service from the manifest, as Android does.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> seen = new CopyOnWriteArrayList<>();

    final IPOCAbstractRoomEventCallBack rooms = new IPOCAbstractRoomEventCallBack() {
        @Override
        public void onSelfLeaveRoomCallBack(POCSelfLeaveEvent e) {
            seen.add("leave " + e.getRoomId());
        }

        @Override
        public void onTBCPEventCallBack(POCConverationTbcpStatusEvent e) {
            seen.add("tbcp " + e.getRoomId() + " " + e.getUserId() + " " + e.getStatus());
        }

        @Override
        public void onMeIncomeRoomCallBack(POCConversationMeIncomeRoom e) {
            seen.add("me " + e.getRoomId() + " " + e.getMemberInfos());
        }

        @Override
        public void onMemberEventCallBack(POCMemberEvent e) {
            seen.add("member " + e.getRoomId() + " " + e.getMemberInfos() + " " + e.getStatus() + " " + e.getUserBehavior());
        }

        @Override
        public void onUserChangedCallBack(POCConversationUserChangeEvent e) {
            seen.add("user " + e.getRoomId() + " " + e.getUserId() + " " + e.getStatus());
        }
    };

    final IPOCRecordCallBack records = new IPOCRecordCallBack() {
        @Override
        public void onRecordCompleted(String result, String msg) {
            seen.add("record " + result + " " + msg);
        }

        @Override
        public void onRecordUploadResult(String result, String fileUrl, int msg) {
            seen.add("upload " + result + " " + fileUrl + " " + msg);
        }

        @Override
        public void onRecordCommitResult(String result, int msg) {
            seen.add("commit " + result + " " + msg);
        }
    };

    @Before
    public void setUp() {
        PocBroadReceiver.isRegister = false; // every test has a new application
        POCClient.getInstance().init(app);
        POCUiKitProxyImpl.getInstance().addRoomEventCallBack(rooms);
        POCUiKitProxyImpl.getInstance().setRecordCallBack(records);
        idle();
    }

    @After
    public void tearDown() {
        POCUiKitProxyImpl.getInstance().removeRoomEventCallBack(rooms);
        POCUiKitProxyImpl.getInstance().removeRecordCallBack(records);
        PocBroadReceiver.unregisterPushReceiver(app);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initRegistersReceiverAndBindsTheRecordService() throws Exception {
        assertSame(app, GlobalContext.getContext());
        boolean registered = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            registered |= w.broadcastReceiver == PocBroadReceiver.pocBroadReceiver
                    && w.intentFilter.hasAction(PocBroadReceiver.ACTION)
                    && w.intentFilter.hasAction(PocBroadReceiver.ACTION_NET_CHANGED);
        }
        assertTrue(registered);
        assertTrue(ThreadPoolManager.getInstance().submit(() -> 1).get() == 1);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // the service the client bound is the manifest's, and its binder uploads (IFdfsService)
        IBinder[] binder = new IBinder[1];
        app.bindService(new Intent(app, POCService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        assertTrue(binder[0] instanceof IFdfsService);
    }

    @Test
    public void everyFlagReachesItsCallbackWithTheIntentValues() {
        List<String> members = Arrays.asList("a", "b");
        MessageProxy.sendMeIncomingRoom(app, members, "7");
        MessageProxy.sendUserChanged(app, "7", members, 9003);
        MessageProxy.sendUserIncomeOrLeave(app, "7", "bob", 9003);
        MessageProxy.sendSelfLeaveEvent(app, "7", members);
        Intent tbcp = new Intent(PocBroadReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra("flag", 1014).putExtra("status", 9014).putExtra("userId", "bob").putExtra("roomId", "7");
        app.sendBroadcast(tbcp);
        app.sendBroadcast(new Intent(tbcp).putExtra("flag", 1009).putExtra("member_info", "[\"c\"]"));
        MessageProxy.sendRecordCompletedBroadcast(app, "7", "/r.mp3");
        MessageProxy.sendUploadRecordResultBroadcast(app, "f1", "/r.mp3", -2);
        MessageProxy.sendCommitRecordResultBroadcast(app, "http://x/f1", 5);
        idle();
        assertEquals(Arrays.asList("me 7 [\"a\",\"b\"]", "member 7 [\"a\",\"b\"] 1 1", "user 7 bob 1", "leave 7",
                "tbcp 7 bob 9014", "member 7 [\"c\"] 0 0", "record 7 /r.mp3", "upload /r.mp3 f1 -2",
                "commit http://x/f1 5"), seen);

        MessageProxy.reBindService(app);
        idle();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }
}
