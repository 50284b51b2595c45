package com.ralvalor.poc.sdk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Server addresses and secrets of the SDK, from poc_sdk.properties shipped with the code; a Java
 * system property of the same name overrides the shipped value.
 */
public class IPHost {
    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = IPHost.class.getClassLoader().getResourceAsStream("poc_sdk.properties")) {
            if (in != null) {
                SETTINGS.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String get(String key) {
        return System.getProperty(key, SETTINGS.getProperty(key, ""));
    }

    /** Janus-style gateway WebSocket URL. */
    public static String getJanusServer() {
        return get("poc.janus.url");
    }

    /** Secret that signs every gateway message (Utils.genToken). */
    public static String getJanusSecret() {
        return get("poc.janus.secret");
    }

    public static String getRoomPin() {
        return get("poc.room.pin");
    }

    public static String getRoomToken() {
        return get("poc.room.token");
    }

    public static String getFastDfsUrl() {
        return get("poc.fdfs.url");
    }

    public static String getFastDfsAppId() {
        return get("poc.fdfs.appid");
    }

    public static String getFastDfsSecret() {
        return get("poc.fdfs.secret");
    }

    /** Record-message (MIS) server base URL, ending with '/'. */
    public static String getMisServer() {
        return get("poc.mis.url");
    }
}
