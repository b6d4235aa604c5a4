package com.valrelio.hh.education.jobs;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvafen.fragmentation.BaseFragment;
import com.valrelio.hh.education.JobTestSupport;
import com.valrelio.hh.education.R;
import com.valrelio.hh.education.ui.MainActivity;

import org.robolectric.shadows.ShadowToast;

/** The taps the account and profile jobs share: Mine-tab entries, toasts, list rows. */
abstract class PersonJobSupport extends JobTestSupport {

    /** Taps the Mine tab, then one of its entries, and waits for the screen it starts. */
    static <T extends BaseFragment> T openFromMine(MainActivity main, int entry, Class<T> type) {
        View root = main.getWindow().getDecorView();
        tap(root, R.id.mtv_mine);
        tap(root, entry);
        return topIs(main, type);
    }

    /** The toast's text once one with that text is shown (after ShadowToast.reset()). */
    static void awaitToast(String expected) {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertToast(expected);
        ShadowToast.reset();
    }

    /** Row n of a list, once the list shows it. */
    static View row(View root, int listId, int n) {
        RecyclerView list = root.findViewById(listId);
        waitFor(() -> list.getChildCount() > n && list.getChildAt(n).findViewById(R.id.tv_empty_title) == null);
        return list.getChildAt(n);
    }
}
