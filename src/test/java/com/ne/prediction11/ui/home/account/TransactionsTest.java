/*
 * Tests RecentTransactionsActivity: row order and date headers, paging as the list reaches its
 * bottom, and the empty and error panels. list() and open() are shared shortcuts to the
 * RecyclerView and to a directly started screen. The first test sets up its data by calling the
 * backend for an order, its authorisation and a team purchase, then opens the screen from the
 * add-money page. The paging test toggles the shadow ConnectivityManager, so it saves and restores
 * the real network info.
 */
package com.ne.prediction11.ui.home.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ne.prediction11.AppDriver;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** RecentTransactionsActivity, from the add-money screen's "my transactions". */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recent_transactions_main);
    }

    private static Activity open() {
        return AppDriver.start(new Intent(AppDriver.app(), RecentTransactionsActivity.class));
    }

    @Test
    public void transactionsShowNewestFirstUnderDateHeaders() {
        Account.tab("Neha", "Gill").findViewById(R.id.add_balance).performClick();
        Activity addMoney = AppDriver.follow(AddCreditV2Activity.class);
        String me = Authentication.getUserId();
        // Creates a 20 order; the order id is then read back from AppDriver.orders() and
        // authorised with a signature from AppDriver.sign, which credits 20.
        Account.call("POST", "order/", "{\"customerId\":\"" + me + "\",\"amount\":20}");
        String order = AppDriver.orders().get(0);
        Account.call("POST", "order/authorise/" + me, "{\"paymentId\":\"pay_t\",\"orderId\":\"" + order
                + "\",\"signature\":\"" + AppDriver.sign(order, "pay_t") + "\"}");
        // Buying one team debits 15, leaving 20 - 15 = 5, the balance the debit row must show.
        Account.call("POST", "teams/" + me, "{\"count\":1,\"match\":\"M101\",\"leagueType\":\"GL\"}");
        addMoney.findViewById(R.id.my_transactions_title).performClick();
        Activity screen = AppDriver.follow(RecentTransactionsActivity.class);
        AppDriver.waitFor("the rows", () -> list(screen).getChildCount() == 2);

        // Newest first: the debit made last is row 0, and the earlier credit is row 1.
        View first = list(screen).getChildAt(0);
        View second = list(screen).getChildAt(1);
        assertTrue(AppDriver.texts(first).containsAll(List.of("Debit", "-", "₹15", "Balance after transaction ₹5")));
        assertTrue(AppDriver.texts(second).containsAll(List.of("Credit", "+", "₹20", "Balance after transaction ₹20")));
        int header = screen.getResources().getDimensionPixelSize(R.dimen.transaction_header_height);
        // Both rows share a date, so only the first sits below a header of
        // transaction_header_height. The second starts exactly where the first ends, with no
        // header between them.
        assertEquals("a date header over the first row only", header, first.getTop());
        assertEquals(first.getBottom(), second.getTop());
    }

    @Test
    public void reachingTheBottomLoadsTheNextPageUntilThereIsNone() {
        Account.tab("Ishaan", "Roy");
        // 53 ad credits: one full first page of 50 plus 3 more for a second page.
        Account.adCredits(53);
        Activity screen = open();
        RecyclerView list = list(screen);
        AppDriver.waitFor("the first page", () -> list.getAdapter() != null);
        assertEquals(50, list.getAdapter().getItemCount());

        // Reached offline, the second page is not loaded; reached again online, that same page is.
        ConnectivityManager connectivity =
                (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network can be restored after the offline scroll.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline while the bottom is reached.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.scrollToPosition(49);
        AppDriver.settle(300);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Scrolling up and back to 49 reaches the bottom a second time, now online, which must
        // load the same second page that was skipped.
        for (int position : new int[]{0, 25, 49}) {
            list.scrollToPosition(position);
            AppDriver.settle(200);
        }
        // 50 + 3 = 53 items once the second page is in.
        AppDriver.waitFor("the second page", () -> list.getAdapter().getItemCount() == 53);
        list.scrollToPosition(52);
        AppDriver.settle(500);
        // Reaching the end again after the last page must not load anything more or duplicate
        // rows, so the count stays 53.
        list.scrollToPosition(0);
        AppDriver.settle(200);
        list.scrollToPosition(52);
        AppDriver.settle(500);
        assertEquals(53, list.getAdapter().getItemCount());
        View last = list.getLayoutManager().findViewByPosition(52);
        // Row 52 is the oldest credit, so its balance after transaction is the first ad's 0.2.
        assertTrue(AppDriver.texts(last).contains("Balance after transaction ₹0.2"));
    }

    @Test
    public void noTransactionsAndAFailingBackendShowTheirPanels() {
        Account.tab("Zoya", "Ali");
        // A fresh customer with no transactions gets the empty panel.
        Activity empty = open();
        AppDriver.waitFor("the empty panel", () -> empty.findViewById(R.id.empty_transactions_general_text).isShown());
        assertTrue(AppDriver.screen(empty).contains("No transactions yet."));

        // With the backend stopped, a new screen shows the error panel with its Retry action; the
        // finally block restarts the backend.
        BackendServer.start().stop();
        try {
            Activity failed = open();
            AppDriver.waitFor("the error panel", () -> failed.findViewById(R.id.empty_transactions_error_text).isShown());
            assertTrue(AppDriver.screen(failed).contains("Your transactions could not be loaded. | Retry"));
        } finally {
            BackendServer.start();
        }
    }
}
