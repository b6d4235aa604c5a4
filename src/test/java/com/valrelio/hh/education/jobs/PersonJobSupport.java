package com.valrelio.hh.education.jobs;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvafen.fragmentation.BaseFragment;
import com.valrelio.hh.education.JobTestSupport;
import com.valrelio.hh.education.R;
import com.valrelio.hh.education.base.RxBus;
import com.valrelio.hh.education.ui.MainActivity;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertNotNull;

/** The taps the account and profile jobs share: Mine-tab entries, dialog buttons, list rows, a raw server call. */
abstract class PersonJobSupport extends JobTestSupport {

    /** A bus of this test's own: the main screens of earlier tests in this JVM still listen on the old one. */
    @Before
    public void freshBus() {
        RxBus.getInstance().reset();
    }

    /** Taps the Mine tab, then one of its entries, and waits for the screen it starts. */
    static <T extends BaseFragment> T openFromMine(MainActivity main, int entry, Class<T> type) {
        View root = main.getWindow().getDecorView();
        tap(root, R.id.mtv_mine);
        tap(root, entry);
        return topIs(main, type);
    }

    /** The shown TextView under root whose text is exactly text, or null. */
    static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tapText(View root, String text) {
        View view = withText(root, text);
        assertNotNull("not shown: " + text, view);
        view.performClick();
        idle();
    }

    static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog.getWindow().getDecorView();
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

    /** POSTs a form to the back end as an outside party would (a payment notice, another device). */
    String post(String path, String... kv) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }
}
