/*
 * Screen width in pixels and dp-to-px conversion from the context's display metrics.
 */
package com.ralvalor.poc.common.utils;

import android.content.Context;

/**
 * 屏幕尺寸与单位换算
 */
public class DisplayUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive values: 9 dp at density 1.5 gives 13.5 + 0.5, which truncates
        // to 14.
        return (int) (dpValue * density + 0.5f);
    }
}
