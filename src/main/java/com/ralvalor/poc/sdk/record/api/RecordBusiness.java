/*
 * Turns each request bean into a JSON body and passes it to the matching IRecordApi call.
 * Retrofit's Observable sends nothing until something subscribes to it, so calling a method here
 * only builds the request. Each call uses a new Gson to serialize the bean's fields under their
 * Java names.
 */
package com.ralvalor.poc.sdk.record.api;

import com.google.gson.Gson;
import com.ralvalor.poc.sdk.record.api.bean.BaseRecordResponse;
import com.ralvalor.poc.sdk.record.api.bean.CancelMessageRequest;
import com.ralvalor.poc.sdk.record.api.bean.CreateMessageRequest;
import com.ralvalor.poc.sdk.record.api.bean.RemoveMessageRequest;
import com.ralvalor.poc.sdk.record.api.bean.SynctimeMessageRequest;
import com.ralvalor.poc.sdk.ui.history.POCHistoryMessage;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RecordBusiness {

    public static Observable<BaseRecordResponse<String>> createTalkGroupMessage(CreateMessageRequest request) {
        // Gson skips null fields by default, so an unset talkGroupMessageId or similar field is
        // left out of the JSON instead of being sent as null.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(request));
        return RecordApiFactory.getRecordApi().createTalkGroupMessage(body);
    }

    public static Observable<BaseRecordResponse<Object>> removeTalkGroupMessage(RemoveMessageRequest request) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(request));
        return RecordApiFactory.getRecordApi().removeTalkGroupMessage(body);
    }

    public static Observable<BaseRecordResponse<Object>> cancelTalkGroupMessage(CancelMessageRequest request) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(request));
        return RecordApiFactory.getRecordApi().cancelTalkGroupMessage(body);
    }

    public static Observable<BaseRecordResponse<List<POCHistoryMessage>>> gettTalkGroupMessageBySynctime(SynctimeMessageRequest request) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(request));
        return RecordApiFactory.getRecordApi().gettTalkGroupMessageBySynctime(body);
    }
}
