/*
 * Runs two members of one room against a GatewayStubServer on a free local port and checks three
 * things: the floor-control reports each member gets, that the recorder opens only after the tone,
 * and how raw floor results are turned into callbacks. setUp sends recorder start and end
 * callbacks into mic and gives every media file a 300 ms duration. It also hands the client and
 * the stub the same secret, the client through the poc.janus.secret property. tearDown hangs up
 * every room in rooms and drains the main looper, then disconnects JanusServer before the stub
 * stops. Events records each callback as a string, so a test can poll for a prefix.
 */
package com.ralvalor.poc.sdk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.sdk.business.webrtc.apprtc.PeerConnectionClient;
import com.ralvalor.poc.sdk.business.webrtc.apprtc.RecordedAudioToFileController;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.JanusServer;
import com.ralvalor.poc.stubs.gateway.GatewayStubServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Two members of one talk group take, refuse, release and hand over the floor. */
@RunWith(RobolectricTestRunner.class)
public class FloorControlTest {
    /**
     * The stub gets this value directly and the client reads it from a system property; the two
     * must match or the room reports a token error instead of attaching.
     */
    private static final String SECRET = "floor-test-secret";
    private static final long ROOM = 7101;
    private GatewayStubServer stub;
    private String url;
    /**
     * Every room opened by member or by the publisher test, so that tearDown can hang each one up.
     */
    private final List<POCRoom> rooms = new CopyOnWriteArrayList<>();
    /** What the voice recorder saw: "start" when a microphone opened, "end" when it closed. */
    private final List<String> mic = new CopyOnWriteArrayList<>();

    /**
     * Records every RoomEvent callback in arrival order: onRoom and onTBCP as "code text", and
     * onRecord with a "record " prefix.
     */
    private static class Events implements POCRoom.RoomEvent {
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override
        public void onRoom(long roomId, int code, String error) {
            seen.add(code + " " + error);
        }

        @Override
        public void onTBCP(int status, String ownerUser) {
            seen.add(status + " " + ownerUser);
        }

        @Override
        public void onRecord(String mp3RecordUri) {
            seen.add("record " + mp3RecordUri);
        }

        /**
         * Polls until some recorded string starts with event, and the failure message lists
         * everything seen so far. Callers pass a trailing space or a user name, as in "9101 ", so
         * that one code cannot match a longer one.
         */
        void await(String event) {
            FloorControlTest.await(() -> seen.stream().anyMatch(e -> e.startsWith(event)), event + " in " + seen);
        }
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls every 50 ms for up to 200 rounds, about 10 s, then asserts once more, so a timeout
     * fails with "no " plus the description. An interrupt during the sleep is turned into an
     * AssertionError.
     */
    static void await(Condition condition, String what) {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no " + what, condition.holds());
    }

    @Before
    public void setUp() throws Exception {
        GlobalContext.setContext(RuntimeEnvironment.getApplication());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each tone lasts 300 ms of the main looper's clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // The recorder callback is static on PeerConnectionClient, so tearDown sets it back to
        // null to keep it from reaching later tests.
        PeerConnectionClient.setOnSaveRecordCallBack(new RecordedAudioToFileController.OnSaveRecordCallBack() {
            @Override
            public void onStartSave(String filePath) {
                mic.add("start");
            }

            @Override
            public void onEndSave() {
                mic.add("end");
            }
        });
        System.setProperty("poc.janus.secret", SECRET);
        // Port 0 lets the stub take any free port; getPort reads that port back to build the
        // websocket URL.
        stub = new GatewayStubServer(0, SECRET).start();
        url = "ws://127.0.0.1:" + stub.getPort() + "/janus";
    }

    @After
    public void tearDown() throws Exception {
        for (POCRoom room : rooms) {
            room.hangupPeerConnection();
        }
        // One second of main-looper time lets anything the hangups posted run before the recorder
        // callback is cleared and the server is disconnected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PeerConnectionClient.setOnSaveRecordCallBack(null);
        // The connection is held statically, so it is dropped here, before the stub it points at
        // goes away.
        JanusServer.disconnectServer();
        stub.stop();
        System.clearProperty("poc.janus.secret");
    }

    /** A member that created-or-joined the room and whose data channel is open (9101). */
    private POCRoom member(String user, Events events) {
        POCRoom room = new POCRoom(url, ROOM, user, 9020, events, RuntimeEnvironment.getApplication());
        // The attach callback is registered before startConnectServer, so newCreateRoom goes out
        // only once the plugin has attached.
        room.registAttachSuccessCallBack(() -> room.newCreateRoom(ROOM, null, null, user, user, "talk", false, false));
        assertTrue(room.startConnectServer());
        rooms.add(room);
        events.await("9101 ");
        return room;
    }

    @Test
    public void floorIsTakenRefusedReleasedAndHandedOver() {
        Events a = new Events();
        POCRoom alice = member("alice", a);
        Events b = new Events();
        POCRoom bob = member("bob", b);

        // Alice's request succeeds: she is told 9010 with her own name and bob is told 9014 naming
        // her.
        alice.takenTBCP(0);
        a.await("9010 alice");
        b.await("9014 alice");
        // The microphone opens only once the ready-go tone has played.
        assertTrue(mic.isEmpty());
        // Advancing the looper past the 300 ms tone lets the tone finish, which opens the
        // recorder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> mic.contains("start"), "microphone after the tone");

        // While alice holds the floor, bob's request is refused with 9011.
        bob.takenTBCP(0);
        b.await("9011 bob");
        bob.releaseTBCP(); // bob does not hold the floor
        b.await("9013 bob");

        // Alice's release is reported to her as 9012 and to bob as 9015, and the recorder's end
        // callback fires.
        alice.releaseTBCP();
        b.await("9015 alice");
        a.await("9012 alice");
        await(() -> mic.contains("end"), "microphone closed on release");

        // Clearing the logs makes the awaits below match only reports from this second round.
        a.seen.clear();
        b.seen.clear();
        alice.takenTBCP(0);
        b.await("9014 alice");
        // Muted, bob takes the floor at once, without a tone.
        mic.clear();
        // Mic was cleared first, so the start awaited below can only come from bob. With argument
        // 1, bob's request succeeds even though alice holds the floor: alice gets 9012 and bob
        // gets 9010.
        bob.mute(true);
        bob.takenTBCP(1);
        a.await("9012 alice");
        b.await("9010 bob");
        // Alice's view of the current speaker follows bob's grant.
        assertEquals("bob", alice.getCurrTBCPUser());
        await(() -> mic.contains("start"), "bob's microphone without a tone");

        // The speaker leaves: the other member sees him go and the floor free.
        bob.leaveRoom();
        a.await("9016 bob");
        a.await("9015 bob");
        // With the speaker gone, the current speaker reads as the empty string, not null.
        assertEquals("", alice.getCurrTBCPUser());
    }

    @Test
    public void publisherJoinSubscribesToTheRoomsFeed() {
        // Alice creates the room first, so there is a feed for bob to subscribe to.
        member("alice", new Events());
        Events b = new Events();
        POCRoom bob = new POCRoom(url, ROOM, "bob", 9021, b, RuntimeEnvironment.getApplication());
        // Bob joins with newJoinRoom instead of creating, so his room has to find alice's feed and
        // subscribe to it.
        bob.registAttachSuccessCallBack(() -> bob.newJoinRoom(ROOM, null, "bob", null, null));
        assertTrue(bob.startConnectServer());
        rooms.add(bob);
        // Without a subscription the mute state reads as muted; the feed's listener starts unmuted.
        await(() -> !bob.getMuteState(), "listener of alice's feed");
        b.await("9034 ");
    }

    @Test
    public void otherFloorResultsReachTheRoom() throws Exception {
        Events e = new Events();
        // This room never connects; handleTBCP is fed gateway replies directly, and each report is
        // checked by its index in seen.
        POCRoom room = new POCRoom(url, ROOM, "carol", 9020, e, RuntimeEnvironment.getApplication());
        // A reply carrying our own transaction t1 with result_code 104 becomes onTBCP 9013 with
        // this room's user.
        room.handleTBCP(true, new JSONObject("{\"result_code\":104,\"transaction\":\"t1\"}"), "t1", null, null);
        assertEquals("9013 carol", e.seen.get(0));
        // An unsolicited result 1031 is reported as 9015 with tbcp_old_owner, the same code bob
        // saw when alice released.
        room.handleTBCP(false, new JSONObject("{\"result\":\"tbcp\",\"result_code\":1031,\"tbcp_old_owner\":\"dan\"}"), null, null, null);
        assertEquals("9015 dan", e.seen.get(1));
        // Result 106 goes to onRecord with its mp3_record_uri instead of to onTBCP.
        room.handleTBCP(false, new JSONObject("{\"result\":\"tbcp\",\"result_code\":106,\"mp3_record_uri\":\"group1/M00/r.mp3\"}"), null, null, null);
        assertEquals("record group1/M00/r.mp3", e.seen.get(2));
        // Another member's result without our transaction changes nothing of ours.
        room.handleTBCP(true, new JSONObject("{\"result_code\":101,\"transaction\":\"t9\",\"tbcp_request_userid\":\"dan\"}"), "t1", null, null);
        assertEquals(3, e.seen.size());
    }
}
