package com.renvafen.adapter.recyclerview.wrapper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the added header views before the inner items, so an inner item's position here is its
 * own position plus the number of headers.
 */
public class HeaderWrapper extends WrapperAdapter {

    private static final int ITEM_TYPE_HEADER = 100000;
    private final List<View> headers = new ArrayList<>();

    public HeaderWrapper(Context context, RecyclerView.Adapter adapter) {
        super(context, adapter);
    }

    public void addHeaderView(View view) {
        headers.add(view);
        notifyDataSetChanged();
    }

    public int getHeadersCount() {
        return headers.size();
    }

    @Override
    public int getItemCount() {
        return headers.size() + innerAdapter.getItemCount();
    }

    @Override
    protected boolean isOwnPosition(int position) {
        return position < headers.size();
    }

    @Override
    protected int innerPosition(int position) {
        return position - headers.size();
    }

    @Override
    protected int getOwnViewType(int position) {
        return ITEM_TYPE_HEADER + position;
    }

    @Override
    protected boolean isOwnViewType(int viewType) {
        return viewType >= ITEM_TYPE_HEADER && viewType < ITEM_TYPE_HEADER + headers.size();
    }

    @Override
    protected View createOwnView(ViewGroup parent, int viewType) {
        View header = headers.get(viewType - ITEM_TYPE_HEADER);
        // A header inflated without a parent has no layout params: it spans the list's width.
        if (header.getLayoutParams() == null) header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return header;
    }

    @Override
    protected void bindOwnView(View view, int position) {
    }
}
