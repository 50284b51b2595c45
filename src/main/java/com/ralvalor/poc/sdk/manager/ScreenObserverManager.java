/*
 * Watches screen-on, screen-off and unlock broadcasts and forwards each to one listener. register
 * installs a receiver on the application context, stores the listener, then reports the current
 * screen state from PowerManager so the caller starts with a known value. unregister removes the
 * receiver and clears the listener. registerListener calls unregister first when a listener is
 * already set, so a repeated register replaces the earlier receiver registration.
 */
package com.ralvalor.poc.sdk.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Des:判断屏幕的状态
 */

public class ScreenObserverManager {

    private Context mContext;
    private ScreenBroadcastReceiver mScreenBroadcastReceiver;
    private OnScreenStateUpdateListener mOnScreenStateUpdateListener;


    public ScreenObserverManager(Context mContext) {
        this.mContext = mContext;
        mScreenBroadcastReceiver = new ScreenBroadcastReceiver();
    }

    /**
     * screen状态广播接收者
     */
    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the intent's action; the three actions are exactly those added to the
            // filter in registerListener.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                mOnScreenStateUpdateListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                mOnScreenStateUpdateListener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                mOnScreenStateUpdateListener.onUserPresent();
            }
        }
    }

    /**
     * 获得屏幕状态的回调
     */
    public interface OnScreenStateUpdateListener {
        //当前是亮屏
        void onScreenOn();
        //当前是灭屏
        void onScreenOff();
        //解锁
        void onUserPresent();
    }


    public void register(OnScreenStateUpdateListener mListener) {
        registerListener();
        // Assigned only after registerListener, because registerListener checks the previous
        // listener to decide whether to unregister first.
        mOnScreenStateUpdateListener = mListener;
        getScreenState();
    }

    //取消注册广播
    public void unregister(OnScreenStateUpdateListener mListener) {
        try{
            // Must use the application context, matching registerReceiver. If unregistering
            // throws, the listener below is left unchanged.
            mContext.getApplicationContext().unregisterReceiver(mScreenBroadcastReceiver);
            mOnScreenStateUpdateListener = null;
        }catch (Exception e){

        }

    }

    private void getScreenState() {
        PowerManager mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // The initial report is only onScreenOn or onScreenOff; onUserPresent comes only from a
        // broadcast.
        if (mPowerManager.isScreenOn()) {
            if (mOnScreenStateUpdateListener != null) {
                mOnScreenStateUpdateListener.onScreenOn();
            }
        } else {
            if (mOnScreenStateUpdateListener != null) {
                mOnScreenStateUpdateListener.onScreenOff();
            }
        }
    }

    /**
     * 启动screen状态广播接收器
     */
    private void registerListener() {
        try{
            if (mOnScreenStateUpdateListener != null) {
                unregister(null);
            }
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
            mIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
            // Registered on the application context so that unregister, which uses the same
            // context, can remove it.
            mContext.getApplicationContext().registerReceiver(mScreenBroadcastReceiver, mIntentFilter);
        }catch (Exception e){

        }
    }
}
