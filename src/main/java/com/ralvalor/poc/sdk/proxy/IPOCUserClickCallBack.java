/*
 * Listener for taps in the UI kit: member details with the hosting FragmentActivity, the
 * conversation view menu, adding members, and a boolean channel info result.
 */
package com.ralvalor.poc.sdk.proxy;

import android.support.v4.app.FragmentActivity;

import com.ralvalor.poc.sdk.bean.POCMemberInfo;
import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;

public interface IPOCUserClickCallBack {
    public void onClickUserDetails(FragmentActivity fragmentActivity, POCMemberInfo entity);

    public void onClickConversionViewMenuClick(DBGroupEntity entity, String clientNum);

    public void onClickChannelInfoResult(boolean result);

    public void onClickConversionAddMembers(DBGroupEntity entity);
}
