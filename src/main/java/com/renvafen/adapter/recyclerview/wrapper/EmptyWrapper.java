package com.renvafen.adapter.recyclerview.wrapper;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows one row inflated from the empty layout while the inner adapter has no items (once a
 * layout is set), and the inner items otherwise.
 */
public class EmptyWrapper extends WrapperAdapter {

    private static final int ITEM_TYPE_EMPTY = Integer.MAX_VALUE - 1;
    private int emptyLayoutId;

    public EmptyWrapper(Context context, RecyclerView.Adapter adapter) {
        super(context, adapter);
    }

    public void setEmptyView(@LayoutRes int layoutId) {
        emptyLayoutId = layoutId;
        notifyDataSetChanged();
    }

    /**
     * Fills the empty view each time it is shown.
     */
    protected void onBindEmptyView(View emptyView) {
    }

    public boolean isEmpty() {
        return emptyLayoutId != 0 && innerAdapter.getItemCount() == 0;
    }

    @Override
    public int getItemCount() {
        return isEmpty() ? 1 : innerAdapter.getItemCount();
    }

    @Override
    protected boolean isOwnPosition(int position) {
        return isEmpty();
    }

    @Override
    protected int innerPosition(int position) {
        return position;
    }

    @Override
    protected int getOwnViewType(int position) {
        return ITEM_TYPE_EMPTY;
    }

    @Override
    protected boolean isOwnViewType(int viewType) {
        return viewType == ITEM_TYPE_EMPTY;
    }

    @Override
    protected View createOwnView(ViewGroup parent, int viewType) {
        return LayoutInflater.from(mContext).inflate(emptyLayoutId, parent, false);
    }

    @Override
    protected void bindOwnView(View view, int position) {
        onBindEmptyView(view);
    }
}
