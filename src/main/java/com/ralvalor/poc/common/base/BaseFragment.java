/*
 * Base for fragments: onCreateView inflates the subclass's layout, and once the view exists
 * initView and then initEvent run.
 */
package com.ralvalor.poc.common.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 界面基类：加载 generateLayout() 给出的布局，然后依次调用 initView() 与 initEvent()
 */
public abstract class BaseFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself; the container is still passed so the view gets its layout params.
        return inflater.inflate(generateLayout(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initEvent runs after initView, so event wiring can use the views that initView set up.
        initView();
        initEvent();
    }

    /**
     * 布局资源 id
     */
    protected abstract int generateLayout();

    protected abstract void initView();

    protected abstract void initEvent();

    /**
     * 切换界面状态（正常、空、错误）
     */
    protected abstract void switchViewStatus(int state);
}
