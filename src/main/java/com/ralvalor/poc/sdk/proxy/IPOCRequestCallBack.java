/*
 * Listener through which the SDK asks the UI side to delete a room or remove members.
 */
package com.ralvalor.poc.sdk.proxy;

public interface IPOCRequestCallBack {
    public void onDoDeleteServerRoom(String result);

    public void onDoRemoveMembersFromRoom(String roomId, String removeId);
}
