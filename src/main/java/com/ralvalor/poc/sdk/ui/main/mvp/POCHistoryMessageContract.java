/*
 * Defines the history-message screen contract. The presenter loads messages by page and time,
 * either locally or by syncing from a message id. The view receives the result list with a
 * position and pull and expiry flags, or a failure notice.
 */
package com.ralvalor.poc.sdk.ui.main.mvp;

import com.ralvalor.poc.sdk.ui.history.POCHistoryMessage;

import java.util.List;

public interface POCHistoryMessageContract {
    /**
     * 历史消息详情页面
     */
    interface IView {
        void loadMessageSuccess(List<POCHistoryMessage> result, int position, boolean canPull, boolean isExpire);

        void loadMessageFailed();

        boolean isExist();
    }

    interface IPresenter {
        void loadLocalMessage(String groupId, int page, long time);
        void syncHistoryMessage(String groupId, int page, String msgId, long time);
    }
}
