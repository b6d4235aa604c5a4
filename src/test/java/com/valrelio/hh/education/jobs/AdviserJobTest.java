/*
 * Drives the Adviser tab on a 400 by 1600 dp screen, with location and storage permissions granted
 * before each test. The tests cover the banners, the menu and the nearest-first list, then the
 * per-type lists and the full list with their end-of-list footer, and finally an adviser's detail
 * page. Consulting is tried both without a fee and with one. In the paid case, payment is first
 * cancelled, then the payment library's test switch is turned on. The chat must then open with the
 * adviser's chat id, and the newest message read from the server must be the payment notice.
 */
package com.valrelio.hh.education.jobs;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.hjq.permissions.Permission;
import com.valrelio.hh.education.JobTestSupport;
import com.valrelio.hh.education.R;
import com.valrelio.hh.education.adapter.BannerAdapter;
import com.valrelio.hh.education.api.ApiManager;
import com.valrelio.hh.education.model.MsgListEntity;
import com.valrelio.hh.education.ui.MainActivity;
import com.valrelio.hh.education.ui.adviser.AdviserDetailFragment;
import com.valrelio.hh.education.ui.adviser.AdviserListFragment;
import com.valrelio.hh.education.ui.chat.ChatHomeFragment;
import com.valrelio.hh.education.ui.main.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Adviser tab and lists, an adviser's detail, and consulting one (pay the fee, then chat). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class AdviserJobTest extends JobTestSupport {

    @Before
    public void allowLocation() {
        // The person at the device allows what the Home tab asks for, to locate it (AMap's stand-in reports Hangzhou).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permission.Group.STORAGE);
    }

    @Test
    public void browseAdvisers() {
        MainActivity main = adviserTab();
        View tab = main.getWindow().getDecorView();
        ViewPager banners = tab.findViewById(R.id.vp_adviser_loop);
        waitFor(() -> banners.getAdapter() != null);
        // Two banners, counted by the adapter's real count.
        assertEquals(2, ((BannerAdapter) banners.getAdapter()).getRealCount());
        RecyclerView menu = tab.findViewById(R.id.rv_menu_list);
        waitFor(() -> menu.getAdapter() != null && menu.getAdapter().getItemCount() == 5);
        RecyclerView list = tab.findViewById(R.id.rv_adviser_list);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // Nearest first, from the device's location.
        assertEquals("王思远", text(item(list, 1), R.id.tv_adviser_name));
        // The distance shown on row 1 must be one, a point, two digits and the unit.
        assertTrue(text(item(list, 1), R.id.tv_adviser_distance).matches("1\\.\\d\\d公里"));
        assertEquals("赵明", text(item(list, 3), R.id.tv_adviser_name));

        item(menu, 1).performClick(); // 思维情绪: type 2
        idle();
        View screen = topIs(main, AdviserListFragment.class).getView();
        RecyclerView typed = screen.findViewById(R.id.rv_adviser_list);
        // A count of 2 is one adviser row plus the footer at position 1 that noMore looks for.
        waitFor(() -> typed.getAdapter() != null && typed.getAdapter().getItemCount() == 2);
        assertEquals("李晓岚", text(item(typed, 0), R.id.tv_adviser_name));
        waitFor(() -> noMore(typed, 1));
        // Back pops the list, so the main page with the menu must be on top again.
        main.onBackPressed();
        topIs(main, MainFragment.class);
        item(menu, 3).performClick(); // 法律规范: none
        View none = topIs(main, AdviserListFragment.class).getView();
        // With no advisers of this type, the list shows the empty text instead of rows.
        waitFor(() -> find(none, "暂无顾问") != null);
        main.onBackPressed();
        topIs(main, MainFragment.class);

        tap(tab, R.id.ll_adviser_more);
        RecyclerView all = topIs(main, AdviserListFragment.class).getView().findViewById(R.id.rv_adviser_list);
        // Here 4 items are three adviser rows plus the footer at position 3.
        waitFor(() -> all.getAdapter() != null && all.getAdapter().getItemCount() == 4 && noMore(all, 3));
        assertEquals("营养师", text(item(all, 2), R.id.tv_adviser_label));
    }

    @Test
    public void viewAdviserDetail() {
        MainActivity main = adviserTab();
        View screen = detail(main, 2);
        assertEquals("李晓岚", text(screen, R.id.tv_adviser_name));
        assertEquals("心理咨询师", text(screen, R.id.tv_adviser_label));
        assertEquals("南山路8号", text(screen, R.id.tv_city_name));
        assertEquals("心晴儿童心理中心", text(screen, R.id.tv_school_name));
        assertEquals("关注儿童情绪管理与亲子沟通。", text(screen, R.id.tv_school_profile));
        ViewGroup info = screen.findViewById(R.id.ll_adviser_info);
        // The last child of the info block is taken as the web view. Its data is compared exactly
        // as it was passed to loadDataWithBaseURL.
        WebView web = (WebView) info.getChildAt(info.getChildCount() - 1);
        assertEquals("<p>国家二级心理咨询师。</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void consultAdviser() throws Exception {
        MainActivity main = startLoggedIn("13900120001", "pass12");
        tap(main.getWindow().getDecorView(), R.id.mtv_adviser);
        // No fee: the chat opens at once.
        consult(detail(main, 2));
        // The chat screen gets the adviser's chat id as its ease_id argument.
        assertEquals("10002", chat(main).getArguments().getString("ease_id"));
        // One back leaves the chat and the other leaves the detail.
        main.onBackPressed();
        main.onBackPressed();
        topIs(main, MainFragment.class);

        View screen = detail(main, 1);
        consult(screen);
        View pay = dialogView();
        // Adviser 1 charges a fee, so confirming shows a pay dialog with the price. Submitting
        // with the test switch off must end in the cancel toast and leave the detail on top.
        assertEquals("¥50.0", text(pay, R.id.tv_order_price));
        tap(pay, R.id.tv_dialog_submit);
        waitFor(() -> "支付取消".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(top(main) instanceof AdviserDetailFragment);
        try {
            // With the switch on, the same consult is expected to pay and open the chat. The
            // finally block turns the switch off again for later tests.
            PayTask.setPaidForTest(true);
            consult(screen);
            tap(dialogView(), R.id.tv_dialog_submit);
            assertEquals("10001", chat(main).getArguments().getString("ease_id"));
        } finally {
            PayTask.setPaidForTest(false);
        }
        // The success text is searched in every dialog shown during the test, not only the latest.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> find(d.getWindow().getDecorView(), "支付成功") != null));
        // Reads page 1 with page size 1 straight from the API. The first message must begin with
        // the fee payment notice.
        List<MsgListEntity> msgs = ApiManager.instance.getApiService().listMessages(1, 1).blockingFirst().getData().getList();
        assertTrue(msgs.get(0).getContent().startsWith("咨询费支付成功"));
    }

    /** Starts the app as a returning user, once Home has located the device, on the Adviser tab. */
    private MainActivity adviserTab() {
        MainActivity main = startMain();
        tap(main.getWindow().getDecorView(), R.id.mtv_adviser);
        return main;
    }

    /** Taps the tab's row of the given adviser (rows sorted by distance: ids 1, 2, 3) and waits for the detail. */
    private static View detail(MainActivity main, int adviserId) {
        RecyclerView list = main.getWindow().getDecorView().findViewById(R.id.rv_adviser_list);
        // Waits for the tab's 4 rows first, because the position tapped equals the adviser's id.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        item(list, adviserId).performClick();
        View screen = topIs(main, AdviserDetailFragment.class).getView();
        // The name turns non-empty once the detail has loaded.
        waitFor(() -> !text(screen, R.id.tv_adviser_name).isEmpty());
        return screen;
    }

    /** The chat screen, once it is on top (waiting through the moment a transaction has hidden the detail). */
    private static ChatHomeFragment chat(MainActivity main) {
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ChatHomeFragment.class.getName()) instanceof ChatHomeFragment);
        return topIs(main, ChatHomeFragment.class);
    }

    /** Taps consult and answers 确定 to "是否咨询该顾问?". */
    private static void consult(View detail) {
        tap(detail, R.id.tv_adviser_chat);
        View ask = dialogView();
        assertTrue(find(ask, "是否咨询该顾问?") != null);
        tapText(ask, "确定");
    }

    private static View item(RecyclerView list, int position) {
        // A RecyclerView has holders only for rows that are laid out, so it scrolls first and
        // waits for layout.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean noMore(RecyclerView list, int position) {
        // Only a check, not a wait, so callers repeat it through waitFor. A null holder means the
        // footer row is not laid out yet.
        RecyclerView.ViewHolder footer = list.findViewHolderForAdapterPosition(position);
        return footer != null && find(footer.itemView, "没有更多数据了") != null;
    }

    private static TextView find(View root, String text) {
        // Matches exact text by characters, depth first, returning the first match. Hidden views
        // are searched as well.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
