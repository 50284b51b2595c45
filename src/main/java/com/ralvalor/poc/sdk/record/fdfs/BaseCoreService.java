package com.ralvalor.poc.sdk.record.fdfs;

import android.os.IBinder;
import android.support.annotation.Keep;

/**
 * Service的 core 实现
 */
@Keep
public abstract class BaseCoreService {
    /**
     * 检测是否调用了 {@link #onCreate()} 方法
     * 也可以用来检测是否调用了 {@link #onDestroy()} 方法
     */
    boolean callSuper;

    /**
     * 开始
     */
    public void onCreate() {
        // Subclasses must call super in both lifecycle methods. This package-visible flag records
        // that they did.
        callSuper = true;
    }

    /**
     * 停止
     */
    public void onDestroy() {
        callSuper = true;
    }

    /**
     * 获取IBinder 对象
     * @return
     */
    public abstract IBinder getBinder();
}
