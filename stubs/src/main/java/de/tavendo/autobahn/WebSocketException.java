/*
 * Stand-in for Autobahn's WebSocketException (see WebSocket.java).
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
