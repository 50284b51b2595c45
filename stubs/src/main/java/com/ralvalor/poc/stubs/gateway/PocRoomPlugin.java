/*
 * The POC room plugin of the gateway stub (GatewayStubServer): rooms, their members (publishers)
 * and subscriptions, the events members get about each other, SDP answers and offers naming the
 * data-channel socket, and floor control (TBCP) over those sockets.
 */
package com.ralvalor.poc.stubs.gateway;

import static com.ralvalor.poc.stubs.gateway.GatewayStubServer.obj;
import static com.ralvalor.poc.stubs.gateway.GatewayStubServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rooms, members and subscriptions are held only in memory, and every call into this class comes
 * while the gateway's monitor is held. Join, room and member requests update that state and send
 * events to the handles concerned, while floor requests that arrive on data channels move
 * Room.floor and announce the change to the other members. No media is carried, so SDP exchanges
 * and start or pause requests only record state and answer.
 */
class PocRoomPlugin {
    private static final Pattern RTPMAP = Pattern.compile("a=rtpmap:\\d+ ([A-Za-z0-9]+)/");
    private final GatewayStubServer gateway;
    private final Map<Long, Room> rooms = new LinkedHashMap<>();

    static class Room {
        final long id;
        String description;
        String secret;
        String pin;
        boolean isPrivate;
        boolean permanent;
        int maxPublishers = 100;
        /** Member ids are small numbers per room: the SDK passes them as int (kick, switch). */
        int nextMemberId = 1;
        final Map<Long, Participant> participants = new LinkedHashMap<>();
        final List<Subscriber> subscribers = new ArrayList<>();
        Participant floor;

        Room(long id) {
            this.id = id;
        }
    }

    static class Participant {
        final long id;
        final long privateId = GatewayStubServer.newId();
        final String display;
        final Room room;
        final GatewayStubServer.Handle handle;
        boolean published;
        String audioCodec = "opus";

        Participant(long id, String display, Room room, GatewayStubServer.Handle handle) {
            this.id = id;
            this.display = display;
            this.room = room;
            this.handle = handle;
        }
    }

    static class Subscriber {
        final Room room;
        final GatewayStubServer.Handle handle;
        final Participant owner;
        Participant feed;

        Subscriber(Room room, GatewayStubServer.Handle handle, Participant owner, Participant feed) {
            this.room = room;
            this.handle = handle;
            this.owner = owner;
            this.feed = feed;
        }
    }

    PocRoomPlugin(GatewayStubServer gateway) {
        this.gateway = gateway;
    }

    private static JsonObject error(int code, String error) {
        return obj("videoroom", "event", "error_code", code, "error", error);
    }

    private static long num(JsonObject body, String key, long fallback) {
        JsonElement e = body.get(key);
        try {
            return e == null || e.isJsonNull() ? fallback : e.getAsLong();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    private static Boolean bool(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsBoolean();
    }

    /** A synchronous answer, or with a jsep in the request an ack then an event (with a reply jsep). */
    private void answer(GatewayStubServer.Handle handle, String transaction, JsonObject data, JsonObject jsep, JsonObject replyJsep) {
        if (jsep == null) {
            gateway.success(handle, transaction, data);
        } else {
            gateway.ack(handle, transaction);
            gateway.event(handle, transaction, data, replyJsep);
        }
    }

    void message(GatewayStubServer.Handle handle, String transaction, JsonObject body, JsonObject jsep) {
        String request = String.valueOf(str(body, "request"));
        Room room = rooms.get(num(body, "room", -1));
        switch (request) {
            case "create":
            case "destroy":
            case "exists":
            case "list":
            case "listparticipants":
            case "listforwarders":
            case "kick":
            case "edit":
                gateway.success(handle, transaction, roomRequest(request, room, body));
                return;
            case "join":
                if ("subscriber".equals(str(body, "ptype"))) {
                    joinSubscriber(handle, transaction, body);
                } else {
                    joinPublisher(handle, transaction, room, body);
                }
                return;
            default: {
                String sdpBefore = handle.sdp;
                JsonObject data = memberRequest(request, handle, body, jsep);
                // A new SDP made for this request is the answer to its offer.
                answer(handle, transaction, data, jsep,
                        handle.sdp != sdpBefore ? obj("type", "answer", "sdp", handle.sdp) : null);
            }
        }
    }

    private JsonObject roomRequest(String request, Room room, JsonObject body) {
        if ("create".equals(request)) {
            long id = num(body, "room", GatewayStubServer.newId());
            if (rooms.containsKey(id)) {
                return error(427, "Room " + id + " already exists");
            }
            Room created = new Room(id);
            created.description = body.has("description") ? str(body, "description") : "Room " + id;
            created.secret = str(body, "secret");
            created.pin = str(body, "pin");
            created.isPrivate = Boolean.TRUE.equals(bool(body, "is_private"));
            // The permanent flag is only stored and echoed back; nothing is written anywhere, so
            // every room ends with the process. The Janus VideoRoom plugin, by contrast, saves a
            // permanent room into its configuration file.
            created.permanent = Boolean.TRUE.equals(bool(body, "permanent"));
            rooms.put(id, created);
            return obj("videoroom", "created", "room", id, "permanent", created.permanent);
        }
        if ("exists".equals(request)) {
            return obj("videoroom", "success", "room", num(body, "room", -1), "exists", room != null);
        }
        if ("list".equals(request)) {
            JsonArray list = new JsonArray();
            for (Room r : rooms.values()) {
                if (!r.isPrivate) {
                    list.add(obj("room", r.id, "description", r.description, "pin_required", r.pin != null,
                            "max_publishers", r.maxPublishers, "num_participants", r.participants.size()));
                }
            }
            return obj("videoroom", "success", "list", list);
        }
        if (room == null) {
            return error(426, "No such room (" + num(body, "room", -1) + ")");
        }
        if ("listparticipants".equals(request)) {
            JsonArray list = new JsonArray();
            for (Participant p : room.participants.values()) {
                list.add(obj("id", p.id, "display", p.display, "publisher", p.published, "talking", room.floor == p));
            }
            return obj("videoroom", "participants", "room", room.id, "participants", list);
        }
        if (room.secret != null && !room.secret.equals(str(body, "secret"))) {
            return error(433, "Unauthorized (wrong secret)");
        }
        switch (request) {
            case "destroy": {
                for (Participant p : new ArrayList<>(room.participants.values())) {
                    p.handle.publisher = null;
                    gateway.event(p.handle, null, obj("videoroom", "destroyed", "room", room.id), null);
                }
                for (Subscriber s : room.subscribers) {
                    s.handle.subscriber = null;
                    gateway.event(s.handle, null, obj("videoroom", "destroyed", "room", room.id), null);
                }
                rooms.remove(room.id);
                return obj("videoroom", "destroyed", "room", room.id);
            }
            case "listforwarders":
                // The stub relays no RTP, so a room never has forwarders.
                return obj("videoroom", "forwarders", "room", room.id, "rtp_forwarders", new JsonArray());
            case "kick": {
                Participant p = room.participants.get(num(body, "id", -1));
                if (p == null) {
                    return error(428, "No such user " + num(body, "id", -1) + " in room " + room.id);
                }
                // The kicked member hears that its own feed is gone, the others that it left.
                gateway.event(p.handle, null, obj("videoroom", "event", "room", room.id, "unpublished", p.display,
                        "reason", "kicked"), null);
                removeParticipant(p);
                gateway.hangupEvent(p.handle, "kicked");
                return obj("videoroom", "success");
            }
            default: { // edit
                if (body.has("new_description")) {
                    room.description = str(body, "new_description");
                }
                if (body.has("new_secret")) {
                    room.secret = str(body, "new_secret");
                }
                if (body.has("new_pin")) {
                    room.pin = str(body, "new_pin");
                }
                if (body.has("new_is_private")) {
                    room.isPrivate = bool(body, "new_is_private");
                }
                if (body.has("new_publishers")) {
                    room.maxPublishers = (int) num(body, "new_publishers", room.maxPublishers);
                }
                return obj("videoroom", "edited", "room", room.id);
            }
        }
    }

    private void joinPublisher(GatewayStubServer.Handle handle, String transaction, Room room, JsonObject body) {
        long id = num(body, "id", 0);
        JsonObject failure = null;
        if (handle.publisher != null || handle.subscriber != null) {
            failure = error(425, "Already in as a participant on this handle");
        } else if (room == null) {
            failure = error(426, "No such room (" + num(body, "room", -1) + ")");
        } else if (room.pin != null && !room.pin.equals(str(body, "pin"))) {
            failure = error(433, "Unauthorized (wrong pin)");
        } else if (id > 0 && room.participants.containsKey(id)) {
            failure = error(436, "User ID " + id + " exists");
        } else if (room.participants.size() >= room.maxPublishers) {
            failure = error(432, "Maximum number of publishers (" + room.maxPublishers + ") reached");
        }
        gateway.ack(handle, transaction);
        if (failure != null) {
            gateway.event(handle, transaction, failure, null);
            return;
        }
        while (id <= 0 || room.participants.containsKey(id)) {
            id = room.nextMemberId++;
        }
        String display = body.has("display") ? str(body, "display") : String.valueOf(id);
        Participant joiner = new Participant(id, display, room, handle);
        JsonArray publishers = new JsonArray();
        JsonArray members = new JsonArray();
        for (Participant p : room.participants.values()) {
            publishers.add(obj("id", p.id, "display", p.display, "audio_codec", p.audioCodec));
            members.add(obj("id", p.id, "display", p.display));
        }
        members.add(obj("id", id, "display", display));
        room.participants.put(id, joiner);
        handle.publisher = joiner;
        JsonObject joined = obj("videoroom", "joined", "room", room.id, "description", room.description, "id", id,
                "private_id", joiner.privateId, "publishers", publishers, "subscribeIdList", members,
                "current_publisher", room.floor == null ? null : room.floor.display);
        gateway.event(handle, transaction, joined, null);
        JsonArray newcomer = new JsonArray();
        newcomer.add(obj("id", id, "display", display, "audio_codec", joiner.audioCodec));
        broadcast(joiner, obj("videoroom", "event", "room", room.id, "publishers", newcomer));
    }

    private void joinSubscriber(GatewayStubServer.Handle handle, String transaction, JsonObject body) {
        Room room = rooms.get(num(body, "room", -1));
        Participant feed = room == null ? null : room.participants.get(num(body, "feed", -1));
        if (handle.publisher != null || handle.subscriber != null) {
            gateway.success(handle, transaction, error(425, "Already in as a participant on this handle"));
            return;
        }
        if (feed == null) {
            gateway.success(handle, transaction, room == null ? error(426, "No such room")
                    : error(428, "No such feed (" + num(body, "feed", -1) + ")"));
            return;
        }
        Participant owner = null;
        long privateId = num(body, "private_id", -1);
        for (Participant p : room.participants.values()) {
            if (p.privateId == privateId) {
                owner = p;
            }
        }
        Subscriber subscriber = new Subscriber(room, handle, owner, feed);
        room.subscribers.add(subscriber);
        handle.subscriber = subscriber;
        handle.sdp = sdp(handle, "sendonly", feed.audioCodec);
        JsonObject attached = obj("videoroom", "attached", "room", room.id, "id", feed.id, "display", feed.display);
        gateway.success(handle, transaction, attached);
        gateway.event(handle, null, attached, obj("type", "offer", "sdp", handle.sdp));
    }

    /** configure, publish, unpublish, start, pause, switch, leave on a member's or subscriber's handle. */
    private JsonObject memberRequest(String request, GatewayStubServer.Handle handle, JsonObject body, JsonObject jsep) {
        Participant p = handle.publisher;
        Subscriber s = handle.subscriber;
        if (p == null && s == null) {
            return error(424, "Join first");
        }
        Room room = p != null ? p.room : s.room;
        if (jsep != null) {
            handle.remoteSdp = str(jsep, "sdp");
        }
        switch (request) {
            case "publish":
                if (p != null && p.published && jsep == null) {
                    return error(434, "Can't publish, already published");
                }
                // fall through
            case "configure": {
                if (p == null) {
                    return obj("videoroom", "event", "room", room.id, "configured", "ok");
                }
                if (body.has("audiocodec")) {
                    p.audioCodec = str(body, "audiocodec");
                }
                if (jsep != null && "offer".equals(str(jsep, "type"))) {
                    Matcher codec = RTPMAP.matcher(String.valueOf(handle.remoteSdp));
                    if (!body.has("audiocodec") && codec.find()) {
                        p.audioCodec = codec.group(1).toLowerCase();
                    }
                    handle.sdp = sdp(handle, "recvonly", p.audioCodec);
                }
                p.published = p.published || jsep != null || "publish".equals(request);
                return obj("videoroom", "event", "room", room.id, "configured", "ok", "audio_codec", p.audioCodec);
            }
            case "unpublish":
                if (p == null || !p.published) {
                    return error(435, "Can't unpublish, not published");
                }
                p.published = false;
                releaseFloor(p);
                broadcast(p, obj("videoroom", "event", "room", room.id, "unpublished", p.display));
                return obj("videoroom", "event", "room", room.id, "unpublished", "ok");
            case "start":
            case "pause":
                // Nothing is ever sent to a subscriber, so start and pause only answer ok; in a
                // VideoRoom subscription they start or stop the relayed media.
                return obj("videoroom", "event", "room", room.id, "pause".equals(request) ? "paused" : "started", "ok");
            case "switch": {
                Participant feed = room.participants.get(num(body, "feed", -1));
                if (s == null) {
                    return error(423, "Only a subscriber can switch");
                }
                if (feed == null) {
                    return error(428, "No such feed (" + num(body, "feed", -1) + ")");
                }
                s.feed = feed;
                return obj("videoroom", "event", "room", room.id, "switched", "ok", "id", feed.id);
            }
            case "leave":
                if (p != null) {
                    removeParticipant(p);
                } else {
                    removeSubscriber(s);
                }
                return obj("videoroom", "event", "room", room.id, "leaving", "ok");
            default:
                return error(423, "Unknown request '" + request + "'");
        }
    }

    private void removeParticipant(Participant p) {
        releaseFloor(p);
        p.room.participants.remove(p.id);
        p.handle.publisher = null;
        broadcast(p, obj("videoroom", "event", "room", p.room.id, "leaving", p.display));
    }

    private void removeSubscriber(Subscriber s) {
        s.room.subscribers.remove(s);
        s.handle.subscriber = null;
    }

    void hangup(GatewayStubServer.Handle handle) {
        if (handle.publisher != null) {
            releaseFloor(handle.publisher);
        }
    }

    void detach(GatewayStubServer.Handle handle) {
        if (handle.publisher != null) {
            removeParticipant(handle.publisher);
        }
        if (handle.subscriber != null) {
            removeSubscriber(handle.subscriber);
        }
    }

    /** A plugin event to every other member of the room. */
    private void broadcast(Participant from, JsonObject data) {
        for (Participant p : from.room.participants.values()) {
            if (p != from) {
                gateway.event(p.handle, null, data, null);
            }
        }
    }

    /**
     * This SDP has no ICE credentials, candidates or DTLS fingerprint, which a WebRTC SDP needs
     * before any transport can start, and its port 9 lines are never used. Data-channel traffic
     * goes over the WebSocket named in the nonstandard a=x-datachannel line, and no audio flows
     * whatever direction is given.
     */
    private String sdp(GatewayStubServer.Handle handle, String direction, String codec) {
        return "v=0\r\no=- " + GatewayStubServer.newId() + " 1 IN IP4 127.0.0.1\r\ns=pocroom\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 127.0.0.1\r\na=mid:0\r\n"
                + "a=rtpmap:111 " + codec + "/48000/2\r\na=" + direction + "\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 127.0.0.1\r\na=mid:1\r\n"
                + "a=x-datachannel:" + gateway.dataChannelUrl(handle) + "\r\n";
    }

    // ---- floor control over the data channel ----

    void dataChannelMessage(GatewayStubServer.Handle handle, JsonObject msg, String text) {
        Participant p = handle.publisher != null ? handle.publisher
                : handle.subscriber != null ? handle.subscriber.owner : null;
        if (p == null) {
            return;
        }
        if (msg == null || !"tbcp".equals(str(msg, "request"))) {
            // Anything else is a message to the room.
            for (Participant other : p.room.participants.values()) {
                if (other != p) {
                    GatewayStubServer.sendData(channel(other), text);
                }
            }
            return;
        }
        String transaction = str(msg, "transaction");
        String type = String.valueOf(str(msg, "type"));
        Room room = p.room;
        Participant owner = room.floor;
        if ("requst".equals(type)) {
            if (owner == null || owner == p) {
                room.floor = p;
                GatewayStubServer.sendData(handle, obj("result_code", 101, "transaction", transaction,
                        "tbcp_request_userid", p.display, "tbcp_owner_name", p.display));
                if (owner == null) {
                    floorBroadcast(p, obj("result", "tbcp", "result_code", 101, "room", room.id, "tbcp_owner_name", p.display));
                }
            } else if (num(msg, "is_force", 0) == 1) {
                room.floor = p;
                GatewayStubServer.sendData(handle, obj("result_code", 105, "transaction", transaction,
                        "tbcp_request_userid", p.display, "tbcp_old_owner", owner.display));
                floorBroadcast(p, obj("result", "tbcp", "result_code", 105, "room", room.id,
                        "tbcp_old_owner", owner.display, "tbcp_request_userid", p.display));
            } else {
                GatewayStubServer.sendData(handle, obj("result_code", 102, "transaction", transaction,
                        "tbcp_request_userid", p.display, "tbcp_owner_name", owner.display));
            }
        } else if ("release".equals(type) && owner != p) {
            GatewayStubServer.sendData(handle, obj("result_code", 104, "transaction", transaction,
                    "tbcp_request_userid", p.display));
        } else if ("release".equals(type)) {
            GatewayStubServer.sendData(handle, obj("result_code", 103, "transaction", transaction,
                    "tbcp_request_userid", p.display, "tbcp_old_owner", p.display));
            releaseFloor(p);
        }
        // "ack": a member took a result; nothing to answer.
    }

    /** If p holds the floor it is free again, and the others hear so. */
    private void releaseFloor(Participant p) {
        if (p.room.floor == p) {
            p.room.floor = null;
            floorBroadcast(p, obj("result", "tbcp", "result_code", 103, "room", p.room.id, "tbcp_old_owner", p.display));
        }
    }

    private void floorBroadcast(Participant from, JsonObject msg) {
        for (Participant other : from.room.participants.values()) {
            if (other != from) {
                GatewayStubServer.sendData(channel(other), msg);
            }
        }
    }

    /** The member's open data channel: its own handle's, else one of its subscriptions'. */
    private GatewayStubServer.Handle channel(Participant p) {
        if (p.handle.dataChannel != null) {
            return p.handle;
        }
        for (Subscriber s : p.room.subscribers) {
            if (s.owner == p && s.handle.dataChannel != null) {
                return s.handle;
            }
        }
        return null;
    }
}
