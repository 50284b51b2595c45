/*
 * Gives empty or null defaults for seven of the group-list view callbacks, so a subclass overrides
 * only the ones it needs. The comparator getter and both view getters return null. The class stays
 * abstract because showLoading, onSelfInComing and resetFragment are left for subclasses to
 * implement.
 */
package com.ralvalor.poc.sdk.ui.main.mvp;

import android.view.View;

import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;
import com.ralvalor.poc.sdk.utils.POCGroupOrderComparator;

import java.util.ArrayList;

public abstract class AbstractPOCGroupListContract implements POCGroupListContract.IView {
    @Override
    public void onGroupList(ArrayList<DBGroupEntity> ids, int type) {

    }

    @Override
    public void dismissLoading() {

    }

    @Override
    public void onRefreshList() {

    }

    @Override
    public void switchViewStatus(int result) {

    }

    @Override
    public POCGroupOrderComparator getComparator() {
        return null;
    }

    @Override
    public View getEmptyView() {
        return null;
    }

    @Override
    public View getErrorView() {
        return null;
    }
}
