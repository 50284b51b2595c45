/*
 * Builds JSON request bodies for the POC room plugin through static factory methods, and none of
 * them sends anything. Each plugin request starts from request(name), adds its fields with put or
 * putOpt inside a Builder lambda, and build wraps the result in the message envelope. A
 * JSONException while filling a body is logged, and the caller gets an envelope around an empty
 * body instead of an exception, so every build-based method returns a non-null object. The two
 * tbcp methods work differently: they return null on failure and are not wrapped.
 */
package com.ralvalor.poc.sdk.config;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvalor.poc.common.utils.LogUtils;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the POC room plugin. Plugin requests come as {"message": body}, the form a plugin
 * handle sends; floor-control (tbcp) requests are the bare body that goes over the data channel.
 */
public class JanusApi {
    private static final String TAG = "JanusApi";

    /**
     * Puts the body under the message key. The catch only logs, so if the put fails the returned
     * object is empty.
     */
    private static JSONObject message(JSONObject body) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("message", body);
        } catch (JSONException e) {
            LogUtils.ELog(e);
        }
        return msg;
    }

    private static JSONObject request(String request) throws JSONException {
        return new JSONObject().put("request", request);
    }

    /** Puts the value only when it is given (a null value leaves the server's default). */
    private static void putOpt(JSONObject obj, String key, @Nullable Object value) throws JSONException {
        // Strings count as given only when they are non-null and non-empty, and other values when
        // they are non-null. For example, pin "" adds no pin key, while permanent Boolean.FALSE
        // adds "permanent":false.
        if (value instanceof String ? !TextUtils.isEmpty((String) value) : value != null) {
            obj.put(key, value);
        }
    }

    /**
     * On failure the half-built body is dropped and an empty one is wrapped, so the server
     * receives {"message":{}} with no request name in it.
     */
    private static JSONObject build(Builder builder) {
        try {
            return message(builder.build());
        } catch (JSONException e) {
            LogUtils.ELog(TAG, e.getMessage());
            return message(new JSONObject());
        }
    }

    /**
     * Lets the factory lambdas throw JSONException from put, so each public method needs no try
     * block of its own.
     */
    private interface Builder {
        JSONObject build() throws JSONException;
    }

    /**
     * Only request and room are always sent. userName goes out under the owner key.
     */
    public static JSONObject createRoom(long roomId, String secret, String pin, String userName, String description,
                                        @Nullable Boolean permanent, @Nullable Boolean isPrivate) {
        return build(() -> {
            JSONObject body = request("create").put("room", roomId);
            putOpt(body, "secret", secret);
            putOpt(body, "pin", pin);
            putOpt(body, "owner", userName);
            putOpt(body, "description", description);
            putOpt(body, "permanent", permanent);
            putOpt(body, "is_private", isPrivate);
            return body;
        });
    }

    /**
     * Each new_* key is sent only when its argument is given, so one call can change a single
     * setting and leave the others alone. newRequirePrivated is sent as new_require_pvtid.
     */
    public static JSONObject editRoom(long roomId, String secret, String newDescription, String newSecret, String newPin,
                                      @Nullable Boolean newIsPrivated, @Nullable Boolean newRequirePrivated,
                                      @Nullable Integer newBitrate, @Nullable Integer newFirFreq,
                                      @Nullable Integer newPublishers, @Nullable Boolean permanent) {
        return build(() -> {
            JSONObject body = request("edit").put("room", roomId);
            putOpt(body, "secret", secret);
            putOpt(body, "new_description", newDescription);
            putOpt(body, "new_secret", newSecret);
            putOpt(body, "new_pin", newPin);
            putOpt(body, "new_is_private", newIsPrivated);
            putOpt(body, "new_require_pvtid", newRequirePrivated);
            putOpt(body, "new_bitrate", newBitrate);
            putOpt(body, "new_fir_freq", newFirFreq);
            putOpt(body, "new_publishers", newPublishers);
            putOpt(body, "permanent", permanent);
            return body;
        });
    }

    public static JSONObject destroyRoom(long roomId, String secret, @Nullable Boolean permanent) {
        return build(() -> {
            JSONObject body = request("destroy").put("room", roomId);
            putOpt(body, "secret", secret);
            putOpt(body, "permanent", permanent);
            return body;
        });
    }

    public static JSONObject existRoom(long roomId) {
        return build(() -> request("exists").put("room", roomId));
    }

    public static JSONObject listRooms() {
        return build(() -> request("list"));
    }

    public static JSONObject listParticipants(long roomId) {
        return build(() -> request("listparticipants").put("room", roomId));
    }

    public static JSONObject listForwarders(long roomId, String secret) {
        return build(() -> {
            JSONObject body = request("listforwarders").put("room", roomId);
            putOpt(body, "secret", secret);
            return body;
        });
    }

    public static JSONObject kickPerson(long roomId, int personId, String secret) {
        return build(() -> {
            JSONObject body = request("kick").put("room", roomId).put("id", personId);
            putOpt(body, "secret", secret);
            return body;
        });
    }

    /**
     * Joins as publisher; an id below 1 lets the server choose one.
     */
    public static JSONObject join(long roomId, @Nullable Integer userId, String userName, String pin, String token) {
        return build(() -> {
            JSONObject body = request("join").put("room", roomId).put("ptype", "publisher");
            // A null or 0 userId gives no id key at all, while 7 gives "id":7.
            if (userId != null && userId > 0) {
                body.put("id", userId);
            }
            putOpt(body, "display", userName);
            putOpt(body, "pin", pin);
            putOpt(body, "token", token);
            return body;
        });
    }

    /**
     * Subscribes to one feed. feed and private_id are optional, but close_pc and the six media
     * flags are always written, so false is sent explicitly rather than left out.
     */
    public static JSONObject subscriberJoin(long roomId, BigInteger feedId, String pin, BigInteger privateId, boolean closePc,
                                            boolean audio, boolean video, boolean data,
                                            boolean offerAudio, boolean offerVideo, boolean offerData) {
        return build(() -> {
            JSONObject body = request("join").put("room", roomId).put("ptype", "subscriber");
            // BigInteger.longValue keeps only the low-order 64 bits, so the id is sent as a JSON
            // long. A null id leaves the key out.
            putOpt(body, "feed", feedId == null ? null : feedId.longValue());
            putOpt(body, "private_id", privateId == null ? null : privateId.longValue());
            putOpt(body, "pin", pin);
            body.put("close_pc", closePc);
            body.put("audio", audio);
            body.put("video", video);
            body.put("data", data);
            body.put("offer_audio", offerAudio);
            body.put("offer_video", offerVideo);
            body.put("offer_data", offerData);
            return body;
        });
    }

    /**
     * audio, video, data, bitrate and record are always written, so a bitrate of 0 is sent as 0
     * rather than left out. Codecs, filename and display are optional strings.
     */
    public static JSONObject publish(boolean audio, boolean video, boolean data, String audioCode, String videoCode,
                                     int bitrate, boolean record, String fileName, String display) {
        return build(() -> {
            JSONObject body = request("publish").put("audio", audio).put("video", video).put("data", data);
            putOpt(body, "audiocodec", audioCode);
            putOpt(body, "videocodec", videoCode);
            body.put("bitrate", bitrate);
            body.put("record", record);
            putOpt(body, "filename", fileName);
            putOpt(body, "display", display);
            return body;
        });
    }

    public static JSONObject unpublish() {
        return build(() -> request("unpublish"));
    }

    /**
     * Carries the same fields as publish without the codec keys, under the configure request.
     */
    public static JSONObject configure(boolean audio, boolean video, boolean data, int bitrate, boolean record,
                                       String fileName, String display) {
        return build(() -> {
            JSONObject body = request("configure").put("audio", audio).put("video", video).put("data", data);
            body.put("bitrate", bitrate);
            body.put("record", record);
            putOpt(body, "filename", fileName);
            putOpt(body, "display", display);
            return body;
        });
    }

    public static JSONObject startMedia(long roomId) {
        return build(() -> request("start").put("room", roomId));
    }

    public static JSONObject pauseMedia(long roomId) {
        return build(() -> request("pause").put("room", roomId));
    }

    /**
     * Takes an int feed, unlike the BigInteger in subscriberJoin, and sends no room. All three
     * media flags are always sent.
     */
    public static JSONObject switchSubscriber(int feed, boolean audio, boolean video, boolean data) {
        return build(() -> request("switch").put("feed", feed).put("audio", audio).put("video", video).put("data", data));
    }

    public static JSONObject leaveRoom() {
        return build(() -> request("leave"));
    }

    /**
     * Floor request over the data channel; is_force 1 takes the floor from its holder.
     */
    public static JSONObject takenTBCP(long roomId, String transaction, int isForce) {
        // Unlike the plugin requests, this body is not wrapped in message, and a JSONException
        // returns null, so callers must check for null before sending.
        try {
            return tbcp("requst", roomId, transaction).put("is_force", isForce);
        } catch (JSONException e) {
            LogUtils.ELog(TAG, e.getMessage());
            return null;
        }
    }

    public static JSONObject releaseTBCP(long roomId, String transaction) {
        try {
            return tbcp("release", roomId, transaction);
        } catch (JSONException e) {
            LogUtils.ELog(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Shared by both floor requests. request is always tbcp, type tells the two requests apart,
     * and transaction is passed through as given.
     */
    private static JSONObject tbcp(String type, long roomId, String transaction) throws JSONException {
        return request("tbcp").put("type", type).put("room", roomId).put("transaction", transaction);
    }
}
