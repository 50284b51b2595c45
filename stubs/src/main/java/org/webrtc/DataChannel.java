// Stand-in for org.webrtc.DataChannel (see VideoSink.java). There is no SCTP: once the remote SDP of
// its PeerConnection names the gateway's data-channel socket (a line
// "a=x-datachannel:ws://host:port/path"), the channel opens an OkHttp WebSocket there. Text frames
// travel both ways (send -> frame, frame -> Observer.onMessage); OPEN once the socket is up, CLOSED
// when it closes or fails.
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class DataChannel {
    private static final String TAG = "DataChannel";
    private static OkHttpClient client;

    /** Channel options. The socket keeps the order and delivers reliably, so none is needed. */
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED
    }

    private final String label;
    private volatile Observer observer;
    private volatile State state = State.CONNECTING;
    private WebSocket webSocket;

    DataChannel(String label) {
        this.label = label;
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public String label() {
        return label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public State state() {
        return state;
    }

    /** Text goes as a text frame, binary as a binary frame; false unless the channel is open. */
    public boolean send(Buffer buffer) {
        WebSocket socket = webSocket;
        if (state != State.OPEN || socket == null) {
            return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return buffer.binary ? socket.send(ByteString.of(bytes))
                : socket.send(new String(bytes, StandardCharsets.UTF_8));
    }

    public void close() {
        WebSocket socket;
        synchronized (this) {
            socket = webSocket;
            if (state == State.CLOSED || state == State.CLOSING) {
                return;
            }
        }
        if (socket != null) {
            setState(State.CLOSING);
            socket.close(1000, "closed");
        } else {
            setState(State.CLOSED);
        }
    }

    /** Opens the socket named by the remote SDP; a second call for a live channel does nothing. */
    synchronized void connect(String url) {
        if (webSocket != null || state != State.CONNECTING) {
            return;
        }
        Logging.d(TAG, label + " connecting to " + url);
        webSocket = client().newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                setState(State.OPEN);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                deliver(text.getBytes(StandardCharsets.UTF_8), false);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                deliver(bytes.toByteArray(), true);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, null);
                setState(State.CLOSED);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                setState(State.CLOSED);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Logging.e(TAG, label + " socket failed: " + t);
                setState(State.CLOSED);
            }
        });
    }

    private void deliver(byte[] bytes, boolean binary) {
        Observer current = observer;
        if (current != null) {
            current.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
        }
    }

    private void setState(State newState) {
        synchronized (this) {
            if (state == newState || state == State.CLOSED) {
                return;
            }
            state = newState;
        }
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }
}
