package com.renvafen.adapter;

import android.content.Context;

import com.renvafen.adapter.listview.base.ItemViewDelegate;
import com.renvafen.adapter.listview.base.ViewHolder;

import java.util.List;

/**
 * Gives every row the same layout: the constructor registers one delegate whose isForViewType
 * always returns true and whose convert forwards to the subclass's convert. add, clear and remove
 * edit the items list directly and call notifyDataSetChanged so the list redraws.
 */
public abstract class SingleLayoutAdapter<T> extends MultiTypeAdapter<T> {

    public SingleLayoutAdapter(Context context, List<T> items, final int layoutId) {
        super(context, items);
        this.addDelegate(new ItemViewDelegate<T>() {
            @Override
            public int getItemViewLayoutId() {
                return layoutId;
            }

            @Override
            public boolean isForViewType(T item, int position) {
                return true;
            }

            @Override
            public void convert(ViewHolder holder, T t, int position) {
                SingleLayoutAdapter.this.convert(holder, t, position);
            }
        });
    }

    protected abstract void convert(ViewHolder holder, T t, int position);

    @Override
    public void add(T object){
        items.add(object);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void remove(T object){
        // Removes the first element equal to object, if any; the list is refreshed even when
        // nothing matched.
        items.remove(object);
        notifyDataSetChanged();
    }
}
