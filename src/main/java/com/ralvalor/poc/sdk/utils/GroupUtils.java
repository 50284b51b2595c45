package com.ralvalor.poc.sdk.utils;

/**
 * Keys of the talk-group table.
 */
public class GroupUtils {

    /**
     * One row per user and room: the same room is stored once for every user who logs in on the
     * device.
     */
    public static String generatePOCGroupDbKey(String userId, String roomId) {
        return userId + "_" + roomId;
    }
}
