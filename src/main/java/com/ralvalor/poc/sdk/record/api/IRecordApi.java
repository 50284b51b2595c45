/*
 * Declares the Retrofit endpoints for creating, removing, cancelling and syncing talk group
 * messages. Each endpoint POSTs a prepared request body and returns an RxJava Observable of a
 * BaseRecordResponse.
 */
package com.ralvalor.poc.sdk.record.api;

import com.ralvalor.poc.sdk.record.api.bean.BaseRecordResponse;
import com.ralvalor.poc.sdk.ui.history.POCHistoryMessage;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface IRecordApi {

    /**
     * The paths start with '/', so Retrofit resolves them against the host of its base URL rather
     * than against any path in it.
     */
    @POST("/mis/talk.talkgroupmessage.createtalkgroupmessagefromddserver/global")
    Observable<BaseRecordResponse<String>> createTalkGroupMessage(@Body RequestBody body);

    @POST("/mis/talk.talkgroupmessage.removetalkgroupmessagebyidfromddserver/global")
    Observable<BaseRecordResponse<Object>> removeTalkGroupMessage(@Body RequestBody body);

    @POST("/mis/talk.talkgroupmessage.canceltalkgroupmessagebygroupurifromddserver/global")
    Observable<BaseRecordResponse<Object>> cancelTalkGroupMessage(@Body RequestBody body);

    @POST("/mis/talk.talkgroupmessage.gettalkgroupmessagebysynctimeandorderfromddserver/global")
    Observable<BaseRecordResponse<List<POCHistoryMessage>>> gettTalkGroupMessageBySynctime(@Body RequestBody body);
}
