package com.ralvalor.poc.sdk.business.webrtc.janusclientapi;

/**
 * Gateway plugins the SDK attaches to; toString gives the plugin's name on the wire.
 */
public enum JanusSupportedPluginPackages {
    JANUS_POC_ROOM("janus.plugin.pocroom");

    private final String name;

    JanusSupportedPluginPackages(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
