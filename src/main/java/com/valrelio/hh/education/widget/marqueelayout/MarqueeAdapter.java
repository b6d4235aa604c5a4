/*
 * Holds the data, the item layout and the lines-per-page setting for a MarqueeLayout.
 * MarqueeLayout registers a DataSetObserver through registerObserver, and notifyDataSetChanged
 * makes it rebuild its pages. getView inflates a new row for each position through the ViewHolder
 * helper, fills it with convert and wires the click listener.
 */
package com.valrelio.hh.education.widget.marqueelayout;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import com.renvafen.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * Supplies the lines of a {@link MarqueeLayout}, a page of {@link #padToMultiple lines} at a time.
 */
public abstract class MarqueeAdapter<T> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    protected final Context mContext;
    protected final List<T> mData;
    protected final int mLayoutId;
    /**
     * Stays at 1 unless padToMultiple is called; MarqueeLayout groups lines by this value.
     */
    private int linesPerPage = 1;
    private OnItemClickListener listener;
    private final DataSetObservable observable = new DataSetObservable();

    public MarqueeAdapter(Context context, List<T> data, int layoutId) {
        mContext = context;
        mData = data;
        mLayoutId = layoutId;
    }

    public abstract void convert(ViewHolder holder, T item, int position);

    /**
     * Shows lines items per page and fills the last page by repeating items from the start of the
     * data (the data list itself grows), so every page is full.
     */
    public void padToMultiple(int lines) {
        linesPerPage = Math.max(1, lines);
        int size = mData.size();
        // Example: 5 items and 2 lines per page leave 1 missing, so item 0 is appended, giving 6
        // items and 3 full pages. Empty data needs nothing appended, which also keeps the modulo
        // by size from running.
        int missing = size % linesPerPage == 0 ? 0 : linesPerPage - size % linesPerPage;
        for (int i = 0; i < missing; i++) {
            mData.add(mData.get(i % size));
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Makes every registered MarqueeLayout rebuild all its pages from the current data.
     */
    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    int getCount() {
        return mData.size();
    }

    int getLinesPerPage() {
        return linesPerPage;
    }

    /**
     * Reports the padded position. In the example above, the copy of item 0 reports position 5,
     * not 0.
     */
    View getView(ViewGroup parent, final int position) {
        ViewHolder holder = ViewHolder.createViewHolder(mContext, parent, mLayoutId);
        convert(holder, mData.get(position), position);
        holder.getConvertView().setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(v, position);
            }
        });
        return holder.getConvertView();
    }

    void registerObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    void unregisterObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
