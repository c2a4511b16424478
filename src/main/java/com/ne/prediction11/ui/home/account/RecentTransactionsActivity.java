/*
 * Shows the signed-in user's credit transactions as a paged list with date section headers.
 * onCreate sets up the views and calls getAllTransactions. That method fetches page pageNo from a
 * configurable URL, sending the access token, and turns each Transaction into a map of display
 * strings through mapRecentTransactions. It then gives the shared recentTransactions list to a
 * RecentTransactionsDataAdapter. When the adapter binds its last row it calls performPagination,
 * which fetches the next page and appends it through the adapter, with pageLoading and noMorePages
 * deciding whether a call goes out. An auth failure on either request refreshes the session and
 * repeats the call, or else signs out and opens the login screen.
 */
package com.ne.prediction11.ui.home.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.data.model.Transaction;
import com.ne.prediction11.service.calls.PredictionAPICalls;
import com.ne.prediction11.ui.auth.LoginActivity;
import com.ne.prediction11.ui.framework.view.CallBack;
import com.ne.prediction11.ui.framework.view.SnackbarHelper;
import com.ne.prediction11.ui.framework.view.StickyHeaderItemDecoration;
import com.ne.prediction11.utils.ConnectivityChecker;
import com.ne.prediction11.utils.DateTimeUtils;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class RecentTransactionsActivity extends AppCompatActivity {

    public static final String TAG = "TransactionsActivity";
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Rows as maps of display strings keyed Title and Desc1 to Desc5. The adapter and the
     * sticky-header callback are given this same list object, so rows the adapter appends later
     * are also seen by the header callback.
     */
    private List<Map<String, String>> recentTransactions = new ArrayList<>();
    private RecentTransactionsDataAdapter dataAdapter;
    private LinearLayoutManager layoutManager;

    private ProgressBar initialProgressBar;
    private ProgressBar furtherProgressBar;
    private LinearLayout emptyTransactions;
    private LinearLayout emptyTransactionsGenericText;
    private LinearLayout emptyTransactionsErrorText;
    private Button retry;
    private RequestQueue requestQueue;

    /**
     * pageNo is zero-based and is the last page loaded; each further page requested is pageNo + 1,
     * and pageNo goes up when its rows arrive. pageLoading is true while a further page is being
     * requested. noMorePages is never reset, so once it is set no more pages are requested.
     */
    private int pageNo = 0;
    private int pageSize = 50;
    private boolean noMorePages = false;
    private boolean pageLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_transactions);

        Toolbar toolbar = findViewById(R.id.transaction_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar's up arrow acts like the back key and closes this screen.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        context = this;
        recyclerView = findViewById(R.id.recent_transactions_main);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        initialProgressBar = findViewById(R.id.transactions_initial_progress);
        furtherProgressBar = findViewById(R.id.transactions_further_progress);

        emptyTransactions = findViewById(R.id.empty_transactions);
        emptyTransactionsGenericText = findViewById(R.id.empty_transactions_general_text);
        emptyTransactionsErrorText = findViewById(R.id.empty_transactions_error_text);
        retry = findViewById(R.id.transactions_retry);
        // Retry reloads with the current pageNo rather than pageNo + 1, so after a failed first
        // load it asks for the same page again.
        retry.setOnClickListener(v -> {
            getAllTransactions();
        });
        getAllTransactions();
    }


    /**
     * Loads page pageNo and builds the list, adapter and sticky headers from it. It also picks the
     * empty, generic or error view for the first load, and after an auth failure it refreshes the
     * session and then calls itself again.
     */
    private void getAllTransactions() {

        // Only the first load shows the full-screen spinner; later pages use the bottom spinner in
        // performPagination.
        if (pageNo == 0) {
            initialProgressBar.setVisibility(View.VISIBLE);
        }

        // Without a connection the alert is shown, but the request below is still queued, and its
        // error callback sets the error view.
        if (!ConnectivityChecker.checkConnection(this)) {
            showConnectionAlert();
        }

        emptyTransactions.setVisibility(View.GONE);
        String userId = Authentication.getUserId();

        // A "getAllTransactions" config entry replaces this template. For example, with pageNo 2
        // and pageSize 50 the query becomes pageNo=2&pageSize=50. The numbers go in as plain
        // digits, so the locale's number format does not change them.
        String url = MessageFormat.format(ConfigData.getConfig("getAllTransactions",
                "https://transactions-api.example/staging/credits/{0}/transactions?pageNo={1}&pageSize={2}"),
                userId, String.valueOf(pageNo), String.valueOf(pageSize));

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, (JSONArray response) -> {
            Gson gson = new GsonBuilder().create();
            try {
                Log.e(TAG, "Retrieved data.");
                Type listType = new TypeToken<List<Transaction>>() {
                }.getType();
                // Gson maps the JSON array to Transaction objects; if parsing throws, the catch
                // shows the error text instead of the generic empty text.
                List<Transaction> transactions = gson.fromJson(response.toString(), listType);
                if (transactions != null) {
                    // An empty first page means there is nothing to show, so paging is switched
                    // off and the generic empty text is shown.
                    if (transactions.isEmpty()) {
                        noMorePages = true;
                        emptyTransactions.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        emptyTransactionsGenericText.setVisibility(View.VISIBLE);
                        emptyTransactionsErrorText.setVisibility(View.GONE);
                    } else {
                        // Mapping drops rows with no credit change or no time, so a non-empty page
                        // can still leave the list empty, and that case is handled like an empty
                        // page.
                        addRecentTransactions(transactions);
                        if (recentTransactions.isEmpty()) {
                            noMorePages = true;
                            emptyTransactions.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            //Recycler adapter to show records
                            dataAdapter = new RecentTransactionsDataAdapter(context, recentTransactions);
                            // The adapter keeps the field list itself, so rows later appended
                            // through addTransactions grow this same list.
                            recyclerView.setAdapter(dataAdapter);

                            //Sticky header
                            StickyHeaderItemDecoration decoration = new StickyHeaderItemDecoration(context, getResources().getDimensionPixelSize(R.dimen.transaction_header_height), true, getSectionCallback(recentTransactions));
                            // The section callback reads the same list, so rows from later pages
                            // also get headers; the header height comes from the
                            // transaction_header_height dimension.
                            recyclerView.addItemDecoration(decoration);
                            //Pagination
                            dataAdapter.setOnBottomReachedListener(position -> {
                                // The adapter calls this each time its last row is bound; the two
                                // flags stop a second request while one is in flight, and stop all
                                // requests once the list has ended.
                                if (!noMorePages && !pageLoading) {
                                    performPagination();
                                }
                            });
                        }
                    }
                } else {
                    // A null result is shown like an empty list, with the generic text.
                    emptyTransactions.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    emptyTransactionsGenericText.setVisibility(View.VISIBLE);
                    emptyTransactionsErrorText.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // Any exception while parsing or building the list shows the error text rather
                // than the generic empty text.
                emptyTransactions.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyTransactionsGenericText.setVisibility(View.GONE);
                emptyTransactionsErrorText.setVisibility(View.VISIBLE);
            }

            // The spinner is hidden after every successful response, whichever view was chosen
            // above.
            initialProgressBar.setVisibility(View.GONE);
        }, (VolleyError error) -> {
            Log.e(TAG, "Can't retrieve the transactions now." + error);

            emptyTransactions.setVisibility(View.VISIBLE);
            initialProgressBar.setVisibility(View.GONE);

            // A rejected token starts a session refresh. On success the same page is loaded again;
            // either failure callback signs the user out. The empty view stays visible until the
            // reload hides it.
            if (error instanceof AuthFailureError) {
                Log.i(TAG, "Failed to retrieve the transactions, recreating session");
                CallBack successCallBack = () -> {
                    // Each callback goes through runOnUiThread because the method it runs touches
                    // views.
                    runOnUiThread(this::getAllTransactions);
                };
                CallBack errorCallBack = () -> {
                    runOnUiThread(this::signOut);
                };
                CallBack generalCallBack = () -> {
                    runOnUiThread(this::signOut);
                };
                Authentication.findCurrentSession(successCallBack, errorCallBack, generalCallBack);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyTransactionsGenericText.setVisibility(View.GONE);
                emptyTransactionsErrorText.setVisibility(View.VISIBLE);
            }

        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String token = Authentication.getAccessToken();
                headers.put("Authorization", token);
                return headers;
            }

        };

        // The request runs asynchronously on the queue shared through PredictionAPICalls, and this
        // method returns at once.
        requestQueue = PredictionAPICalls.getInstance(this).getRequestQueue();
        requestQueue.add(jsonArrayRequest);

    }

    /**
     * Requests the page after pageNo, the last page loaded. Successful rows are appended to the
     * adapter rather than replacing it.
     */
    private void performPagination() {

        emptyTransactions.setVisibility(View.GONE);
        // The bottom spinner only shows once a page beyond the first has loaded, so the first
        // further request shows no spinner.
        if (pageNo > 0) {
            furtherProgressBar.setVisibility(View.VISIBLE);
        }
        // Returning before pageLoading is set lets the next bind of the last row try again once
        // the connection is back.
        if (!ConnectivityChecker.checkConnection(this)) {
            furtherProgressBar.setVisibility(View.GONE);
            showConnectionAlert();
            return;
        }
        // Set before queuing, so repeated binds of the last row cannot start a second request for
        // the same page.
        pageLoading = true;

        String userId = Authentication.getUserId();
        // Asks for pageNo + 1; for example, after the first page and one further page pageNo is 1,
        // so this asks for page 2.
        String url = MessageFormat.format(ConfigData.getConfig("getAllTransactions",
                "https://transactions-api.example/staging/credits/{0}/transactions?pageNo={1}&pageSize={2}"),
                userId, String.valueOf(pageNo + 1), String.valueOf(pageSize));

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null, (JSONArray response) -> {
            furtherProgressBar.setVisibility(View.GONE);
            // Cleared first, so every outcome of this callback allows another request.
            pageLoading = false;
            Gson gson = new GsonBuilder().create();
            try {
                Type listType = new TypeToken<List<Transaction>>() {
                }.getType();

                List<Transaction> transactions = gson.fromJson(response.toString(), listType);
                // A null transactions list throws inside the mapping loop and is caught below,
                // which shows the retry snackbar.
                List<Map<String, String>> recentTransactions = mapRecentTransactions(transactions);
                if (recentTransactions != null) {
                    // An empty page ends paging for good, and a page whose rows were all dropped
                    // by mapping counts as empty too.
                    if (recentTransactions.isEmpty()) {
                        noMorePages = true;
                    } else {
                        // pageNo moves to the page just loaded, so the next request asks for the
                        // page after it.
                        pageNo++;
                        dataAdapter.addTransactions(recentTransactions);
                    }
                } else {
                    showMessageWithRetryPagination("Can't retrieve the transactions now. Retry in 10 seconds.");
                }
            } catch (Exception ex) {
                showMessageWithRetryPagination("Can't retrieve the transactions now. Retry in 10 seconds.");
            }
        }, (VolleyError error) -> {
            Log.e(TAG, "Can't retrieve the transactions now." + error);

            furtherProgressBar.setVisibility(View.GONE);

            // As in getAllTransactions, a rejected token refreshes the session, and a failed
            // refresh signs the user out.
            if (error instanceof AuthFailureError) {
                Log.i(TAG, "Failed to retrieve the transactions, recreating session");
                CallBack successCallBack = () -> {
                    // pageNo is not changed here, so the same page is requested again once the
                    // session is refreshed. pageLoading stays true until then.
                    runOnUiThread(this::performPagination);
                };
                CallBack errorCallBack = () -> {
                    runOnUiThread(this::signOut);
                };
                CallBack generalCallBack = () -> {
                    runOnUiThread(this::signOut);
                };
                Authentication.findCurrentSession(successCallBack, errorCallBack, generalCallBack);
            } else {
                // Only non-auth errors clear pageLoading here, so paging can go on through the
                // snackbar's retry or the next bind of the last row.
                pageLoading = false;
                showMessageWithRetryPagination("Can't retrieve the transactions now. Retry in 10 seconds.");
            }

        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String token = Authentication.getAccessToken();
                headers.put("Authorization", token);
                return headers;
            }

        };

        requestQueue = PredictionAPICalls.getInstance(this).getRequestQueue();
        requestQueue.add(jsonArrayRequest);

    }

    /**
     * Appends mapped rows to the field list; it is used only on the first load, before the adapter
     * exists.
     */
    private void addRecentTransactions(List<Transaction> transactions) {
        List<Map<String, String>> recentTransactions = mapRecentTransactions(transactions);
        if (recentTransactions != null && !recentTransactions.isEmpty()) {
            this.recentTransactions.addAll(recentTransactions);
        }
    }

    /**
     * Skips null entries, zero credit changes and missing times, and always returns a new list,
     * which is empty when every row is skipped. Example: changedCredits -25.5 with newBalance 100
     * gives Desc1 Debit, Desc3 "-", Desc4 " ₹25.5" and Desc2 "Balance after transaction ₹100".
     */
    private List<Map<String, String>> mapRecentTransactions(List<Transaction> transactions) {
        List<Map<String, String>> transactionList = new ArrayList<>();

        for (Transaction transaction : transactions) {
            if (transaction == null) {
                continue;
            }
            if (transaction.getChangedCredits() == 0) {
                continue;
            }
            if (transaction.getUpdatedTime() == null) {
                continue;
            }

            // The pattern keeps at most two decimals and drops trailing zeros, so 100.0 prints as
            // 100 and 25.50 as 25.5; the decimal separator follows the default locale.
            DecimalFormat priceFormat = new DecimalFormat("0.##");

            Map<String, String> transactionMap = new HashMap<>();
            // Title holds the date text, and rows with the same Title share one sticky header.
            transactionMap.put("Title", DateTimeUtils.builtTransactionDateText(transaction.getUpdatedTime()));

            // The sign is stored apart from the amount, which is printed unsigned, and the adapter
            // colours the row by this sign.
            String type = transaction.getChangedCredits() < 0 ? "-" : "+";
            transactionMap.put("Desc1", transaction.getChangedCredits() < 0 ? "Debit" : "Credit");
            transactionMap.put("Desc2", "Balance after transaction \u20b9" + priceFormat.format(transaction.getNewBalance()));
            transactionMap.put("Desc3", type);
            transactionMap.put("Desc4", " \u20b9" + priceFormat.format(Math.abs(transaction.getChangedCredits())));
            transactionMap.put("Desc5", DateTimeUtils.builtTransactionTimeText(transaction.getUpdatedTime()));
            transactionList.add(transactionMap);
        }
        return transactionList;
    }

    /**
     * Sections follow list order: a row starts a section when its Title differs, ignoring case,
     * from the row above. Example: Titles A, A, B give headers at positions 0 and 2.
     */
    private StickyHeaderItemDecoration.SectionCallback getSectionCallback(final List<Map<String, String>> transactions) {
        return new StickyHeaderItemDecoration.SectionCallback() {
            @Override
            public boolean isSection(int position) {
                return position == 0 || !transactions.get(position).get("Title")
                        .equalsIgnoreCase(transactions.get(position - 1).get("Title"));
            }

            @Override
            public String getSectionHeaderName(int position) {
                return transactions.get(position).get("Title");
            }
        };
    }

    private void showMessageWithRetryPagination(String message) {
        // Shown when a further page fails, anchored to the list and styled by SnackbarHelper
        // before it appears.
        Snackbar snackbar = Snackbar.make(recyclerView, message, Snackbar.LENGTH_LONG);
        // Retries the page after pageNo, which is the page that failed, and does not move on to
        // the one after it.
        snackbar.setAction("RETRY", view -> {
            snackbar.dismiss();
            performPagination();
        });
        SnackbarHelper.configSnackbar(this, snackbar);
        snackbar.show();
    }

    private void showConnectionAlert() {
        // Back and outside taps cannot dismiss it; OK only closes it and starts no retry.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Connection Problem")
                .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                .setCancelable(false)
                .setPositiveButton("OK", null);
        builder.show();
    }

    private void signOut() {
        Authentication.signOut();
        // finish removes this screen, so pressing back on the login screen does not return here.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

}
