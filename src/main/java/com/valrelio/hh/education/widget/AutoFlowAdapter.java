package com.valrelio.hh.education.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

/**
 * Supplies the item views of an {@link AutoFlowLayout}. The layout keeps its selection by
 * {@link #getSpecKey}, which defaults to {@link #getItemText}, the item's text.
 */
public abstract class AutoFlowAdapter<T> {

    protected final Context mContext;
    protected final LayoutInflater mInflater;
    protected final int mLayoutId;
    protected final List<T> mData;

    public AutoFlowAdapter(Context context, List<T> data, int layoutId) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
        mData = data;
    }

    public abstract View getView(int position);

    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    public T getItem(int position) {
        return mData.get(position);
    }

    public String getItemText(int position) {
        return String.valueOf(getItem(position));
    }

    /** Identifies an item across data changes. */
    public String getSpecKey(int position) {
        return getItemText(position);
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    public int getLayoutId() {
        return mLayoutId;
    }
}
