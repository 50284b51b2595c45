package com.ralvalor.poc.sdk.db.entity;

import android.support.annotation.Keep;

import java.io.Serializable;

/**
 * The logged-in user, as the app's IPOCUserCacheCallBack hands it to the SDK.
 */
@Keep
public class User implements Serializable {
    private String id;
    private String account;
    private String name;
    private String icon;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
