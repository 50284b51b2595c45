package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

import java.math.BigInteger;

/**
 * Carries the gateway's JSON messages as text; JanusServer talks to the gateway only through it.
 */
public interface IJanusMessenger {
    void connect();

    void disconnect();

    void sendMessage(String message);

    void sendMessage(String message, BigInteger session_id);

    void sendMessage(String message, BigInteger session_id, BigInteger handle_id);

    void receivedMessage(String message);

    JanusMessengerType getMessengerType();
}
