/*
 * Long-press listener for group list items and group detail members; both methods return a
 * boolean.
 */
package com.ralvalor.poc.sdk.proxy;

import android.app.Activity;

import com.ralvalor.poc.sdk.bean.POCMemberInfo;
import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;

public interface IPOCGroupLongClickCallBack {
    /**
     * 群组列表长按弹出菜单
     */
    boolean onChannelListItemLongClick(DBGroupEntity entity, int focordial, String talk );

    /**
     * 群组详情成员长按
     */
    boolean onChannelDetailsItemLongClick(Activity activity, POCMemberInfo entity, String roomPwdMode);
}
