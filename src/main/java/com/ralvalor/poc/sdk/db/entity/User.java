package com.ralvalor.poc.sdk.db.entity;

import android.support.annotation.Keep;

import java.io.Serializable;

/**
 * The logged-in user, as the app's IPOCUserCacheCallBack hands it to the SDK.
 */
@Keep
public class User implements Serializable {
    private String account;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
