/*
 * Process-wide list of exception listeners: each registered listener receives every Throwable
 * passed to notifyNetCheckEvent, on the caller's thread.
 */
package com.ralvalor.poc.common.callback;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 异常回调：LogUtils.ELog(Throwable) 经 notifyNetCheckEvent 把异常交给每个已注册的监听者
 */
public class ExceptionCallBackImpl {

    public interface OnExceptionListener {
        void onException(Throwable throwable);
    }

    /**
     * volatile makes the double-checked lock in getmInstance publish a fully built instance.
     */
    private static volatile ExceptionCallBackImpl mInstance;

    /**
     * Iteration works on a snapshot, so listeners may add or remove themselves during a notify;
     * addIfAbsent keeps each listener to one call per exception.
     */
    private final CopyOnWriteArrayList<OnExceptionListener> listeners = new CopyOnWriteArrayList<>();

    private ExceptionCallBackImpl() {
    }

    public static ExceptionCallBackImpl getmInstance() {
        if (mInstance == null) {
            synchronized (ExceptionCallBackImpl.class) {
                if (mInstance == null) {
                    mInstance = new ExceptionCallBackImpl();
                }
            }
        }
        return mInstance;
    }

    public void addListener(OnExceptionListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(OnExceptionListener listener) {
        listeners.remove(listener);
    }

    public void notifyNetCheckEvent(Throwable throwable) {
        for (OnExceptionListener listener : listeners) {
            listener.onException(throwable);
        }
    }
}
