/*
 * Stand-in for Autobahn's WebSocketConnection (see WebSocket.java): one OkHttp WebSocket, the
 * subprotocols offered in the Sec-WebSocket-Protocol header, OkHttp's callbacks handed to the
 * observer on OkHttp's reader thread.
 */
package de.tavendo.autobahn;

import android.content.Context;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * Wraps one OkHttp WebSocket per instance; connect accepts only ws or wss URIs, uses the options'
 * connect timeout, and throws once a socket exists. Disconnect marks the close as the caller's, so
 * onClosed and onFailure then report NORMAL; otherwise a failure gives onError, then
 * CONNECTION_LOST or CANNOT_CONNECT depending on whether onOpen had run.
 */
public class WebSocketConnection implements WebSocket {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private volatile okhttp3.WebSocket socket;
    private volatile boolean connected;
    private volatile boolean closedByUser;

    public WebSocketConnection(Context context) {
    }

    @Override
    public void connect(URI uri, String[] subprotocols, final WebSocketConnectionObserver observer, WebSocketOptions options)
            throws WebSocketException {
        if (socket != null) {
            throw new WebSocketException("already connected");
        }
        String scheme = uri.getScheme();
        if (!"ws".equals(scheme) && !"wss".equals(scheme)) {
            throw new WebSocketException("unsupported scheme: " + scheme);
        }
        Request.Builder request = new Request.Builder().url(uri.toString());
        if (subprotocols != null && subprotocols.length > 0) {
            request.header("Sec-WebSocket-Protocol", String.join(",", subprotocols));
        }
        OkHttpClient client = CLIENT.newBuilder()
                .connectTimeout(options.getSocketConnectTimeout(), TimeUnit.MILLISECONDS)
                .build();
        socket = client.newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(okhttp3.WebSocket webSocket, Response response) {
                connected = true;
                observer.onOpen();
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, String text) {
                observer.onTextMessage(text);
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, ByteString bytes) {
                observer.onBinaryMessage(bytes.toByteArray());
            }

            @Override
            public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
                connected = false;
                observer.onClose(closedByUser ? WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL
                        : WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST, reason);
            }

            @Override
            public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
                boolean wasConnected = connected;
                connected = false;
                if (closedByUser) {
                    observer.onClose(WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL, t.getMessage());
                    return;
                }
                observer.onError(t instanceof Exception ? (Exception) t : new Exception(t));
                observer.onClose(wasConnected ? WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST
                        : WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT, t.getMessage());
            }
        });
    }

    @Override
    public void disconnect() {
        closedByUser = true;
        okhttp3.WebSocket ws = socket;
        if (ws != null) {
            ws.close(1000, "disconnect");
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /** Dropped when the socket is not open (OkHttp refuses it). */
    @Override
    public void sendTextMessage(String payload) {
        okhttp3.WebSocket ws = socket;
        if (ws != null) {
            ws.send(payload);
        }
    }
}
