/*
 * Carries a DBGroupEntity payload through BaseEvent plus a channel-exists flag. The flag is not a
 * constructor argument, so it stays false unless setChannelExist is called.
 */
package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;
import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;

@Keep
public class UpdateMemberInfoEvent extends BaseEvent<DBGroupEntity> {
    private boolean isChannelExist;
    public UpdateMemberInfoEvent(DBGroupEntity dbGroupEntity) {
        super(dbGroupEntity);
    }

    public boolean isChannelExist() {
        return isChannelExist;
    }

    public void setChannelExist(boolean channelExist) {
        isChannelExist = channelExist;
    }
}
