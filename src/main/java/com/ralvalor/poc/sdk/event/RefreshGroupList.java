/*
 * Has no constructor of its own, so it is built through BaseEvent's no-argument constructor. Its
 * only extra state is an existence flag set afterwards.
 */
package com.ralvalor.poc.sdk.event;

import android.support.annotation.Keep;

import com.ralvalor.poc.common.event.BaseEvent;
import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;

@Keep
public class RefreshGroupList extends BaseEvent<DBGroupEntity> {
    private boolean isExist;
    public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean exist) {
        isExist = exist;
    }
}
