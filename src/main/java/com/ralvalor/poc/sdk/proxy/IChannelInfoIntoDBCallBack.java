/*
 * Declares a single no-argument callback, so a listener learns nothing beyond the fact that the
 * call happened.
 */
package com.ralvalor.poc.sdk.proxy;

public interface IChannelInfoIntoDBCallBack {
    public void onChnnelInfoIntoDB();
}
