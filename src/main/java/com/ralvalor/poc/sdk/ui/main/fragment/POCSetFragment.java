/*
 * Provides a BaseFragment that only names its layout resource, with empty view, event and state
 * hooks.
 */
package com.ralvalor.poc.sdk.ui.main.fragment;

import com.ralvalor.poc.common.base.BaseFragment;
import com.ralvalor.poc.sdk.R;

public class POCSetFragment extends BaseFragment {
    @Override
    protected int generateLayout() {
        return R.layout.poc_fragment_set;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initEvent() {

    }

    /**
     * Any state value passed here is ignored.
     */
    @Override
    protected void switchViewStatus(int state) {

    }
}
