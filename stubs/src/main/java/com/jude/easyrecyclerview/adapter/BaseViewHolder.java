/*
 * Stand-in for the EasyRecyclerView library's BaseViewHolder (com.jude:easyrecyclerview), which is
 * not served: a recyclerview-v7 ViewHolder that inflates its own row layout and is bound with
 * setData. Only the members the SDK's holders use.
 */
package com.jude.easyrecyclerview.adapter;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseViewHolder<M> extends RecyclerView.ViewHolder {

    public BaseViewHolder(ViewGroup parent, @LayoutRes int res) {
        super(LayoutInflater.from(parent.getContext()).inflate(res, parent, false));
    }

    public void setData(M data) {
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T $(@IdRes int id) {
        return (T) itemView.findViewById(id);
    }

    protected Context getContext() {
        return itemView.getContext();
    }

    /**
     * The row's index in the adapter's data (the stand-in adapter has no header rows).
     */
    protected int getDataPosition() {
        return getAdapterPosition();
    }
}
