/*
 * Runs the SDK end to end under Robolectric against local stub servers: a signed gateway, a file
 * store and a record-message server. Each room, record and network callback is turned into a short
 * string and added to seen. Tests then wait for exact strings, pumping the main looper, where the
 * broadcasts are delivered, between sleeps. setUp initialises the client and adds both callbacks,
 * and tearDown undoes this. Stub addresses reach the SDK as Java system properties, which IPHost
 * reads ahead of the shipped settings. Each one is cleared afterwards because properties live for
 * the whole JVM.
 */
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ralvalor.poc.common.event.NetWorkConnectEvent;
import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.sdk.business.MessageProxy;
import com.ralvalor.poc.sdk.business.POCRoom;
import com.ralvalor.poc.sdk.business.PocBroadReceiver;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.JanusServer;
import com.ralvalor.poc.sdk.config.Constants;
import com.ralvalor.poc.sdk.config.UserConfig;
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
import com.ralvalor.poc.sdk.utils.IPHost;
import com.ralvalor.poc.stubs.fdfs.FileStoreServer;
import com.ralvalor.poc.stubs.gateway.GatewayStubServer;
import com.ralvalor.poc.stubs.record.RecordMessageServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The SDK's start, its broadcasts, its rooms and its records, as an app uses them. */
@RunWith(RobolectricTestRunner.class)
public class POCClientTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so filter and await can iterate a snapshot while entries are added.
     */
    final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * The string formats here are what every await and assertEquals compares literally, so
     * changing one breaks the expected lists below.
     */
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

    /**
     * Upload entries put result before fileUrl. Sending ("f1", "/r.mp3", -2) yields "upload /r.mp3
     * f1 -2", so result carries the path and fileUrl the file id.
     */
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
        System.setProperty("robolectric.bindRealServices", "true"); // the manifest's service, as Android binds it
        // The bind-real-services property is set first because init binds the record service,
        // which the first test counts.
        POCClient.getInstance().init(app);
        POCUiKitProxyImpl.getInstance().addRoomEventCallBack(rooms);
        POCUiKitProxyImpl.getInstance().setRecordCallBack(records);
        // Runs main-looper work queued by init, such as the service connection, before the test
        // body.
        idle();
    }

    GatewayStubServer gateway;

    /** The gateway stub on a free port; the SDK's settings point at it. */
    String startGateway() throws Exception {
        // Port 0 picks a free port. The stub gets the same secret the SDK signs with
        // (Utils.genToken), so the tokens it receives match.
        gateway = new GatewayStubServer(0, IPHost.getJanusSecret()).start();
        String url = "ws://127.0.0.1:" + gateway.getPort() + "/janus";
        System.setProperty("poc.janus.url", url);
        // Every media file the player opens reports 300 ms with no preparation delay, so the tones
        // the SDK plays finish promptly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        return url;
    }

    void await(String what) {
        await(() -> seen.contains(what), what);
    }

    void await(BooleanSupplier condition, String what) {
        // Up to 200 rounds of idle plus 50 ms, about 10 s, before failing with the current
        // contents of seen in the message.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no " + what + " in " + seen, condition.getAsBoolean());
    }

    @Subscribe
    public void onNetwork(NetWorkConnectEvent event) {
        seen.add("net " + event.getData() + " " + event.isAvailable());
    }

    void networkChangesTo(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the given network type the active, connected one before the broadcast, so the
        // receiver reads it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(PocBroadReceiver.ACTION_NET_CHANGED));
        // Advances the main-looper clock 1.3 s so delayed work posted by the receiver runs inside
        // this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
    }

    @After
    public void tearDown() throws Exception {
        // Only the network test registers, so the others are skipped here.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (gateway != null) {
            gateway.stop(); // before the client closes: a close in flight can block the stub's stop
            JanusServer.disconnectServer();
        }
        // These are JVM-wide, so a leftover gateway URL or audio file would leak into the next
        // test.
        System.clearProperty("poc.janus.url");
        System.clearProperty("poc.webrtc.audio.file");
        System.clearProperty("robolectric.bindRealServices");
        POCUiKitProxyImpl.getInstance().removeRoomEventCallBack(rooms);
        POCUiKitProxyImpl.getInstance().removeRecordCallBack(records);
        // Each setUp's init registers the receiver again, so it is removed here.
        PocBroadReceiver.unregisterPushReceiver(app);
    }

    static void idle() {
        // Runs only tasks already due; the clock does not advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initRegistersReceiverAndBindsTheRecordService() throws Exception {
        assertSame(app, GlobalContext.getContext());
        boolean registered = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // The receiver must be the SDK's shared instance, with a filter holding both the push
            // action and the network-change action.
            registered |= w.broadcastReceiver == PocBroadReceiver.pocBroadReceiver
                    && w.intentFilter.hasAction(PocBroadReceiver.ACTION)
                    && w.intentFilter.hasAction(PocBroadReceiver.ACTION_NET_CHANGED);
        }
        assertTrue(registered);
        // The upload thread pool accepts a task and returns its value.
        assertTrue(ThreadPoolManager.getInstance().submit(() -> 1).get() == 1);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // the service the client bound is the manifest's, and its binder uploads (IFdfsService)
        IBinder[] binder = new IBinder[1];
        // A second bind to POCService confirms the manifest's service hands out a binder that
        // implements IFdfsService.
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
        // This copy still carries status 9014 but uses flag 1009 with member_info, so it reaches
        // onMemberEventCallBack, whose status and behaviour come out as 0, not as the 1 and 1 of
        // the entry sent with 9003.
        app.sendBroadcast(new Intent(tbcp).putExtra("flag", 1009).putExtra("member_info", "[\"c\"]"));
        MessageProxy.sendRecordCompletedBroadcast(app, "7", "/r.mp3");
        MessageProxy.sendUploadRecordResultBroadcast(app, "f1", "/r.mp3", -2);
        MessageProxy.sendCommitRecordResultBroadcast(app, "http://x/f1", 5);
        idle();
        assertEquals(Arrays.asList("me 7 [\"a\",\"b\"]", "member 7 [\"a\",\"b\"] 1 1", "user 7 bob 1", "leave 7",
                "tbcp 7 bob 9014", "member 7 [\"c\"] 0 0", "record 7 /r.mp3", "upload /r.mp3 f1 -2",
                "commit http://x/f1 5"), seen);

        ServiceConnection old = shadowOf(app).getBoundServiceConnections().get(0);
        // Rebinding must unbind the old connection and bind a new one, leaving exactly one bound.
        MessageProxy.reBindService(app);
        idle();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(old));
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        assertTrue(bound.size() == 1 && bound.get(0) != old);
    }

    /** The microphone hears one second of a 440 Hz tone of amplitude 8000, over and over. */
    void microphoneHearsATone() throws Exception {
        File pcm = new File(app.getCacheDir(), "tone.pcm");
        // 16000 signed 16-bit little-endian samples (32000 bytes), one second at 16 kHz; sample i
        // is 8000·sin(2π·440·i/16000).
        ByteBuffer tone = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16000; i++) {
            tone.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        try (FileOutputStream out = new FileOutputStream(pcm)) {
            out.write(tone.array());
        }
        // The SDK takes this PCM file as microphone input; tearDown clears it.
        System.setProperty("poc.webrtc.audio.file", pcm.getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Waits while this user's floor is held for its talking volume (10 log10(8000^2 / 2)). */
    static void assertTalking(String roomId) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the ready-go tone
        // Polls up to 100 × 20 ms for the level to pass 60. A sine of amplitude 8000 has mean
        // square 8000²/2 = 32,000,000, and 10·log10 of that is about 75.05, hence 75 ± 3.
        for (int i = 0; i < 100 && POCClient.getAudioVolumn(roomId) < 60; i++) {
            Thread.sleep(20);
        }
        assertEquals(75, POCClient.getAudioVolumn(roomId), 3);
    }

    @Test
    public void joinedRoomReportsJoinMembersFloorAndRejoinsOnANewNetwork() throws Exception {
        String url = startGateway();
        microphoneHearsATone();
        List<String> bobSaw = new CopyOnWriteArrayList<>();
        // bob is a second client on the same gateway, driven through POCRoom directly rather than
        // through POCClient; only the codes of his onRoom calls are kept.
        POCRoom bob = new POCRoom(url, 8101, "bob", 9020, new POCRoom.RoomEvent() {
            @Override
            public void onRoom(long roomId, int code, String error) {
                bobSaw.add(String.valueOf(code));
            }

            @Override
            public void onTBCP(int status, String ownerUser) {
            }

            @Override
            public void onRecord(String mp3RecordUri) {
            }
        }, app);
        // The room is created only after the gateway attach succeeds, so the callback is
        // registered before the connection starts.
        bob.registAttachSuccessCallBack(() -> bob.newCreateRoom(8101, null, "", "bob", "bob", "talk", false, false));
        bob.startConnectServer();
        // 9003 is the code bob's onRoom reports once his room is joined.
        await(() -> bobSaw.contains("9003"), "bob's join");
        // The app joins (9021) the talk group bob created.
        POCRoom alice = POCClient.getInstance().joinRoom(8101, "alice", 9021);
        // alice's join lists both members, creator first.
        await("me 8101 [\"bob\",\"alice\"]");
        bob.takenTBCP(0);
        await("tbcp 8101 bob 9014");
        // The room object keeps the status of the last floor event, 9014 while bob holds the
        // floor.
        assertEquals(9014, alice.getCurrTBCPStatus());
        assertEquals(0, POCClient.getAudioVolumn("8101"), 0); // only this user's talk is measured
        bob.releaseTBCP();
        await("tbcp 8101 bob 9015");
        alice.takenTBCP(0);
        // alice's own take is reported with 9010, unlike the 9014 of another user's take.
        await("tbcp 8101 alice 9010");
        assertTalking("8101");
        bob.takenTBCP(1); // a forced take hands the floor over to bob
        // The hand-over adds a second "tbcp 8101 bob 9014" entry.
        await(() -> filter("tbcp 8101 bob 9014").size() == 2, "hand-over");
        // Once alice loses the floor, her measured volume falls back to 0.
        assertEquals(0, POCClient.getAudioVolumn("8101"), 0);

        // Same network type: no reconnect. Another type: the rooms are joined again.
        EventBus.getDefault().register(this);
        // Clears receiver state so the first change counts as the same mobile type and the second
        // as a new type.
        Constants.isViewExist = false;
        PocBroadReceiver.pocBroadReceiver.lastNetworkInfo = null;
        PocBroadReceiver.currentNetState = ConnectivityManager.TYPE_MOBILE;
        networkChangesTo(ConnectivityManager.TYPE_MOBILE);
        networkChangesTo(ConnectivityManager.TYPE_WIFI);
        // The first broadcast reports available false and the second true, and only the second is
        // followed by a rejoin.
        assertEquals(Arrays.asList("net true false", "net true true"), filter("net"));
        await(() -> filter("me 8101").size() == 2, "second join");
        // bob went with the old connection he shared
        assertEquals("me 8101 [\"alice\"]", filter("me 8101").get(1));
        POCRoom again = POCClient.getInstance().getRoom(8101);
        // The rejoin creates a new room object for the same id, already joined.
        assertTrue(again != alice && again.isJoined());
        again.leaveRoom();
        await("leave 8101");
        // Leaving removes the room, so the client no longer returns one for 8101.
        assertEquals(null, POCClient.getInstance().getRoom(8101));
    }

    /**
     * Keeps seen order; an entry matching two prefixes is added twice.
     */
    List<String> filter(String... prefixes) {
        List<String> out = new ArrayList<>();
        for (String s : seen) {
            for (String prefix : prefixes) {
                if (s.startsWith(prefix)) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    @Test
    public void finishedRecordIsReportedUploadedAndCommitted() throws Exception {
        startGateway();
        // The store stub checks the same app id and secret the SDK signs uploads with, and keeps
        // files under the cache directory.
        FileStoreServer store = new FileStoreServer(IPHost.getFastDfsAppId(), IPHost.getFastDfsSecret(),
                new File(app.getCacheDir(), "store"));
        store.start(0);
        RecordMessageServer messages = new RecordMessageServer();
        messages.start(0);
        String storeUrl = "http://127.0.0.1:" + store.getPort();
        System.setProperty("poc.fdfs.url", storeUrl);
        // The trailing '/' matches the MIS base URL form that checkImagePath and the record
        // requests build on.
        System.setProperty("poc.mis.url", "http://127.0.0.1:" + messages.getPort() + "/");
        microphoneHearsATone();
        try {
            POCRoom alice = POCClient.getInstance().joinRoom(8102, "alice", 9020);
            await("me 8102 [\"alice\"]");
            for (String saving : new String[] {"false", "true"}) { // a talk with saving off, one with it on
                PreferenceManager.getDefaultSharedPreferences(app).edit()
                        .putString(UserConfig.POC_IS_SAVE_RECORD, saving).commit();
                // Counts taken before the take so the awaits look for a new entry, not one left by
                // the previous round.
                int records = filter("record").size();
                int floors = filter("tbcp 8102 alice 9010").size();
                alice.takenTBCP(0);
                await(() -> filter("tbcp 8102 alice 9010").size() > floors, "floor");
                assertTalking("8102");
                // Keeps talking a little longer so the recording has more than the tone's start.
                Thread.sleep(300);
                alice.releaseTBCP();
                // Both talks end with a record callback whatever the saving setting.
                await(() -> filter("record").size() > records, "record");
            }
            await(() -> !filter("commit").isEmpty(), "commit");
            List<String> record = filter("record", "upload", "commit");
            String path = record.get(1).substring("record 8102 ".length());
            String fileId = record.get(2).split(" ")[2];
            // Only the second talk, made with saving on, is uploaded (result 0) and then committed
            // as the store URL plus the file id.
            assertEquals(Arrays.asList(record.get(0), "record 8102 " + path, "upload " + path + " " + fileId + " 0",
                    "commit " + storeUrl + "/" + fileId + " 0"), record);
            // The stored file must have the same length as the local recording.
            assertEquals(new File(path).length(), store.getFile(fileId).length());
            alice.leaveRoom();
            await("leave 8102");
        } finally {
            store.stop();
            messages.stop();
            System.clearProperty("poc.fdfs.url");
            System.clearProperty("poc.mis.url");
        }
    }
}
