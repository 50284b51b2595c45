package com.ralvalor.poc.sdk.record.api.bean;

import android.support.annotation.Keep;

@Keep
public class SynctimeMessageRequest extends BaseRequest {

    /**
     * The server answers the group's messages created at or before syncTime (epoch ms; 0 means
     * now), newest first, pageSize of them on page (from 1).
     */
    String groupUri; // : 对讲组id
    long syncTime; // : 同步时间
    int page; // : 页码
    int pageSize; // : 每页条数

    public SynctimeMessageRequest() {
    }

    public String getGroupUri() {
        return groupUri;
    }

    public void setGroupUri(String groupUri) {
        this.groupUri = groupUri;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public String toString() {
        return "SynctimeMessageRequest{" +
                "groupUri='" + groupUri + '\'' +
                ", syncTime=" + syncTime +
                ", page=" + page +
                ", pageSize=" + pageSize +
                '}';
    }
}
