/*
 * Wraps one POCMemberInfo as the BaseEvent payload, adding no fields or methods of its own.
 */
package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;
import com.ralvalor.poc.sdk.bean.POCMemberInfo;

@Keep
public class UpdateUserInfoEvent extends BaseEvent<POCMemberInfo> {

    /**
     * 构建消息实体
     */
    public UpdateUserInfoEvent(POCMemberInfo memberInfo) {
        super(memberInfo);
    }
}
