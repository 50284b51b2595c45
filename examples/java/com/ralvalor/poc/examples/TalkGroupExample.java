/*
 * Runs one whole talk-group session inside a single JUnit test. Three stub servers start on port
 * 0, and their ports become system properties. A one-second PCM tone, mounted storage and the
 * save-record preference are set up before POCClient.init. Bob's POCRoom is built directly with
 * its own RoomEvent, while alice's comes from POCClient.joinRoom and reports through the UI-kit
 * and record callbacks. After each step, run() advances Robolectric's main looper and real time
 * together, so the fixed waits set the order of the steps.
 */
package com.ralvalor.poc.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ralvalor.poc.sdk.POCClient;
import com.ralvalor.poc.sdk.business.POCRoom;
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
import com.ralvalor.poc.sdk.utils.IPHost;
import com.ralvalor.poc.stubs.fdfs.FileStoreServer;
import com.ralvalor.poc.stubs.gateway.GatewayStubServer;
import com.ralvalor.poc.stubs.record.RecordMessageServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The SDK as an app runs it, under Robolectric (Android's host here), against the stub servers:
 * init, UI-kit callbacks that print what they get, the app joining a talk group a second user
 * created, the floor taken and released by the app (its talk recorded, uploaded and committed),
 * the other user talking, and leaving.
 * Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class TalkGroupExample {
    /**
     * Talk-group id shared by both users: bob creates this room and alice joins the same id.
     */
    private static final long ROOM = 4242;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each stub gets the credentials that IPHost hands the SDK and is started with port 0; the
        // port it actually listens on is read back with getPort when the URLs are built.
        GatewayStubServer gateway = new GatewayStubServer(0, IPHost.getJanusSecret()).start();
        FileStoreServer store = new FileStoreServer(IPHost.getFastDfsAppId(), IPHost.getFastDfsSecret(),
                new File(app.getCacheDir(), "store"));
        store.start(0);
        RecordMessageServer messages = new RecordMessageServer();
        messages.start(0);
        String gatewayUrl = "ws://127.0.0.1:" + gateway.getPort() + "/janus";
        System.setProperty("poc.janus.url", gatewayUrl);
        System.setProperty("poc.fdfs.url", "http://127.0.0.1:" + store.getPort());
        System.setProperty("poc.mis.url", "http://127.0.0.1:" + messages.getPort() + "/");
        // Robolectric's MediaPlayer plays the tones for 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // The host's part: the stand-in microphone hears a 440 Hz tone (16 kHz, 16-bit PCM), there
        // is storage for the records, the app saves them, and the SDK's service is really bound.
        ByteBuffer tone = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN);
        // 16000 samples at 16 kHz is one second, and at two bytes each they fill the 32000-byte
        // buffer exactly. For i = 4 the phase is 2π·440·4/16000 ≈ 0.691 rad and sin ≈ 0.637,
        // giving about 5099.
        for (int i = 0; i < 16000; i++) {
            tone.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        File pcm = new File(app.getCacheDir(), "tone.pcm");
        Files.write(pcm.toPath(), tone.array());
        System.setProperty("poc.webrtc.audio.file", pcm.getPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // POCClient.saveRecord uploads and commits a record only when this preference parses as
        // true; commit() writes synchronously, so the value is in place before init and the first
        // record.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(UserConfig.POC_IS_SAVE_RECORD, "true").commit();
        System.setProperty("robolectric.bindRealServices", "true");

        // Runs after every property and preference above: it sets the global context, registers
        // the SDK's broadcast receiver, installs the record saver and binds the SDK service.
        POCClient.getInstance().init(app);
        POCUiKitProxyImpl.getInstance().addRoomEventCallBack(new IPOCAbstractRoomEventCallBack() {
            @Override
            public void onMeIncomeRoomCallBack(POCConversationMeIncomeRoom e) {
                print("I joined room " + e.getRoomId() + ", members " + e.getMemberInfos());
            }

            @Override
            public void onUserChangedCallBack(POCConversationUserChangeEvent e) {
                print("member change in room " + e.getRoomId() + ": " + e.getUserId() + " status " + e.getStatus());
            }

            @Override
            public void onMemberEventCallBack(POCMemberEvent e) {
                print("members of room " + e.getRoomId() + ": " + e.getMemberInfos());
            }

            @Override
            public void onTBCPEventCallBack(POCConverationTbcpStatusEvent e) {
                print("floor in room " + e.getRoomId() + ": " + e.getStatus() + " (" + e.getUserId() + ")");
            }

            @Override
            public void onSelfLeaveRoomCallBack(POCSelfLeaveEvent e) {
                print("I left room " + e.getRoomId());
            }
        });
        POCUiKitProxyImpl.getInstance().setRecordCallBack(new IPOCRecordCallBack() {
            @Override
            public void onRecordCompleted(String result, String msg) {
                print("record completed in room " + result + ": " + msg);
            }

            @Override
            public void onRecordUploadResult(String result, String fileUrl, int msg) {
                print("record uploaded: " + result + " as file id " + fileUrl + " (code " + msg + ")");
            }

            @Override
            public void onRecordCommitResult(String result, int msg) {
                print("record committed: " + result + " (code " + msg + ")");
            }
        });

        // Bob is a bare POCRoom that POCClient does not hold, so only this RoomEvent sees his
        // events, and the client's record saver, which matches only held rooms, does not take his
        // records.
        POCRoom bob = new POCRoom(gatewayUrl, ROOM, "bob", Constants.ROOM_STATUS_CREATE, new POCRoom.RoomEvent() {
            @Override
            public void onRoom(long roomId, int code, String error) {
                print("(bob) room " + roomId + " event " + code);
            }

            @Override
            public void onTBCP(int status, String ownerUser) {
                print("(bob) floor " + status + " (" + ownerUser + ")");
            }

            @Override
            public void onRecord(String mp3RecordUri) {
            }
        }, app);
        // The attach callback is registered before startConnectServer so the create request goes
        // out once the gateway session is attached; the 2 s wait lets the room exist before alice
        // joins.
        bob.registAttachSuccessCallBack(() -> bob.newCreateRoom(ROOM, null, "", "bob", "bob", "talk", false, false));
        bob.startConnectServer();
        run(2000);
        // With the join flag, POCClient sends newJoinRoom on attach and turns the room's events
        // into broadcasts.
        POCRoom alice = POCClient.getInstance().joinRoom(ROOM, "alice", Constants.ROOM_STATUS_JOIN);
        run(2000);

        print("-- alice takes the floor and talks");
        // While alice holds the floor, the record saver gives any recording that starts to her
        // held room; the microphone plays the tone file.
        alice.takenTBCP(0);
        run(2000);
        print("-- alice releases it");
        alice.releaseTBCP();
        // The longer wait leaves time for the record to finish, upload to the file store stub and
        // commit to the message stub.
        run(3000);
        print("-- bob talks");
        bob.takenTBCP(0);
        run(1500);
        bob.releaseTBCP();
        run(1500);
        print("-- both leave");
        bob.leaveRoom();
        alice.leaveRoom();
        run(2000);

        gateway.stop();
        store.stop();
        messages.stop();
    }

    /** Lets the app's main looper (its clock too, for the tones) and the SDK's threads run for a while. */
    private static void run(long millis) throws InterruptedException {
        // Works in 50 ms slices: idleFor runs main-thread work due within the slice, and sleep
        // gives the SDK's own threads real time. 1500 ms is 30 slices; a value that is not a
        // multiple of 50 rounds up, so 1520 gives 31.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
