/*
 * Transports a messenger can use; only websocket exists.
 */
package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

public enum JanusMessengerType {
    websocket
}
