package com.renvafen.adapter.listview.base;

import java.util.ArrayList;
import java.util.List;

/**
 * The row kinds of a ListView adapter; a kind's view type is its index. When several kinds accept
 * an item, the one added last wins.
 */
public class DelegateManager<T> {

    private final List<ItemViewDelegate<T>> delegates = new ArrayList<>();

    public int getDelegateCount() {
        return delegates.size();
    }

    public DelegateManager<T> addDelegate(ItemViewDelegate<T> delegate) {
        delegates.add(delegate);
        return this;
    }

    public int getItemViewType(T item, int position) {
        for (int i = delegates.size() - 1; i >= 0; i--) {
            if (delegates.get(i).isForViewType(item, position)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No ItemViewDelegate accepts the item at position " + position);
    }

    public ItemViewDelegate<T> getItemViewDelegate(T item, int position) {
        return delegates.get(getItemViewType(item, position));
    }

    public void convert(ViewHolder holder, T item, int position) {
        getItemViewDelegate(item, position).convert(holder, item, position);
    }
}
