/*
 * Keeps one gateway connection per server URL and moves it from DISCONNECTED to CONNECTING (socket
 * requested), then to OPEN (socket up, a session "create" sent), then to CONNECTED (session id
 * known, keepalive running). Each outgoing request is built by newRequest, which stamps a random
 * transaction id and the session id and can register a Transaction. onMessage then routes the
 * gateway's success, ack, event or error reply back to the caller's callbacks. Plugin handles made
 * from an attach reply are kept by gateway id and receive the events, hangups and detaches whose
 * "sender" names them. Socket events arrive through an Observer, and only the newest one is
 * honoured. Callers must connect and wait for onSuccess before Attach or sendMessage, which
 * otherwise fail at once with CONNECTION_FAILED.
 */
package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

import android.content.Context;

import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.sdk.business.POCRoom;
import com.ralvalor.poc.sdk.business.webrtc.apprtc.PeerConnectionClient;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;

/**
 * One gateway connection per server URL: the messenger, the gateway session (created once the
 * socket opens, kept alive while it lasts), the attached plugin handles and the transactions
 * waiting for their replies.
 */
public class JanusServer {
    private static final String TAG = "JanusServer";
    /**
     * Keepalive interval: the first ping goes 25 s after the session is created, then every 25 s
     * while the state is CONNECTED.
     */
    private static final long KEEPALIVE_SECONDS = 25;
    /** Gateway error codes: a bad token, and a session the gateway does not know. */
    private static final int ERROR_UNAUTHORIZED = 403;
    private static final int ERROR_SESSION_NOT_FOUND = 458;
    /**
     * Reasons handed to onCallbackError: TOKEN_ERROR after a 403, SESSION_ERROR after a 458 or a
     * "timeout" message, CONNECTION_FAILED when there is no session or socket or the socket was
     * lost.
     */
    public static final String TOKEN_ERROR = "token error";
    public static final String SESSION_ERROR = "session error";
    public static final String CONNECTION_FAILED = "connection failed";

    /**
     * Shared by all callers; the same URL string always yields the same instance, and nothing here
     * removes entries, so disconnectServer reaches every server ever requested.
     */
    private static final Map<String, JanusServer> servers = new ConcurrentHashMap<>();

    private enum State {DISCONNECTED, CONNECTING, OPEN, CONNECTED}

    private final String serverUri;
    private final List<IJanusGatewayCallbacks> gatewayCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Pending requests by transaction id; an entry goes when the first success, ack, event or
     * error carrying its id arrives, and all go when closeLocally runs.
     */
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    /**
     * Keyed by the gateway's handle id, which is matched against the "sender" field of incoming
     * messages.
     */
    private final Map<BigInteger, JanusPluginHandleWithWebrtc> attachedPlugins = new ConcurrentHashMap<>();
    private final RandomString stringGenerator = new RandomString();
    /**
     * Daemon thread, so a scheduled keepalive does not keep the process alive; the executor
     * outlives reconnections because closeLocally only cancels the scheduled future.
     */
    private final ScheduledExecutorService keepAliveExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "JanusKeepAlive");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> keepAlive;
    /**
     * Volatile because it is read without the lock by the keepalive thread and by Attach,
     * sendMessage and the other unsynchronized methods.
     */
    private volatile State state = State.DISCONNECTED;
    private volatile IJanusMessenger serverConnection;
    private volatile BigInteger sessionId;

    // The media context of this connection's handles, made by initializeMediaContext.
    private volatile PeerConnectionClient peerConnectionClient;

    /**
     * Records what a request was for: type decides how onSuccessReply reads the reply,
     * messageCallbacks serve sendMessage, pluginCallbacks with withWebrtc serve attach, and a
     * create transaction carries neither.
     */
    private static class Transaction {
        final TransactionType type;
        final IPluginHandleSendMessageCallbacks messageCallbacks;
        final IJanusPluginCallbacks pluginCallbacks;
        final boolean withWebrtc;

        Transaction(TransactionType type, IPluginHandleSendMessageCallbacks messageCallbacks,
                    IJanusPluginCallbacks pluginCallbacks, boolean withWebrtc) {
            this.type = type;
            this.messageCallbacks = messageCallbacks;
            this.pluginCallbacks = pluginCallbacks;
            this.withWebrtc = withWebrtc;
        }
    }

    private JanusServer(String serverUri) {
        this.serverUri = serverUri;
    }

    public static JanusServer getJanusServer(String url) {
        // computeIfAbsent makes lookup and creation one atomic step, so two threads asking for the
        // same URL get the same instance.
        return servers.computeIfAbsent(url, JanusServer::new);
    }

    /**
     * Closes every server's session and socket; their registered callbacks get onDestroy.
     */
    public static void disconnectServer() {
        // Servers are closed one after another on the caller's thread; each disconnect holds only
        // its own server's lock.
        for (JanusServer server : servers.values()) {
            server.disconnect();
        }
    }

    public void addCallback(IJanusGatewayCallbacks callback) {
        // Duplicates are ignored so each listener hears each event once; the copy-on-write list
        // lets notification loops run while listeners are added or removed.
        if (callback != null && !gatewayCallbacks.contains(callback)) {
            gatewayCallbacks.add(callback);
        }
    }

    public void removeCallback(IJanusGatewayCallbacks callback) {
        gatewayCallbacks.remove(callback);
    }

    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    /**
     * Opens the socket (the session follows once it is open); with the socket already open and no
     * session, asks for a session again. Returns false only for a URL that cannot be used.
     */
    public synchronized boolean connect() {
        if (serverUri == null || serverUri.isEmpty()) {
            return false;
        }
        // CONNECTING and CONNECTED return true without doing anything, so repeated calls during
        // the handshake never open a second socket.
        switch (state) {
            case DISCONNECTED:
                state = State.CONNECTING;
                // Creating the Observer makes it the current one, so late events from any earlier
                // socket are dropped from here on.
                IJanusMessenger messenger = new JanusWebSocketClient(serverUri, new Observer());
                // Stored before connect() so that onOpen, possibly on another thread, finds a
                // messenger for the create request.
                serverConnection = messenger;
                messenger.connect();
                return true;
            case OPEN:
                // The state stays OPEN after create was refused with an error other than 403 or
                // 458, so calling connect again retries create on the same socket.
                createSession();
                return true;
            default:
                return true;
        }
    }

    private synchronized void disconnect() {
        IJanusMessenger messenger = serverConnection;
        // Read before closeLocally resets the state; only a live session gets the destroy request
        // and the onDestroy notifications.
        boolean hadSession = state == State.CONNECTED;
        // The handles' media (microphone, data channels) ends with the connection.
        for (JanusPluginHandleWithWebrtc handle : attachedPlugins.values()) {
            // Done before closeLocally clears attachedPlugins, after which no handle would be
            // reachable.
            handle.hangUp();
        }
        if (hadSession) {
            try {
                // Sent while serverConnection is still set; after closeLocally sendJson would drop
                // it.
                sendJson(newRequest("destroy", TransactionType.message, null), null);
            } catch (JSONException e) {
                LogUtils.ELog(TAG, "destroy: " + e.getMessage());
            }
        }
        // Clearing currentObserver before the messenger is closed makes lost() ignore the
        // resulting close event, so listeners get onDestroy rather than CONNECTION_FAILED.
        closeLocally();
        if (messenger != null) {
            messenger.disconnect();
        }
        if (hadSession) {
            for (IJanusGatewayCallbacks callback : gatewayCallbacks) {
                callback.onDestroy();
            }
        }
    }

    /** Forgets the socket, session, handles and transactions without telling anyone. */
    private synchronized void closeLocally() {
        state = State.DISCONNECTED;
        currentObserver = null;
        serverConnection = null;
        sessionId = null;
        if (keepAlive != null) {
            // cancel(false) does not interrupt a run already under way; that run's send finds no
            // messenger and does nothing.
            keepAlive.cancel(false);
            keepAlive = null;
        }
        // Callers with pending requests are not told; their transactions simply disappear.
        transactions.clear();
        attachedPlugins.clear();
    }

    /**
     * Attaches a plugin handle; the callbacks' success gets it once the gateway made it.
     * withWebrtc says whether the handle carries media (a peer connection) or only requests.
     */
    public void Attach(IJanusPluginCallbacks callbacks, boolean withWebrtc) {
        // Without a session the request would carry no session_id, so the caller is failed at
        // once.
        if (state != State.CONNECTED) {
            callbacks.onCallbackError(CONNECTION_FAILED);
            return;
        }
        try {
            Transaction transaction = new Transaction(TransactionType.attach, null, callbacks, withWebrtc);
            JSONObject obj = newRequest("attach", TransactionType.attach, transaction);
            // The gateway's success reply to this carries the new handle id in data.id, which
            // onSuccessReply turns into a JanusPluginHandleWithWebrtc.
            obj.put("plugin", callbacks.getPlugin().toString());
            sendJson(obj, transaction);
        } catch (JSONException e) {
            callbacks.onCallbackError(e.getMessage());
        }
    }

    /**
     * Sends a plugin request for a handle: body from getMessage()'s "message" (or the whole object
     * when it has none) and its "jsep" if present.
     */
    public void sendMessage(TransactionType type, BigInteger handleId, IPluginHandleSendMessageCallbacks callbacks) {
        JSONObject message = callbacks.getMessage();
        if (message == null) {
            callbacks.onCallbackError("no message");
            return;
        }
        if (state != State.CONNECTED) {
            callbacks.onCallbackError(CONNECTION_FAILED);
            return;
        }
        try {
            Transaction transaction = new Transaction(type, callbacks, null, false);
            JSONObject obj = newRequest("message", type, transaction);
            // Ids go out as JSON numbers via longValue, while the map keys keep the BigInteger
            // parsed from replies.
            obj.put("handle_id", handleId.longValue());
            JSONObject body = message.optJSONObject("message");
            // Example: {"message":{"request":"join"},"jsep":{...}} sends body {"request":"join"}
            // plus the jsep; a bare {"request":"join"} is sent whole as the body.
            obj.put("body", body != null ? body : message);
            if (message.has("jsep")) {
                obj.put("jsep", message.getJSONObject("jsep"));
            }
            sendJson(obj, transaction);
        } catch (JSONException e) {
            callbacks.onCallbackError(e.getMessage());
        }
    }

    /** Trickles one local candidate ({"candidate", "sdpMid", "sdpMLineIndex"}), or completion when null. */
    public void trickle(BigInteger handleId, JSONObject candidate) {
        try {
            // No transaction is registered, so any reply to a trickle is matched to nothing.
            JSONObject obj = newRequest("trickle", TransactionType.trickle, null);
            obj.put("handle_id", handleId.longValue());
            // A null candidate becomes {"completed":true}, the gateway's end-of-candidates marker.
            obj.put("candidate", candidate != null ? candidate : new JSONObject().put("completed", true));
            sendJson(obj, null);
        } catch (JSONException e) {
            LogUtils.ELog(TAG, "trickle: " + e.getMessage());
        }
    }

    /** Asks the gateway to close the handle's media. */
    public void hangup(BigInteger handleId) {
        sendHandleRequest("hangup", handleId);
    }

    /**
     * Detaches a handle; its callbacks get onDetached when the gateway confirms, or at once when
     * there is no session.
     */
    public void detach(BigInteger handleId) {
        // Without a session the gateway cannot be asked, so the handle is dropped and told here;
        // with one, removal waits for the "detached" event handled in onMessage.
        if (state != State.CONNECTED) {
            JanusPluginHandleWithWebrtc handle = attachedPlugins.remove(handleId);
            if (handle != null) {
                handle.onDetached();
            }
            return;
        }
        sendHandleRequest("detach", handleId);
    }

    private void sendHandleRequest(String janus, BigInteger handleId) {
        // Silently skipped without a session; neither hangup nor detach has a caller waiting on a
        // reply.
        if (state != State.CONNECTED) {
            return;
        }
        try {
            // No Transaction is kept; detach completes through the "detached" event, not through
            // this request's reply.
            JSONObject obj = newRequest(janus, TransactionType.message, null);
            obj.put("handle_id", handleId.longValue());
            sendJson(obj, null);
        } catch (JSONException e) {
            LogUtils.ELog(TAG, janus + ": " + e.getMessage());
        }
    }

    public boolean peerConnectionFactoryInitialized() {
        return peerConnectionClient != null;
    }

    /**
     * Makes the media context once (peer connection factory, microphone, voice recorder). No video
     * is used, so the renderers and EGL context are not needed; null parameters take the defaults.
     */
    public synchronized boolean initializeMediaContext(Context context, POCRoom.ProxyVideoSink localRender, POCRoom.ProxyVideoSink remoteRender,
                                                       EglBase eglBase, PeerConnectionClient.PeerConnectionParameters parameters) {
        // Only the first call builds the client; later calls return true and ignore their
        // arguments, including a different context or parameters.
        if (peerConnectionClient == null) {
            if (context == null) {
                LogUtils.ELog(TAG, "initializeMediaContext without a context");
                return false;
            }
            // Only context and parameters are used; the renderers and eglBase go unused.
            peerConnectionClient = new PeerConnectionClient(context, parameters);
        }
        return true;
    }

    PeerConnectionClient getPeerConnectionClient() {
        return peerConnectionClient;
    }

    /** A request with a fresh transaction (registered when one is given) and the session id. */
    private JSONObject newRequest(String janus, TransactionType type, Transaction transaction) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("janus", janus);
        // 12 characters drawn from 62 symbols.
        String id = stringGenerator.randomString(12);
        obj.put("transaction", id);
        // Omitted before a session exists, which is the case for the create request itself.
        if (sessionId != null) {
            obj.put("session_id", sessionId.longValue());
        }
        if (transaction != null) {
            // Registered before the send so that a quick reply on the socket thread already finds
            // it.
            transactions.put(id, transaction);
        }
        return obj;
    }

    private void sendJson(JSONObject obj, Transaction transaction) {
        IJanusMessenger target = serverConnection;
        // No messenger means closeLocally ran or connect never did; the id is unregistered and a
        // caller that passed its transaction hears CONNECTION_FAILED.
        if (target == null) {
            transactions.remove(obj.optString("transaction"));
            if (transaction != null) {
                failTransaction(transaction, CONNECTION_FAILED);
            }
            return;
        }
        target.sendMessage(obj.toString());
    }

    private void createSession() {
        try {
            // The registered create transaction is what lets onSuccessReply recognise the reply;
            // its outcome goes to the gateway listeners, not to request callbacks.
            JSONObject obj = newRequest("create", TransactionType.create,
                    new Transaction(TransactionType.create, null, null, false));
            sendJson(obj, null);
        } catch (JSONException e) {
            LogUtils.ELog(TAG, "create: " + e.getMessage());
        }
    }

    private void startKeepAlive() {
        // A new future per session; closeLocally cancels the previous one before the state can
        // return to CONNECTED.
        keepAlive = keepAliveExecutor.scheduleAtFixedRate(() -> {
            // Checked on every tick because the session can end between ticks.
            if (state == State.CONNECTED) {
                try {
                    sendJson(newRequest("keepalive", TransactionType.message, null), null);
                } catch (JSONException e) {
                    LogUtils.ELog(TAG, "keepalive: " + e.getMessage());
                }
            }
        }, KEEPALIVE_SECONDS, KEEPALIVE_SECONDS, TimeUnit.SECONDS);
    }

    private void notifyError(String error) {
        for (IJanusGatewayCallbacks callback : gatewayCallbacks) {
            callback.onCallbackError(error);
        }
    }

    private void failTransaction(Transaction transaction, String reason) {
        // At most one side is told; a create transaction has neither, and its failures go through
        // notifyError instead.
        if (transaction.messageCallbacks != null) {
            transaction.messageCallbacks.onCallbackError(reason);
        } else if (transaction.pluginCallbacks != null) {
            transaction.pluginCallbacks.onCallbackError(reason);
        }
    }

    private void onMessage(JSONObject obj) throws JSONException {
        String janus = obj.optString("janus");
        // Null rather than "" when absent, so a reply without a transaction skips the lookup.
        String id = obj.optString("transaction", null);
        // Messages for handles that are not attached, or were already removed, yield a null sender
        // and are ignored by the handle cases.
        JanusPluginHandleWithWebrtc sender = obj.has("sender")
                ? attachedPlugins.get(new BigInteger(obj.getString("sender"))) : null;
        switch (janus) {
            case "success": {
                Transaction transaction = id == null ? null : transactions.remove(id);
                if (transaction == null) {
                    return;
                }
                onSuccessReply(transaction, obj);
                break;
            }
            case "ack": {
                // After an ack the request's entry is gone, so the later event with the same id
                // calls no request callback again; its data reaches the handle through sender.
                Transaction transaction = id == null ? null : transactions.remove(id);
                if (transaction != null && transaction.messageCallbacks != null) {
                    transaction.messageCallbacks.onSuccesAsynchronous();
                }
                break;
            }
            case "event": {
                Transaction transaction = id == null ? null : transactions.remove(id);
                if (transaction != null && transaction.messageCallbacks != null) {
                    transaction.messageCallbacks.onSuccesAsynchronous();
                }
                if (sender != null) {
                    JSONObject plugindata = obj.optJSONObject("plugindata");
                    JSONObject data = plugindata != null ? plugindata.optJSONObject("data") : null;
                    // The handle gets plugindata.data, or an empty object when missing, and the
                    // jsep or null.
                    sender.onMessage(data != null ? data : new JSONObject(), obj.optJSONObject("jsep"));
                }
                break;
            }
            case "detached": {
                if (sender != null) {
                    // Removed first, so the handle is already out of the map when its onDetached
                    // runs.
                    attachedPlugins.remove(sender.getId());
                    sender.onDetached();
                }
                break;
            }
            case "hangup": {
                if (sender != null) {
                    sender.onHangup(obj.optString("reason"));
                }
                break;
            }
            case "timeout": {
                // A timeout means the gateway expired the session, so the whole connection is
                // dropped.
                dropConnection(SESSION_ERROR);
                break;
            }
            case "error": {
                Transaction transaction = id == null ? null : transactions.remove(id);
                JSONObject error = obj.optJSONObject("error");
                int code = error != null ? error.optInt("code") : 0;
                String reason = error != null ? error.optString("reason") : "";
                LogUtils.ELog(TAG, "gateway error " + code + ": " + reason);
                // 403 and 458 end the connection whatever request caused them; other errors go to
                // gateway listeners for a create, to the request's own callbacks otherwise, and
                // are only logged when no transaction matches.
                if (code == ERROR_UNAUTHORIZED || code == ERROR_SESSION_NOT_FOUND) {
                    dropConnection(code == ERROR_UNAUTHORIZED ? TOKEN_ERROR : SESSION_ERROR);
                } else if (transaction != null && transaction.type == TransactionType.create) {
                    // The state stays OPEN here, which is what lets connect() retry create.
                    notifyError(reason);
                } else if (transaction != null) {
                    failTransaction(transaction, reason);
                }
                break;
            }
            default:
                LogUtils.DLog(TAG, "gateway message " + janus);
                break;
        }
    }

    /** Without a valid token or session nothing more can be done on this socket: close it, report. */
    private void dropConnection(String error) {
        // Kept because closeLocally clears the field; the close event raised by disconnecting
        // afterwards fails isCurrent and is ignored.
        IJanusMessenger messenger = serverConnection;
        closeLocally();
        if (messenger != null) {
            messenger.disconnect();
        }
        notifyError(error);
    }

    private void onSuccessReply(Transaction transaction, JSONObject obj) throws JSONException {
        JSONObject data = obj.optJSONObject("data");
        switch (transaction.type) {
            case create: {
                // The reply's data.id becomes the session id that newRequest adds to every later
                // request.
                sessionId = new BigInteger(data.getString("id"));
                state = State.CONNECTED;
                // The only place keepalive starts, so pings are sent only for a created session.
                startKeepAlive();
                for (IJanusGatewayCallbacks callback : gatewayCallbacks) {
                    callback.onSuccess();
                }
                break;
            }
            case attach: {
                BigInteger handleId = new BigInteger(data.getString("id"));
                // The handle keeps this server so its own requests are sent through it.
                JanusPluginHandleWithWebrtc handle = new JanusPluginHandleWithWebrtc(this, handleId, transaction.pluginCallbacks, transaction.withWebrtc);
                attachedPlugins.put(handleId, handle);
                transaction.pluginCallbacks.success(handle);
                break;
            }
            default: {
                if (transaction.messageCallbacks != null) {
                    JSONObject plugindata = obj.optJSONObject("plugindata");
                    JSONObject result = plugindata != null ? plugindata.optJSONObject("data") : null;
                    // Synchronous plugin replies pass plugindata.data, or the whole message when
                    // that is missing.
                    transaction.messageCallbacks.onSuccessSynchronous(result != null ? result : obj);
                }
                break;
            }
        }
    }

    /**
     * Observes one messenger; events of a messenger that has been replaced or closed are dropped.
     */
    private class Observer implements IJanusMessageObserver {
        private boolean isCurrent() {
            // The messenger is created with this observer; only the newest observer is current.
            return currentObserver == this;
        }

        Observer() {
            // Observers are built only inside connect(), under the server lock, so the newest
            // always wins.
            currentObserver = this;
        }

        @Override
        public void receivedNewMessage(JSONObject obj) {
            if (!isCurrent()) {
                return;
            }
            try {
                onMessage(obj);
            } catch (Exception e) {
                LogUtils.ELog(TAG, "bad gateway message: " + obj);
                LogUtils.ELog(e);
            }
        }

        @Override
        public void onOpen() {
            if (!isCurrent()) {
                return;
            }
            state = State.OPEN;
            createSession();
        }

        @Override
        public void onClose() {
            // After disconnect or dropConnection the observer is no longer current, so this close
            // is ignored.
            lost(CONNECTION_FAILED + ": closed");
        }

        @Override
        public void onError(int errorCode, String error) {
            // A message that could not be parsed is logged; the connection stays up.
            if (errorCode == JanusWebSocketClient.JSON_ERROR) {
                LogUtils.ELog(TAG, "bad gateway message: " + error);
                return;
            }
            lost(error);
        }

        private void lost(String error) {
            // Holds the lock shared with connect and disconnect so the check and closeLocally are
            // one step for them; listeners are called after it is released.
            synchronized (JanusServer.this) {
                // A second report of the same loss, such as onError then onClose, finds the
                // observer no longer current, so listeners hear of it once.
                if (!isCurrent() || state == State.DISCONNECTED) {
                    return;
                }
                closeLocally();
            }
            notifyError(error);
        }
    }

    /**
     * Set only by the Observer constructor and cleared by closeLocally.
     */
    private volatile Observer currentObserver;

    /**
     * Random transaction ids made of letters and digits.
     */
    public static class RandomString {
        private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        /**
         * One static generator shared by all instances; SecureRandom may be used from several
         * threads.
         */
        private static final SecureRandom random = new SecureRandom();

        public String randomString(int length) {
            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                sb.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
            }
            return sb.toString();
        }
    }
}
