/*
 * Supplies POCMemberInfo entries for a given array of member strings.
 */
package com.ralvalor.poc.sdk.proxy;

import com.ralvalor.poc.sdk.bean.POCMemberInfo;

import java.util.List;

public interface IPOCMemberInfoCallBack {
    public List<POCMemberInfo> getPOCGroupUserInfos(String[] members);
}
