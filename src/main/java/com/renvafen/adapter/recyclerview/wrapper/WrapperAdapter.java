/*
 * Each RecyclerView call is sent either to the subclass's own-row hooks or to the inner adapter.
 * getItemViewType and onBindViewHolder check isOwnPosition first and map every other position
 * through innerPosition. onCreateViewHolder gets only a view type, so it decides by isOwnViewType,
 * and own types must never equal a type the inner adapter returns. A wrapper can wrap another
 * wrapper, because the outer one observes the inner one's notifications like any adapter's.
 */
package com.renvafen.adapter.recyclerview.wrapper;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * An adapter that shows another adapter's items plus rows of its own (an empty view, headers, a
 * load-more footer). Changes notified on the inner adapter redraw the wrapper, and in a grid the
 * wrapper's own rows span the full width.
 */
public abstract class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context mContext;
    protected RecyclerView.Adapter innerAdapter;

    protected WrapperAdapter(Context context, RecyclerView.Adapter adapter) {
        mContext = context;
        innerAdapter = adapter;
        // Every inner change, whatever its range, becomes a full redraw: wrapper positions differ
        // from inner ones, and a full redraw also re-checks whether own rows such as the empty
        // view or footer exist.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    /** Whether the position shows a row of the wrapper's own rather than an inner item. */
    protected abstract boolean isOwnPosition(int position);

    /** The inner adapter's position for a position that is not the wrapper's own. */
    protected abstract int innerPosition(int position);

    protected abstract int getOwnViewType(int position);

    protected abstract boolean isOwnViewType(int viewType);

    protected abstract View createOwnView(ViewGroup parent, int viewType);

    protected abstract void bindOwnView(View view, int position);

    @Override
    public int getItemViewType(int position) {
        // Example: with two headers, position 3 is not an own position, so it takes the inner
        // adapter's type for position 1.
        return isOwnPosition(position) ? getOwnViewType(position) : innerAdapter.getItemViewType(innerPosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (isOwnViewType(viewType)) {
            // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract;
            // bindOwnView later receives only its itemView.
            return new RecyclerView.ViewHolder(createOwnView(parent, viewType)) {
            };
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isOwnPosition(position)) {
            bindOwnView(holder.itemView, position);
        } else {
            // The holder reaching here was created by the inner adapter, since this position's
            // view type came from it.
            innerAdapter.onBindViewHolder(holder, innerPosition(position));
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // This is forwarded before the grid check, so an inner wrapper installs its lookup first
        // and this one then wraps it as innerLookup.
        innerAdapter.onAttachedToRecyclerView(recyclerView);
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            final GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            final GridLayoutManager.SpanSizeLookup innerLookup = manager.getSpanSizeLookup();
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Example: span count 3 with one header; position 0 spans 3, and position 4
                    // uses the inner lookup's size for position 3.
                    return isOwnPosition(position) ? manager.getSpanCount() : innerLookup.getSpanSize(innerPosition(position));
                }
            });
        }
    }
}
