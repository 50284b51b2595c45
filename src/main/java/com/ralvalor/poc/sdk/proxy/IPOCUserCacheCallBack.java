/*
 * Supplies the user info cache keyed by String, the current User, and whether talking is allowed.
 */
package com.ralvalor.poc.sdk.proxy;

import com.ralvalor.poc.sdk.bean.POCMemberInfo;
import com.ralvalor.poc.sdk.db.entity.User;

import java.util.Map;

public interface IPOCUserCacheCallBack {
    Map<String, POCMemberInfo> getUserInfosCache();

    User getUserInfo();

    boolean isCanTalk();
}
