/*
 * Stand-in for the Autobahn Android WebSocket API (de.tavendo.autobahn), holding only what the
 * SDK's JanusWebSocketClient uses; WebSocketConnection hands on to OkHttp's WebSocket.
 */
package de.tavendo.autobahn;

import java.net.URI;

public interface WebSocket {

    void connect(URI uri, String[] subprotocols, WebSocketConnectionObserver observer, WebSocketOptions options)
            throws WebSocketException;

    void disconnect();

    boolean isConnected();

    void sendTextMessage(String payload);

    interface WebSocketConnectionObserver {
        enum WebSocketCloseNotification {
            NORMAL, CANNOT_CONNECT, CONNECTION_LOST, PROTOCOL_ERROR, INTERNAL_ERROR, SERVER_ERROR, RECONNECT
        }

        void onOpen();

        void onClose(WebSocketCloseNotification code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);

        /** A transport failure (connect refused, connection lost), before onClose. */
        void onError(Exception e);
    }
}
