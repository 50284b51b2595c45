/*
 * Names six Janus transaction kinds, from session creation to plugin WebRTC messages.
 */
package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

public enum TransactionType {
    create,
    attach,
    message,
    trickle,
    plugin_handle_message,
    plugin_handle_webrtc_message
}
