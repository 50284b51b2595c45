/*
 * Stub of the talk-group gateway the SDK connects to (a stand-in for the real server, for local
 * runs and tests): Janus-style JSON over WebSocket with subprotocol "janus-protocol" (sessions,
 * plugin handles, plugin messages answered by success or ack+event, keepalive, trickle, hangup,
 * detach), every message's token checked, and the POC room plugin (PocRoomPlugin). The same port
 * takes the data-channel sockets at /datachannel/<session>/<handle> named in the SDPs it sends.
 */
package com.ralvalor.poc.stubs.gateway;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvalor.poc.sdk.utils.IPHost;
import com.ralvalor.poc.stubs.StubHttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;


import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

/**
 * Sessions and their handles live in maps guarded by this object's monitor; plugin work goes to
 * PocRoomPlugin, and a one-second timer drops sessions idle past the timeout. No WebRTC runs here:
 * there is no ICE, DTLS or RTP, and a handle's data channel is an ordinary WebSocket on this same
 * port, not an SCTP channel.
 */
public class GatewayStubServer {
    static final String PLUGIN = "janus.plugin.pocroom";
    private static final String DATA_CHANNEL_PATH = "/datachannel/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int requestedPort;
    private final String secret;
    private final long sessionTimeoutMs;
    private final Map<Long, Session> sessions = new HashMap<>();
    private final PocRoomPlugin plugin = new PocRoomPlugin(this);
    private ScheduledExecutorService timer;
    private Server server;

    /** A gateway session: the socket that made it and its handles. */
    static class Session {
        final long id = newId();
        final WebSocket socket;
        final Map<Long, Handle> handles = new LinkedHashMap<>();
        long lastSeen = System.currentTimeMillis();

        Session(WebSocket socket) {
            this.socket = socket;
        }
    }

    /** A plugin handle; PocRoomPlugin keeps its role in a room here. */
    static class Handle {
        final long id = newId();
        final Session session;
        WebSocket dataChannel;
        /** The SDP the gateway sent to this handle (offer or answer), and the client's. */
        String sdp;
        String remoteSdp;
        PocRoomPlugin.Participant publisher;
        PocRoomPlugin.Subscriber subscriber;

        Handle(Session session) {
            this.session = session;
        }
    }

    public GatewayStubServer(int port, String secret) {
        this(port, secret, 60_000);
    }

    public GatewayStubServer(int port, String secret, long sessionTimeoutMs) {
        this.requestedPort = port;
        this.secret = secret;
        this.sessionTimeoutMs = sessionTimeoutMs;
    }

    static long newId() {
        return 1 + (RANDOM.nextLong() >>> 11);
    }

    /** Starts listening on 127.0.0.1 (port 0: a free one) and returns once bound. */
    public synchronized GatewayStubServer start() throws InterruptedException {
        List<IProtocol> protocols = Arrays.asList(new Protocol("janus-protocol"), new Protocol(""));
        server = new Server(new InetSocketAddress("127.0.0.1", requestedPort), protocols);
        server.setReuseAddr(true);
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS) || server.failure != null) {
            throw new IllegalStateException("gateway stub did not start", server.failure);
        }
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "gateway-stub-timeout");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(this::expireSessions, 1, 1, TimeUnit.SECONDS);
        return this;
    }

    public int getPort() {
        return server.getPort();
    }

    /** Not under this stub's monitor: closing the sockets calls back into socketClosed. */
    public void stop() throws InterruptedException {
        Server running;
        synchronized (this) {
            if (timer != null) {
                timer.shutdownNow();
            }
            running = server;
        }
        if (running != null) {
            running.stop(1000);
        }
    }

    /** Data-channel URL a handle's SDP names. */
    String dataChannelUrl(Handle handle) {
        return "ws://127.0.0.1:" + getPort() + DATA_CHANNEL_PATH + handle.session.id + "/" + handle.id;
    }

    private class Server extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Server(InetSocketAddress address, List<IProtocol> protocols) {
            super(address, 1, Arrays.asList(new Draft_6455(new ArrayList<>(), protocols)));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String path = handshake.getResourceDescriptor();
            if (path.startsWith(DATA_CHANNEL_PATH)) {
                openDataChannel(conn, path.substring(DATA_CHANNEL_PATH.length()));
            } else if (!handshake.getFieldValue("Sec-WebSocket-Protocol").contains("janus-protocol")) {
                conn.close(1002, "janus-protocol required");
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            socketClosed(conn);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Object attachment = conn.getAttachment();
            if (attachment instanceof Handle) {
                dataChannelMessage((Handle) attachment, message);
            } else {
                gatewayMessage(conn, message);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    // ---- data channel ----

    private synchronized void openDataChannel(WebSocket conn, String ids) {
        String[] parts = ids.split("/");
        Session session = parts.length == 2 ? sessions.get(parseLong(parts[0])) : null;
        Handle handle = session == null ? null : session.handles.get(parseLong(parts[1]));
        if (handle == null || handle.sdp == null) {
            closeLater(conn, 1008, "no such handle");
            return;
        }
        if (handle.dataChannel != null) {
            closeLater(handle.dataChannel, 1000, "replaced");
        }
        handle.dataChannel = conn;
        conn.setAttachment(handle);
    }

    private synchronized void dataChannelMessage(Handle handle, String message) {
        if (handle.dataChannel == null) {
            return;
        }
        JsonObject obj;
        try {
            obj = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            obj = null;
        }
        plugin.dataChannelMessage(handle, obj, message);
    }

    static void sendData(Handle handle, JsonObject obj) {
        WebSocket channel = handle == null ? null : handle.dataChannel;
        if (channel != null && channel.isOpen()) {
            channel.send(obj.toString());
        }
    }

    static void sendData(Handle handle, String text) {
        WebSocket channel = handle == null ? null : handle.dataChannel;
        if (channel != null && channel.isOpen()) {
            channel.send(text);
        }
    }

    /** Ends a handle's media: its data channel is closed and its SDP forgotten. */
    static boolean closeMedia(Handle handle) {
        boolean hadMedia = handle.sdp != null;
        if (handle.dataChannel != null) {
            WebSocket channel = handle.dataChannel;
            handle.dataChannel = null;
            closeLater(channel, 1000, "hangup");
        }
        handle.sdp = null;
        handle.remoteSdp = null;
        return hadMedia;
    }

    /**
     * Closes a socket off this thread: callers hold this stub's monitor, and the library's close
     * callback (socketClosed) needs it while holding the socket's lock.
     */
    private static void closeLater(WebSocket socket, int code, String reason) {
        CompletableFuture.runAsync(() -> socket.close(code, reason));
    }

    // ---- gateway protocol ----

    private synchronized void socketClosed(WebSocket conn) {
        Object attachment = conn.getAttachment();
        if (attachment instanceof Handle) {
            Handle handle = (Handle) attachment;
            if (handle.dataChannel == conn) {
                handle.dataChannel = null;
            }
            return;
        }
        for (Session session : new ArrayList<>(sessions.values())) {
            if (session.socket == conn) {
                destroySession(session);
            }
        }
    }

    private synchronized void expireSessions() {
        long now = System.currentTimeMillis();
        for (Session session : new ArrayList<>(sessions.values())) {
            if (now - session.lastSeen > sessionTimeoutMs) {
                destroySession(session);
                send(session.socket, reply("timeout", null, session, null));
            }
        }
    }

    private void destroySession(Session session) {
        for (Handle handle : new ArrayList<>(session.handles.values())) {
            plugin.detach(handle);
            closeMedia(handle);
        }
        session.handles.clear();
        sessions.remove(session.id);
    }

    private synchronized void gatewayMessage(WebSocket conn, String text) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            send(conn, error(null, null, 454, "Invalid JSON"));
            return;
        }
        String transaction = str(msg, "transaction");
        if (!tokenValid(text, str(msg, "token"))) {
            send(conn, error(transaction, null, 403, "token error"));
            return;
        }
        String janus = str(msg, "janus");
        if ("create".equals(janus)) {
            Session session = new Session(conn);
            sessions.put(session.id, session);
            JsonObject reply = reply("success", transaction, null, null);
            reply.add("data", obj("id", session.id));
            send(conn, reply);
            return;
        }
        // Every request other than create needs a session owned by this socket. So the
        // session-less info and ping requests, which Janus answers with server details or a pong,
        // get the 458 session error here.
        Session session = msg.has("session_id") ? sessions.get(msg.get("session_id").getAsLong()) : null;
        if (session == null || session.socket != conn) {
            send(conn, error(transaction, null, 458, "session error"));
            return;
        }
        session.lastSeen = System.currentTimeMillis();
        if ("keepalive".equals(janus)) {
            send(conn, reply("ack", transaction, session, null));
            return;
        }
        if ("destroy".equals(janus)) {
            destroySession(session);
            send(conn, reply("success", transaction, session, null));
            return;
        }
        if ("attach".equals(janus)) {
            if (!PLUGIN.equals(str(msg, "plugin"))) {
                send(conn, error(transaction, session, 460, "No such plugin"));
                return;
            }
            Handle handle = new Handle(session);
            session.handles.put(handle.id, handle);
            JsonObject reply = reply("success", transaction, session, null);
            reply.add("data", obj("id", handle.id));
            send(conn, reply);
            return;
        }
        Handle handle = msg.has("handle_id") ? session.handles.get(msg.get("handle_id").getAsLong()) : null;
        if (handle == null) {
            send(conn, error(transaction, session, 459, "No such handle"));
            return;
        }
        switch (janus) {
            case "message": {
                JsonObject body = msg.has("body") && msg.get("body").isJsonObject() ? msg.getAsJsonObject("body") : null;
                JsonObject jsep = msg.has("jsep") && msg.get("jsep").isJsonObject() ? msg.getAsJsonObject("jsep") : null;
                if (body == null) {
                    send(conn, error(transaction, session, 456, "Missing body"));
                    return;
                }
                plugin.message(handle, transaction, body, jsep);
                break;
            }
            // The candidate in the request is ignored because no ICE runs here; Janus acks a
            // trickle too, but it also hands the candidate to its ICE agent.
            case "trickle": {
                send(conn, reply("ack", transaction, session, null));
                break;
            }
            case "hangup": {
                plugin.hangup(handle);
                closeMedia(handle);
                send(conn, reply("success", transaction, session, null));
                break;
            }
            case "detach": {
                plugin.detach(handle);
                closeMedia(handle);
                session.handles.remove(handle.id);
                send(conn, reply("success", transaction, session, null));
                send(conn, reply("detached", null, session, handle));
                break;
            }
            default:
                send(conn, error(transaction, session, 453, "Unknown request '" + janus + "'"));
        }
    }

    /**
     * The token is the HMAC-SHA256 (hex) of the message as it was before the client added the
     * "token" member, which it puts last.
     */
    private boolean tokenValid(String text, String token) {
        if (token == null) {
            return false;
        }
        String suffix = ",\"token\":\"" + token + "\"}";
        if (!text.endsWith(suffix)) {
            return false;
        }
        String original = text.substring(0, text.length() - suffix.length()) + "}";
        try {
            return MessageDigest.isEqual(StubHttpServer.sign(secret, original).getBytes(StandardCharsets.UTF_8),
                    token.getBytes(StandardCharsets.UTF_8));
        } catch (IllegalStateException e) {
            return false;
        }
    }

    // ---- replies and events ----

    JsonObject reply(String janus, String transaction, Session session, Handle sender) {
        JsonObject reply = obj("janus", janus, "transaction", transaction);
        if (session != null) {
            reply.addProperty("session_id", session.id);
        }
        if (sender != null) {
            reply.addProperty("sender", sender.id);
        }
        return reply;
    }

    private JsonObject error(String transaction, Session session, int code, String reason) {
        JsonObject reply = reply("error", transaction, session, null);
        reply.add("error", obj("code", code, "reason", reason));
        return reply;
    }

    /** A plugin's synchronous answer. */
    void success(Handle handle, String transaction, JsonObject data) {
        JsonObject reply = reply("success", transaction, handle.session, handle);
        reply.add("plugindata", obj("plugin", PLUGIN, "data", data));
        send(handle.session.socket, reply);
    }

    void ack(Handle handle, String transaction) {
        send(handle.session.socket, reply("ack", transaction, handle.session, null));
    }

    /** A plugin event (with a jsep when not null) to a handle. */
    void event(Handle handle, String transaction, JsonObject data, JsonObject jsep) {
        JsonObject event = reply("event", transaction, handle.session, handle);
        event.add("plugindata", obj("plugin", PLUGIN, "data", data));
        if (jsep != null) {
            event.add("jsep", jsep);
        }
        send(handle.session.socket, event);
    }

    /** The gateway ends a handle's media itself (e.g. a kick). */
    void hangupEvent(Handle handle, String reason) {
        if (closeMedia(handle)) {
            JsonObject event = reply("hangup", null, handle.session, handle);
            event.addProperty("reason", reason);
            send(handle.session.socket, event);
        }
    }

    private static void send(WebSocket conn, JsonObject obj) {
        if (conn != null && conn.isOpen()) {
            conn.send(obj.toString());
        }
    }

    // ---- JSON helpers ----

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof JsonElement) {
                o.add(key, (JsonElement) value);
            } else if (value instanceof Number) {
                o.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                o.addProperty(key, (Boolean) value);
            } else if (value != null) {
                o.addProperty(key, value.toString());
            }
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Runs the stub until killed: args [port [secret]]; port 8188 and the SDK's
     * poc.janus.secret setting (a system property wins) when not given.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8188;
        // The secret of the SDK's settings (IPHost) unless one is given.
        String secret = args.length > 1 ? args[1] : IPHost.getJanusSecret();
        GatewayStubServer stub = new GatewayStubServer(port, secret).start();
        System.out.println("gateway stub on ws://127.0.0.1:" + stub.getPort() + "/janus");
    }
}
