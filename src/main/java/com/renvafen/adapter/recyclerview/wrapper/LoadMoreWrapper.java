package com.renvafen.adapter.recyclerview.wrapper;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Adds a footer after the inner items (not while there are none, nor while an inner EmptyWrapper
 * shows its empty view). The footer shows one of three states: loading, where binding it asks
 * the listener for the next page once per inner item count; no more data; and load failed, where
 * a tap asks again.
 */
public class LoadMoreWrapper extends WrapperAdapter {

    public interface OnLoadMoreListener {
        /** Called while the footer is bound, inside a layout pass: post before changing adapters. */
        void onLoadMore();
    }

    private static final int ITEM_TYPE_LOAD_MORE = Integer.MAX_VALUE - 2;
    private static final int STATE_LOADING = 0;
    private static final int STATE_NO_MORE = 1;
    private static final int STATE_FAILED = 2;

    private int state = STATE_LOADING;
    /** The inner item count when the next page was last asked for, -1 when not asked since (re)arming. */
    private int requestedAtCount = -1;
    private OnLoadMoreListener onLoadMoreListener;

    public LoadMoreWrapper(Context context, RecyclerView.Adapter adapter) {
        super(context, adapter);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    /** More pages may follow (after a refresh): the footer loads again. */
    public void setHasMoreData() {
        state = STATE_LOADING;
        requestedAtCount = -1;
        notifyFooterChanged();
    }

    /** The last page was empty: the footer says so and stops asking. */
    public void setNoMoreData() {
        state = STATE_NO_MORE;
        notifyFooterChanged();
    }

    /** The last request failed: the footer offers a retry. */
    public void setLoadMoreFailed() {
        state = STATE_FAILED;
        notifyFooterChanged();
    }

    private boolean hasFooter() {
        return innerAdapter.getItemCount() > 0
                && !(innerAdapter instanceof EmptyWrapper && ((EmptyWrapper) innerAdapter).isEmpty());
    }

    private void notifyFooterChanged() {
        if (hasFooter()) {
            notifyItemChanged(innerAdapter.getItemCount());
        }
    }

    @Override
    public int getItemCount() {
        return innerAdapter.getItemCount() + (hasFooter() ? 1 : 0);
    }

    @Override
    protected boolean isOwnPosition(int position) {
        return position == innerAdapter.getItemCount() && hasFooter();
    }

    @Override
    protected int innerPosition(int position) {
        return position;
    }

    @Override
    protected int getOwnViewType(int position) {
        return ITEM_TYPE_LOAD_MORE;
    }

    @Override
    protected boolean isOwnViewType(int viewType) {
        return viewType == ITEM_TYPE_LOAD_MORE;
    }

    @Override
    protected View createOwnView(ViewGroup parent, int viewType) {
        LinearLayout footer = new LinearLayout(mContext);
        footer.setGravity(Gravity.CENTER);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, mContext.getResources().getDisplayMetrics());
        footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        ProgressBar progress = new ProgressBar(mContext);
        footer.addView(progress, new LinearLayout.LayoutParams(height / 2, height / 2));
        TextView text = new TextView(mContext);
        text.setPadding(height / 4, 0, 0, 0);
        footer.addView(text);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == STATE_FAILED) {
                    setHasMoreData();
                }
            }
        });
        return footer;
    }

    @Override
    protected void bindOwnView(View view, int position) {
        LinearLayout footer = (LinearLayout) view;
        footer.getChildAt(0).setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        ((TextView) footer.getChildAt(1)).setText(state == STATE_LOADING ? "正在加载..."
                : state == STATE_NO_MORE ? "没有更多数据了" : "加载失败，点击重试");
        int count = innerAdapter.getItemCount();
        if (state == STATE_LOADING && requestedAtCount != count && onLoadMoreListener != null) {
            requestedAtCount = count;
            onLoadMoreListener.onLoadMore();
        }
    }
}
