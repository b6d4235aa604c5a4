package com.renvafen.adapter.recyclerview.base;

/**
 * One kind of RecyclerView item: its layout, which items it shows, and how it fills a holder.
 */
public interface ItemViewDelegate<T> {

    int getItemViewLayoutId();

    boolean isForViewType(T item, int position);

    void convert(ViewHolder holder, T t, int position);
}
