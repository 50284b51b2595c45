/*
 * Drives POCRoom signalling over a websocket against a GatewayStubServer on a free port. It checks
 * the onRoom codes and member lists produced by several cases: create and join, kick and destroy,
 * queries from a room that joins nothing, a missing room, a wrong token, and a lost or absent
 * server. setUp publishes the secret and the stub URL as system properties before any room is
 * built. tearDown disconnects the static JanusServer before stopping the stub and clearing both
 * properties. Rooms are opened through open, which registers the attach callback before
 * connecting, so each room's first request goes out only after its plugin attaches.
 */
package com.ralvalor.poc.sdk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.sdk.business.plugincallback.JanusCreateRoomPluginCallbacks;
import com.ralvalor.poc.sdk.business.webrtc.janusclientapi.JanusServer;
import com.ralvalor.poc.stubs.gateway.GatewayStubServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** POCRoom's signalling against the gateway stub on a free port. */
@RunWith(RobolectricTestRunner.class)
public class GatewayRoomTest {
    private static final String SECRET = "gateway-test-secret";
    private static final long ROOM = 7001;
    private GatewayStubServer stub;
    private String url;

    /** The room's onRoom reports, as "code message". */
    private static class Events implements POCRoom.RoomEvent {
        /**
         * Callbacks append here while await iterates; the copy-on-write list lets both happen
         * without a ConcurrentModificationException.
         */
        final List<String> reports = new CopyOnWriteArrayList<>();

        @Override
        public void onRoom(long roomId, int code, String error) {
            reports.add(code + " " + error);
        }

        @Override
        public void onTBCP(int status, String ownerUser) {
        }

        @Override
        public void onRecord(String mp3RecordUri) {
        }

        /** Waits for a report with this code and returns its message. */
        String await(int code) throws InterruptedException {
            // Scans all reports every 100 ms for up to 100 rounds, about 10 s. A match needs the
            // code followed by a space, so 900 cannot match a 9003 report. The text after the
            // first space is returned, so "9016 bob" gives "bob".
            for (int i = 0; i < 100; i++) {
                for (String report : reports) {
                    if (report.startsWith(code + " ")) {
                        return report.substring(report.indexOf(' ') + 1);
                    }
                }
                Thread.sleep(100);
            }
            throw new AssertionError("no " + code + " in " + reports);
        }
    }

    @Before
    public void setUp() throws Exception {
        GlobalContext.setContext(RuntimeEnvironment.getApplication());
        System.setProperty("poc.janus.secret", SECRET);
        startStub(60_000);
    }

    /**
     * Port 0 takes a free port. The timeout is handed to the stub;
     * lostSessionAndNoServerReport9100 restarts the stub with a short one.
     */
    private void startStub(long sessionTimeoutMs) throws InterruptedException {
        stub = new GatewayStubServer(0, SECRET, sessionTimeoutMs).start();
        url = "ws://127.0.0.1:" + stub.getPort() + "/janus";
        System.setProperty("poc.janus.url", url);
    }

    @After
    public void tearDown() throws Exception {
        // The static connection is dropped while the stub is still up, before its port closes.
        JanusServer.disconnectServer();
        stub.stop();
        System.clearProperty("poc.janus.secret");
        System.clearProperty("poc.janus.url");
    }

    /**
     * The flag goes straight to POCRoom, and onAttached runs inside the attach callback with the
     * room itself.
     */
    private POCRoom open(String user, int flag, Events events, Consumer<POCRoom> onAttached) {
        POCRoom room = new POCRoom(url, ROOM, user, flag, events, RuntimeEnvironment.getApplication());
        room.registAttachSuccessCallBack(() -> onAttached.accept(room));
        assertTrue(room.startConnectServer());
        return room;
    }

    private POCRoom createAndJoin(String user, Events events) {
        // Every member made here creates the room under its own name. The first caller gets 9001,
        // and a later caller gets 9051 because the room already exists.
        return open(user, 9020, events, r -> r.newCreateRoom(ROOM, null, null, user, user, "talk", false, false));
    }

    @Test
    public void createJoinSeesOthersJoinAndLeave() throws Exception {
        Events a = new Events();
        POCRoom roomA = createAndJoin("alice", a);
        // Alice comes first, so the room is created and her 9003 member list names her.
        a.await(9001);
        assertTrue(a.await(9003).contains("\"alice\""));

        Events b = new Events();
        POCRoom roomB = createAndJoin("bob", b);
        b.await(9051); // the room exists already: bob just joins
        String members = b.await(9003);
        assertTrue(members, members.contains("\"alice\"") && members.contains("\"bob\""));
        // Alice's room hears of bob's arrival as 9017 with his name, and its member list keeps
        // join order.
        assertEquals("bob", a.await(9017));
        assertEquals(List.of("alice", "bob"), roomA.getMemberList());

        // Leaving reports 9005 to bob and 9016 with his name to alice, whose list shrinks back to
        // her alone.
        roomB.leaveRoom();
        b.await(9005);
        assertEquals("bob", a.await(9016));
        assertEquals(List.of("alice"), roomA.getMemberList());
    }

    @Test
    public void joinedWithoutMemberListReportsAnEmptyOne() throws Exception {
        Events e = new Events();
        POCRoom room = new POCRoom(url, ROOM, "carol", 9020, e, RuntimeEnvironment.getApplication());
        // Feeds a joined message that has no participants array straight to the plugin callbacks;
        // the 9003 report must still come, as an empty JSON array.
        new JanusCreateRoomPluginCallbacks(ROOM, "carol", room)
                .onMessage(new JSONObject("{\"videoroom\":\"joined\",\"id\":5}"), null);
        assertEquals("[]", e.await(9003));
    }

    @Test
    public void ownerRequestsKickAndDestroyReachTheMembers() throws Exception {
        Events a = new Events();
        POCRoom roomA = createAndJoin("alice", a);
        a.await(9003);
        Events b = new Events();
        createAndJoin("bob", b);
        // Bob's member list is kept so alice can kick him by numeric id; entry 1 is bob, as the
        // 9005 he receives below confirms.
        JSONArray members = new JSONArray(b.await(9003));
        Events c = new Events();
        createAndJoin("carol", c);
        c.await(9003);

        // Each owner request waits for alice's own report (9031, then 9034) before the next one is
        // sent, so the stub sees them in a fixed order.
        roomA.configure(ROOM, true, false, true, 0, false, null, null);
        a.await(9031);
        roomA.startMedia(ROOM);
        a.await(9034);
        // The kick reaches bob as 9005, the same code as when he leaves himself, and reaches carol
        // as 9016 naming him.
        roomA.kickPerson(ROOM, members.getJSONObject(1).getInt("id"), null);
        a.await(9023);
        assertEquals("bob", b.await(9005));
        assertEquals("bob", c.await(9016));
        // Destroying gives 9007 to the owner and to the remaining member, and the owner must never
        // see a 9008.
        roomA.destroyRoom(ROOM, null, false);
        assertEquals("destroyed", c.await(9007));
        a.await(9007);
        assertTrue(a.reports.toString(), a.reports.stream().noneMatch(r -> r.startsWith("9008")));
    }

    @Test
    public void unassociatedQueriesReportTheirCodes() throws Exception {
        Events a = new Events();
        createAndJoin("alice", a);
        a.await(9003);

        Events q = new Events();
        // Quinn never creates or joins a room, yet each query below gets its own report code.
        POCRoom query = open("quinn", 9022, q, r -> {
            r.existsRoom(ROOM);
            r.listRooms();
            r.listParticipants(ROOM);
            // ROOM + 1 was never created, so this listing fails with 9043 "No such room".
            r.listParticipants(ROOM + 1);
            r.listforwarders(ROOM, null);
        });
        assertTrue(new JSONObject(q.await(9040)).getBoolean("exists"));
        assertEquals(ROOM, new JSONObject(q.await(9042)).getJSONArray("list").getJSONObject(0).getLong("room"));
        assertEquals("alice", new JSONObject(q.await(9044)).getJSONArray("participants")
                .getJSONObject(0).getString("display"));
        assertTrue(q.await(9043).startsWith("No such room"));
        q.await(9046);
        // Clearing the reports makes the next 9040 await see only the answer about the missing
        // room.
        q.reports.clear();
        query.existsRoom(ROOM + 1);
        assertFalse(new JSONObject(q.await(9040)).getBoolean("exists"));
    }

    @Test
    public void joiningAMissingRoomReports9019() throws Exception {
        Events c = new Events();
        // No room was created first, so the join fails with 9019.
        open("carol", 9021, c, r -> r.newJoinRoom(ROOM, null, "carol", null, null));
        assertTrue(c.await(9019).startsWith("No such room"));
    }

    @Test
    public void wrongTokenReports9200() throws Exception {
        // A secret different from the stub's: the room must report 9200 "token error", never
        // attach, and leave JanusServer disconnected.
        System.setProperty("poc.janus.secret", "not-the-gateway-secret");
        Events d = new Events();
        open("dave", 9020, d, r -> fail("attached with a bad token"));
        assertEquals("token error", d.await(9200));
        assertFalse(JanusServer.getJanusServer(url).isConnected());
    }

    @Test
    public void lostSessionAndNoServerReport9100() throws Exception {
        stub.stop();
        // Restarts the stub with a 1.5 s session timeout, much shorter than the client's keepalive
        // interval.
        startStub(1500);
        Events e = new Events();
        open("erin", 9020, e, r -> { });
        // The stub drops sessions idle for 1.5 s; the client's keepalive comes only every 25 s.
        assertEquals("session error", e.await(9100));

        // With the stub stopped, connecting itself fails, which also reports 9100 and never
        // attaches.
        stub.stop();
        Events f = new Events();
        open("frank", 9020, f, r -> fail("attached without a server"));
        f.await(9100);
    }
}
