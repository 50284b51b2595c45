/*
 * Shows a short toast on the main thread, whichever thread calls it.
 */
package com.ralvalor.poc.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 在主线程弹出短提示
 */
public class ToastUtils {

    /**
     * Bound to the main looper when the class loads, so it can post from any thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void showToast(final String msg) {
        // On the main thread the toast is shown at once; from any other thread it is posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(GlobalContext.getContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GlobalContext.getContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
