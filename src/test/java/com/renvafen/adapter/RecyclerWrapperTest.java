/*
 * Exercises the empty, header and load-more wrappers around one CommonAdapter of strings under
 * Robolectric. Each test wraps inner and shows the wrapper in a RecyclerView sized so every row is
 * laid out. It then edits items in place, notifies and calls relayout so rows are bound again
 * before it checks item counts, view types and the text each row shows. JUnit makes a new instance
 * per test, so items and inner start empty in every test.
 */
package com.renvafen.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvafen.adapter.recyclerview.CommonAdapter;
import com.renvafen.adapter.recyclerview.base.ViewHolder;
import com.renvafen.adapter.recyclerview.wrapper.EmptyWrapper;
import com.renvafen.adapter.recyclerview.wrapper.HeaderWrapper;
import com.renvafen.adapter.recyclerview.wrapper.LoadMoreWrapper;
import com.valrelio.hh.education.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecyclerWrapperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> items = new ArrayList<>();
    /**
     * Binds each string into tv_allow_view from the shared items list, so adding to items and
     * notifying is how the tests change the data.
     */
    private final CommonAdapter<String> inner = new CommonAdapter<String>(context, items, R.layout.recycler_item_allow_view) {
        @Override
        protected void convert(ViewHolder holder, String s, int position) {
            holder.setText(R.id.tv_allow_view, s);
        }
    };

    /** Lays the adapter out in a RecyclerView. */
    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Without an animator, changes are laid out straight to their final rows, so after
        // relayout getChildAt(i) matches position i.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        relayout(list);
        return list;
    }

    private static void relayout(RecyclerView list) {
        // A 4000 pixel exact height leaves room for every row these tests create, so all positions
        // get a child view on each layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    @Test
    public void emptyWrapperShowsTheEmptyViewOnlyWhileTheInnerListIsEmpty() {
        final List<View> bound = new ArrayList<>();
        EmptyWrapper empty = new EmptyWrapper(context, inner) {
            @Override
            protected void onBindEmptyView(View emptyView) {
                bound.add(emptyView);
                ((TextView) emptyView.findViewById(R.id.tv_empty_title)).setText("none");
            }
        };
        // With no empty view set, the wrapper shows nothing for an empty list.
        assertEquals(0, empty.getItemCount());
        empty.setEmptyView(R.layout.view_loading_data_empty);
        RecyclerView list = show(empty);
        assertEquals(1, empty.getItemCount());
        int emptyType = empty.getItemViewType(0);
        // The first layout bound the empty view once, and it shows the text set in
        // onBindEmptyView.
        assertEquals(1, bound.size());
        assertEquals("none", ((TextView) list.getChildAt(0).findViewById(R.id.tv_empty_title)).getText().toString());

        items.addAll(Arrays.asList("a", "b"));
        inner.notifyDataSetChanged();
        relayout(list);
        // With two items the wrapper passes the inner adapter through: its count and view types
        // match inner, and position 0 no longer uses the empty type.
        assertEquals(2, empty.getItemCount());
        assertEquals(inner.getItemViewType(1), empty.getItemViewType(1));
        assertNotEquals(emptyType, empty.getItemViewType(0));
        assertEquals("b", ((TextView) list.getChildAt(1).findViewById(R.id.tv_allow_view)).getText().toString());
    }

    @Test
    public void headersComeFirstAndClicksReportThePositionInTheShownAdapter() {
        items.addAll(Arrays.asList("a", "b", "c"));
        HeaderWrapper header = new HeaderWrapper(context, inner);
        header.addHeaderView(new FrameLayout(context));
        final List<Integer> clicked = new ArrayList<>();
        inner.setOnItemClickListener(new CommonAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                clicked.add(position);
            }
        });
        RecyclerView list = show(header);
        // One header plus three items gives four rows; row 1 is the first item and has the inner
        // adapter's view type.
        assertEquals(4, header.getItemCount());
        assertNotEquals(header.getItemViewType(0), header.getItemViewType(1));
        assertEquals(inner.getItemViewType(0), header.getItemViewType(1));
        assertEquals("a", ((TextView) list.getChildAt(1).findViewById(R.id.tv_allow_view)).getText().toString());

        // Child 2 shows "b", which is inner position 1, yet the listener gets 2, the position in
        // the header wrapper; subtracting getHeadersCount maps it back: 2 - 1 = 1, which is "b".
        list.getChildAt(2).performClick();
        assertEquals(Arrays.asList(2), clicked);
        assertEquals("b", inner.getItem(clicked.get(0) - header.getHeadersCount()));
    }

    @Test
    public void loadMoreFooterAsksOncePerPageAndFollowsItsState() {
        EmptyWrapper empty = new EmptyWrapper(context, inner);
        empty.setEmptyView(R.layout.view_loading_data_empty);
        final LoadMoreWrapper loadMore = new LoadMoreWrapper(context, empty);
        final int[] asked = {0};
        loadMore.setOnLoadMoreListener(new LoadMoreWrapper.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                asked[0]++;
            }
        });
        RecyclerView list = show(loadMore);
        // Only the empty view: no footer, no request.
        assertEquals(1, loadMore.getItemCount());
        assertEquals(0, asked[0]);

        items.addAll(Arrays.asList("a", "b"));
        inner.notifyDataSetChanged();
        relayout(list);
        // Two items plus the footer make three rows; binding the footer during layout asks for the
        // next page once.
        assertEquals(3, loadMore.getItemCount());
        assertNotEquals(loadMore.getItemViewType(1), loadMore.getItemViewType(2));
        assertEquals(1, asked[0]);
        // Rebinding the same page does not ask again; a new page does.
        loadMore.notifyDataSetChanged();
        relayout(list);
        assertEquals(1, asked[0]);
        items.add("c");
        loadMore.notifyDataSetChanged();
        relayout(list);
        // One more item makes a new page to ask for, so asked goes from 1 to 2.
        assertEquals(2, asked[0]);

        // After setNoMoreData, new items and rebinding ask for nothing, and the footer shows its
        // no-more text.
        loadMore.setNoMoreData();
        items.add("d");
        loadMore.notifyDataSetChanged();
        relayout(list);
        assertEquals(2, asked[0]);
        assertTrue(footerText(list).contains("没有更多"));

        // In the failed state the footer shows the retry text; clicking the footer, the last
        // child, asks once more.
        loadMore.setLoadMoreFailed();
        relayout(list);
        assertTrue(footerText(list).contains("重试"));
        list.getChildAt(list.getChildCount() - 1).performClick();
        relayout(list);
        assertEquals(3, asked[0]);

        // Moving from no-more back to has-more asks again on the next layout, taking asked to 4.
        loadMore.setNoMoreData();
        loadMore.setHasMoreData();
        relayout(list);
        assertEquals(4, asked[0]);
    }

    /**
     * Takes the last row as the footer and reads its second child as the status text.
     */
    private static String footerText(RecyclerView list) {
        android.view.ViewGroup footer = (android.view.ViewGroup) list.getChildAt(list.getChildCount() - 1);
        return ((TextView) footer.getChildAt(1)).getText().toString();
    }
}
