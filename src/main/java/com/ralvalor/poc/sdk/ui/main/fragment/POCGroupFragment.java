/*
 * Provides a BaseFragment whose only behaviour is naming its layout resource; the view, event and
 * state hooks are left empty.
 */
package com.ralvalor.poc.sdk.ui.main.fragment;

import com.ralvalor.poc.common.base.BaseFragment;
import com.ralvalor.poc.sdk.R;

public class POCGroupFragment extends BaseFragment {
    @Override
    protected int generateLayout() {
        return R.layout.poc_fragment_group;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void switchViewStatus(int state) {

    }

    /**
     * Builds the fragment without setting any arguments.
     */
    public static POCGroupFragment newInstance() {
        return new POCGroupFragment();
    }
}
