/*
 * Stand-in for Autobahn's WebSocketOptions (see WebSocket.java): the open timeout handed to OkHttp.
 */
package de.tavendo.autobahn;

public class WebSocketOptions {
    private final int socketConnectTimeout = 6000;

    public int getSocketConnectTimeout() {
        return socketConnectTimeout;
    }
}
