/*
 * Defines the group-list screen's presenter and view contract. The presenter is handed the
 * recycler view together with a main adapter and a second, search-notify adapter of groups. It
 * refreshes on a group-update event or a keyword, takes a user cache map, and is torn down through
 * destroy. The view receives group lists with an int type code, loading and status switches and
 * refresh notices, and it supplies the comparator and the empty and error views.
 */
package com.ralvalor.poc.sdk.ui.main.mvp;

import android.view.View;

import com.jude.easyrecyclerview.EasyRecyclerView;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;
import com.ralvalor.poc.sdk.bean.POCMemberInfo;
import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;
import com.ralvalor.poc.sdk.event.POCGroupUpdateEvent;
import com.ralvalor.poc.sdk.utils.POCGroupOrderComparator;

import java.util.ArrayList;
import java.util.Map;

/**
 * View接口
 */
public interface POCGroupListContract {
    interface IPresenter {
        /**
         * @param position
         */
        void showMenuDialog(final int position);

        /**
         * deleteRoom
         */
        void deleteRoom(DBGroupEntity dbGroupEntity);

        /**
         * attatchAdapter
         */
        void attatchAdapter(EasyRecyclerView easyRecyclerView, RecyclerArrayAdapter<DBGroupEntity> adapter, RecyclerArrayAdapter<DBGroupEntity> searchNotifyAdapter);

        /**
         * refreshGroupList
         */
        void refreshGroupList(POCGroupUpdateEvent event);

        /**
         * refreshAdapter
         */
        void refreshAdapter(String keyWord);

        /**
         * destroy
         */
        void destroy();

        void setUserCacheInfo(Map<String, POCMemberInfo> userCache);
    }

    /**
     * AbstractPOCGroupListContract gives empty or null defaults for seven of these ten methods;
     * showLoading, onSelfInComing and resetFragment have no default.
     */
    interface IView {

        /**
         * The list arrives as a concrete ArrayList, and an int type code travels with it.
         */
        void onGroupList(ArrayList<DBGroupEntity> list, int type);

        void showLoading(String msg);

        void dismissLoading();

        /**
         * 获取空视图
         */
        View getEmptyView();

        /**
         * 排序规则 + attachView
         */
        POCGroupOrderComparator getComparator();

        /**
         * 获取错误的视图
         */
        View getErrorView();

        void switchViewStatus(int result);

        /**
         * onRefreshGroupList
         */
        void onRefreshList();

        /**
         * 自己被拉取到房间
         */
        void onSelfInComing(String roomId);

        void resetFragment();
    }
}
