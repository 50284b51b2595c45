/*
 * Stand-in for the EasyRecyclerView library's EasyRecyclerView (com.jude:easyrecyclerview), which is
 * not served: a FrameLayout holding a recyclerview-v7 RecyclerView. The SDK names it only as a type.
 */
package com.jude.easyrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class EasyRecyclerView extends FrameLayout {

    public EasyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new RecyclerView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
