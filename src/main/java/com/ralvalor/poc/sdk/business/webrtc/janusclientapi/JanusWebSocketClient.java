/*
 * Carries Janus signalling over an Autobahn WebSocket and hands each server message to an
 * IJanusMessageObserver as a JSONObject. The constructor starts a private HandlerThread; connect
 * builds the connection on it, and the observer reposts open, close and text callbacks to it, so
 * most event handler calls run on that single thread. Outgoing text is parsed, given a token
 * computed from the original message, and sent. The caller must connect, wait for onOpen before
 * sending, then disconnect, which closes the socket and stops the thread.
 */
package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

import android.os.Handler;
import android.os.HandlerThread;

import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.sdk.utils.Utils;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketOptions;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class JanusWebSocketClient implements IJanusMessenger {
    private static final String TAG = "JanusWebSocketClient";
    /**
     * Error codes passed as the first argument of eventHandler.onError.
     */
    public static final int NETWORK_ERROR = -1;
    public static final int INTERNAL_ERROR = -2;
    public static final int JSON_ERROR = -3;
    public static final int TOKEN_ERROR = -4;
    /**
     * Bound to the thread started in the constructor; connect work and every posted callback run
     * there in posting order.
     */
    private final Handler handler;
    private final IJanusMessageObserver eventHandler;
    /**
     * Stays null until the connect task has run on the handler thread.
     */
    private WebSocketConnection ws;
    private final String uri;
    private WebSocketObserver wsObserver;
    private final JanusMessengerType type = JanusMessengerType.websocket;

    public JanusWebSocketClient(String uri, IJanusMessageObserver events) {
        this.eventHandler = events;
        this.uri = uri;
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Logs at once on the calling thread but delivers onError through the handler, so the observer
     * sees errors in order with other posted events.
     */
    private void reportError(final int err, final String errorMessage) {
        LogUtils.ELog(TAG, errorMessage);
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventHandler.onError(err, errorMessage);
            }
        });
    }

    @Override
    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JanusWebSocketClient.this.checkIfCalledOnValidThread();
                    ws = new WebSocketConnection(GlobalContext.getContext());
                    wsObserver = new WebSocketObserver();
                    // Connects asynchronously with the janus-protocol subprotocol; success or
                    // failure arrives later through wsObserver, not as a return value.
                    ws.connect(new URI(uri), new String[]{"janus-protocol"}, wsObserver, new WebSocketOptions());
                } catch (URISyntaxException e) {
                    reportError(NETWORK_ERROR, "URI error: " + e.getMessage());
                } catch (WebSocketException e) {
                    reportError(NETWORK_ERROR, "WebSocket connection error: " + e.getMessage());
                } catch (IllegalStateException e) {
                    reportError(NETWORK_ERROR, "current thread not equals handler thread" + e.getMessage());
                }
            }
        });
    }

    @Override
    public void disconnect() {
        try {
            checkIfCalledOnValidThread();
            // ws is still null if connect was never called or its task has not run yet; then only
            // the thread is stopped.
            if (ws != null) {
                ws.disconnect();
            }
            // A disconnected client is discarded (a new connection makes a new one): its thread
            // ends once the callbacks already queued have run.
            handler.getLooper().quitSafely();
        } catch (Exception e) {
            reportError(INTERNAL_ERROR, "current thread not equals handler thread" + e.getMessage());
        }
    }

    @Override
    public void sendMessage(String message) {
        try {
            JSONObject obj = new JSONObject(message);
            // The token is computed from the message text before the token field is added, so it
            // covers the original text, not the text actually sent.
            obj.put("token", Utils.genToken(message));
            message = obj.toString();
            LogUtils.DLog(TAG, "sendMessage ---with token :" + message);
            // Throws NullPointerException if called before the connect task created ws; wait for
            // onOpen first.
            ws.sendTextMessage(message);
        } catch (JSONException e) {
            // On malformed JSON the message is not sent; only the error is reported.
            reportError(JSON_ERROR, "json is wrong");
            e.printStackTrace();
        }


    }

    @Override
    public void sendMessage(String message, BigInteger session_id) {
        // The ids are ignored; they must already be inside the JSON text.
        sendMessage(message);
    }

    @Override
    public void sendMessage(String message, BigInteger session_id, BigInteger handle_id) {
        sendMessage(message);
    }

    @Override
    public void receivedMessage(String message) {
        LogUtils.DLog(TAG, "receivedMessage  message :" + message);
        // Any exception, including one thrown by receivedNewMessage itself, is reported as
        // JSON_ERROR with that exception's message.
        try {
            JSONObject obj = new JSONObject(message);
            eventHandler.receivedNewMessage(obj);
        } catch (Exception ex) {
            eventHandler.onError(JSON_ERROR, ex.getMessage());
        }
    }

    @Override
    public JanusMessengerType getMessengerType() {
        return this.type;
    }

    private class WebSocketObserver implements WebSocket.WebSocketConnectionObserver {
        @Override
        public void onOpen() {
            LogUtils.DLog(TAG, "WebSocket connection opened---");
            // Reposting keeps open, close and text events on the handler thread in the order the
            // library delivered them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    eventHandler.onOpen();
                }
            });
        }

        @Override
        public void onClose(WebSocketCloseNotification webSocketCloseNotification, String reason) {
            LogUtils.DLog(TAG, "WebSocketObserver WebSocket " + reason);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    eventHandler.onClose();
                }
            });
        }

        @Override
        public void onTextMessage(String payload) {
            LogUtils.DLog(TAG, "WebSocketObserver onTextMessage " + payload);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    receivedMessage(payload);
                }
            });
        }

        @Override
        public void onRawTextMessage(byte[] bytes) {

        }

        @Override
        public void onBinaryMessage(byte[] bytes) {

        }

        @Override
        public void onError(Exception e) {
            // Unlike the other callbacks this one is not posted, so onError runs on whatever
            // thread the library calls it from.
            eventHandler.onError(NETWORK_ERROR, e.getMessage());
        }
    }

    private void checkIfCalledOnValidThread() {
        if (Thread.currentThread() != handler.getLooper().getThread()) {
        }
    }


}
