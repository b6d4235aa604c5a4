/*
 * ListView adapter that picks a layout and binding for each item through ItemViewDelegates held in
 * a DelegateManager. Delegates must be added with addDelegate before the adapter is attached,
 * because view types and their count come from the manager. getView then inflates or reuses a row,
 * wraps it in a ViewHolder and hands binding to the manager.
 */
package com.renvafen.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.renvafen.adapter.listview.base.DelegateManager;
import com.renvafen.adapter.listview.base.ItemViewDelegate;
import com.renvafen.adapter.listview.base.ViewHolder;
import com.renvafen.utils.SizeUtils;

import java.util.List;

/**
 * Desc: 基础Adapter类
 *
 * 适用于 ListView 的Adapter
 */
public class MultiTypeAdapter<T> extends ArrayAdapter<T> {

    protected Context context;
    protected List<T> items;
    private DelegateManager<T> delegateManager;

    public MultiTypeAdapter(Context context, List<T> items) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        this.delegateManager = new DelegateManager<>();
    }

    private boolean hasDelegates() {
        return delegateManager.getDelegateCount() > 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Without delegates it falls back to ArrayAdapter's single type, keeping the value inside
        // the range getViewTypeCount reports.
        if (hasDelegates()) {
            return delegateManager.getItemViewType(getItem(position), position);
        } else {
            return super.getItemViewType(position);
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // Unlike the type methods, this does not check hasDelegates, so it depends on the manager
        // finding a delegate for every item.
        ItemViewDelegate<T> itemViewDelegate = delegateManager.getItemViewDelegate(getItem(position), position);
        int layoutId = itemViewDelegate.getItemViewLayoutId();

        ViewHolder holder;
        if (convertView == null) {
            // Only freshly inflated rows go through SizeUtils.scaleView; recycled rows were scaled
            // when first created.
            View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            // ========注射针，开始===========
            SizeUtils.scaleView(itemView);
            // ========注射结束===========

            holder = new ViewHolder(context, itemView, parent, position);
            holder.layoutId = layoutId;

        } else {
            // Recycled rows arrive with the same view type, so their stored holder already matches
            // layoutId; only the position needs updating before convert.
            holder = (ViewHolder) convertView.getTag();
            holder.position = position;
        }

        delegateManager.convert(holder, getItem(position), position);
        return holder.getConvertView();
    }

    @Override
    public int getViewTypeCount() {
        if (hasDelegates()) {
            // ListView reads this count when the adapter is set, so delegates added afterwards are
            // not reflected in row recycling.
            return delegateManager.getDelegateCount();
        } else {
            return super.getViewTypeCount();
        }
    }

    public MultiTypeAdapter addDelegate(ItemViewDelegate<T> itemViewDelegate) {
        delegateManager.addDelegate(itemViewDelegate);
        return this;
    }
}
