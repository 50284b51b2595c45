/*
 * Listener for a user's response on a channel (no response, reject or accept) and for a list of
 * groups to subscribe to.
 */
package com.ralvalor.poc.sdk.proxy;

import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;

import java.util.ArrayList;

public interface IPOCPushMessageCallBack {
    void onUserNoResponse(String channel, String ch_msg);

    void onUserReject(String channel, String ch_msg);

    void onUserAccept(String channel, String ch_msg, String talk);

    void onSubscribeTopic(ArrayList<DBGroupEntity> entityArrayList);
}
