/*
 * Holds a set of independent boolean flags for one room's lifecycle, each read and written through
 * a plain getter and setter. The class enforces no relation between flags, so callers decide which
 * combinations are valid.
 */
package com.ralvalor.poc.sdk.business;

import android.support.annotation.Keep;

@Keep
public class RoomStatus {
    /**
     * volatile makes each single read or write visible across threads, but checking one flag and
     * then setting another is not atomic.
     */
    private volatile boolean isCreated;// poc网路异常恢复时，会创建会话。
    private volatile boolean isCreating;
    private volatile boolean isJoined;
    private volatile boolean isJoining;
    private volatile boolean isDestroy;// 如果destroy状态，rosrvice需要重新addroom。
    private volatile boolean isLeave;


    private volatile boolean isForceInsert;
    private volatile boolean isAttached; // 设置attached时，必须unlock锁，否则退出驻留失败。

    public boolean isAttached() {
        return isAttached;
    }
    public void setAttached(boolean attched) {
         this.isAttached = attched;
    }

    public boolean isCreated() {
        return isCreated;
    }

    public void setCreated(boolean created) {
         isCreated = created;
    }

    public boolean isCreating() {
        return isCreating;
    }

    public void setCreating(boolean creating) {
         isCreating =creating;
    }

    public boolean isJoined() {
        return isJoined;
    }

    public void setJoined(boolean join) {
         isJoined = join;
    }

    public boolean isJoining() {
        return isJoining;
    }

    public void setJoining(boolean isJoining) {
         this.isJoining = isJoining;
    }

    public boolean isDestroy(){
        return isDestroy;
    }

 public void setDestroy(boolean destroyed) {
    this.isDestroy = destroyed;
}


    public boolean isLeave(){
        return isLeave;
    }

    public void setLeave(boolean leave) {
        this.isLeave = leave;
    }

    public boolean isForceInsert() {
        return isForceInsert;
    }

    public void  setForceInsert(boolean isForceInsert) {
         this.isForceInsert = isForceInsert;
    }


    /**
     * The argument order is created, creating, joining, joined, destroy, leave, with joining
     * before joined; isForceInsert and isAttached are not set and start false.
     */
    public RoomStatus(boolean isCreated, boolean isCreating,boolean isJoining,boolean isJoin,boolean isDestroy,boolean isLeave) {
        this.isCreated = isCreated;
        this.isCreating = isCreating;
        this.isJoined = isJoin;
        this.isJoining=isJoining;
        this.isDestroy = isDestroy;
        this.isLeave = isLeave;
    }
/**
 * All flags start false.
 */
public RoomStatus(){ }


    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("isCreated:").append(isCreated);
        sb.append(",isCreating:");
        sb.append(isCreating);
        sb.append(",isJoined:");

        sb.append(isJoined);
        sb.append(",isJoining:");
        sb.append(isJoining);

        sb.append(",isDestroy:");

        sb.append(isDestroy);
        sb.append(",isLeave:");

        sb.append(isLeave);
        sb.append(",isForceInsert:");
        sb.append(isForceInsert);
        return sb.toString();
    }

}
