/*
 * Boolean-flag event that can also carry a POCCallMessage and a call type. The two constructors
 * differ only in whether the call message is set; the one-argument form leaves it null. callType
 * stays 0 until setCallType is called, so receivers should expect both null and 0.
 */
package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;
import com.ralvalor.poc.sdk.business.bean.POCCallMessage;

@Keep
public class UpdateNotification extends BaseEvent<Boolean> {
    private POCCallMessage callMessage;
    private int callType;
    public UpdateNotification(Boolean flag, POCCallMessage callMessage) {
        super(flag);
        this.callMessage = callMessage;
    }

    public UpdateNotification(Boolean flag) {
        super(flag);
    }

    public POCCallMessage getCallMessage() {
        return callMessage;
    }

    public void setCallMessage(POCCallMessage callMessage) {
        this.callMessage = callMessage;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }
}
