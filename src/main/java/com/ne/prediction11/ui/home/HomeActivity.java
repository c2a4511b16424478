/*
 * Hosts the bottom-navigation home screen and runs the team-assignment flow that the assign-teams
 * bottom sheet starts. onGetTeamsSelected stores the selection and the sheet's views in fields,
 * and each later asynchronous step reads those fields. A positive amount goes through createOrder,
 * then startPayment opens Checkout, whose success callback leads to verifyPayment, and only a
 * SUCCESS verification reaches requestTeams; an amount of zero or less goes straight to
 * requestTeams. Each server call posts JSON through the shared Volley queue with the current
 * access token, and on an authorisation failure it refreshes the session and repeats the step, or
 * signs out if the refresh fails. Lifecycle methods start, resume and release the in-app update
 * check.
 */
package com.ne.prediction11.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.amplifyframework.auth.AuthUserAttributeKey;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.GsonBuilder;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.data.model.Match;
import com.ne.prediction11.data.model.Order;
import com.ne.prediction11.data.model.Result;
import com.ne.prediction11.service.calls.PredictionAPICalls;
import com.ne.prediction11.storage.LocalStorage;
import com.ne.prediction11.ui.auth.LoginActivity;
import com.ne.prediction11.ui.framework.view.CallBack;
import com.ne.prediction11.ui.framework.view.SnackbarHelper;
import com.ne.prediction11.ui.home.matches.PreBookConfirmationDialog;
import com.ne.prediction11.ui.teams.AssignTeamsBottomDialogFragment;
import com.ne.prediction11.ui.teams.TeamsActivity;
import com.ne.prediction11.utils.DateTimeUtils;
import com.ne.prediction11.utils.UpdateManager;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Listens both for the bottom sheet's selection and for Checkout's payment result, so the two
 * halves of the purchase flow meet in this activity's fields.
 */
public class HomeActivity extends AppCompatActivity implements AssignTeamsBottomDialogFragment.OnGetTeamsSelectedListener, PaymentResultWithDataListener {

    /**
     * Used as the exit dialog title and as the name shown in Checkout.
     */
    private static final String APP_TITLE = "Prediction11";

    private static final String TAG = "HomeActivity";
    /**
     * Created anew in each onStart, so it is null only before the first onStart; onResume and
     * onStop guard for that case.
     */
    private UpdateManager updateManager;
    /**
     * This field and the four below it are copied in onGetTeamsSelected and read later by
     * callbacks that run after network replies, so they must be set before createOrder or
     * requestTeams runs.
     */
    private Match match;
    private int teamsCount;
    private double amount;
    private String leagueType;
    private String from;
    /**
     * Looked up by tag in onGetTeamsSelected; preOrderTeams checks it for null before dismissing
     * it.
     */
    private AssignTeamsBottomDialogFragment fragment;
    /**
     * Kept so that the session-refresh retry in verifyPayment can resend the same payment values.
     */
    private PaymentData paymentData;
    /**
     * Reassigned from the PredictionAPICalls singleton before each request is queued.
     */
    private RequestQueue requestQueue;

    /**
     * These four views belong to the bottom sheet's layout, not this activity's, and stay null
     * until onGetTeamsSelected finds them, so every progress and message helper below relies on
     * that call having run first.
     */
    private FrameLayout progressHolder;
    private TextView progressText;
    private Button getTeamsButton;
    private LinearLayout assignTeamsContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Locks the screen to portrait, so rotation does not recreate the activity while a request
        // is in flight.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(navView, navController);
        // Opens on the teams tab instead of the graph's default destination.
        navView.setSelectedItemId(R.id.navigation_teams);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The callback passed to the update check only logs.
        CallBack callBack = () -> Log.i(TAG, "Update code runs");

        updateManager = new UpdateManager(getApplicationContext(), this);
        // The 2 here is the same request code that onActivityResult checks.
        updateManager.checkForUpdates(2,callBack);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(updateManager != null) {
            // Picks up an update that was already started before the activity went to the
            // background.
            updateManager.checkAndResumeUpdate(2);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(updateManager != null) {
            updateManager.clearResources();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2: flexible update flow
        if(requestCode == 2){
                // Only a cancelled result with request code 2 is acted on; any other result is
                // ignored.
                if (resultCode == RESULT_CANCELED) {
                    // Stores today's date, taken from DateTimeUtils, under the "FlexibleUpdate"
                    // key in LocalStorage, so the day of the cancel is kept on the device.
                    String todayDate = DateTimeUtils.getTodayDate();
                    LocalStorage.put(getApplicationContext(),
                            "FlexibleUpdate",
                            todayDate);
                }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
      Log.d(TAG, "onAttachFragment: "+fragment.toString());
      // Wiring the listener when the sheet attaches, rather than when it is created, means a sheet
      // restored after recreation also reports back to this activity.
      if(fragment instanceof AssignTeamsBottomDialogFragment) {
          ((AssignTeamsBottomDialogFragment)fragment).setOnGetTeamsSelectedListener(this);
      }
   }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour with a confirmation dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(APP_TITLE);
        builder.setIcon(R.mipmap.logo);
        builder.setMessage("Are you sure you want to exit?");
        // Not cancelable, so the user must pick Yes or No.
        builder.setCancelable(false);

        builder.setPositiveButton(
                "Yes",
                (dialog, id) -> {
                    // Yes opens the device home screen through a launcher intent; the activity is
                    // not finished, only moved to the background.
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(homeIntent);
                });

        builder.setNegativeButton(
                "No",
                (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onGetTeamsSelected(Match match, int teamsCount, double amount, String leagueType, String from) {
      this.match = match;
      this.teamsCount = teamsCount;
      this.amount = amount;
      this.leagueType = leagueType;
      this.from = from;
      // The sheet must have been added under this exact tag and have its view created, or the
      // lookup or getView below returns null and the next line throws.
      this.fragment = (AssignTeamsBottomDialogFragment) getSupportFragmentManager().findFragmentByTag("AssignTeamsBottomDialogFragment");
      View view = this.fragment.getView();
      this.progressHolder = view.findViewById(R.id.checkout_payment_progress_holder);
      this.progressText = view.findViewById(R.id.checkout_progress_text);
      this.getTeamsButton = view.findViewById(R.id.button_get_teams);
      this.assignTeamsContent = view.findViewById(R.id.assign_teams_content);
      // Only a strictly positive amount triggers payment; for example 0.0 skips order creation and
      // assigns teams directly.
      if(amount > 0) {
          createOrder(amount);
      } else {
          requestTeams();
      }
    }

    /**
     * Every failure path below calls this so the user can press the sheet's button again and
     * retry.
     */
    private void enableGetTeamsButton() {
        getTeamsButton.setEnabled(true);
        getTeamsButton.setClickable(true);
    }

    /**
     * Asks the server for an order for the given amount, then hands the returned ids to
     * startPayment. On an authorisation failure it refreshes the session and calls itself again
     * with the same amount.
     */
    private void createOrder(double amount) {
        progressText.setVisibility(View.VISIBLE);
        progressText.setText("Creating order..");
        progressHolder.setVisibility(View.VISIBLE);

        // Read now, because the response lambda passes it to Checkout's email prefill.
        String email = Authentication.getUserAttribute(AuthUserAttributeKey.email());

        Map<String, Object> params = new HashMap<String,Object>();
        // The body carries the user id and the amount in rupees; the conversion to paisa happens
        // only in startPayment.
        params.put("customerId", Authentication.getUserId());
        params.put("amount",amount);

        JSONObject parameters = new JSONObject(params);

        // The endpoint comes from ConfigData under the key "createOrder", with the second argument
        // as the fallback.
        String url = ConfigData.getConfig("createOrder","https://api.prediction.example/staging/order/");

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, url, parameters, response -> {
                    progressText.setVisibility(View.GONE);
                    progressText.setText(" ");
                    try {
                       // Gson maps the JSON reply onto Order: the transaction id becomes the
                       // reference number shown in Checkout, and the id becomes Checkout's
                       // order_id.
                       Order order = new GsonBuilder().create().fromJson(response.toString(),Order.class);
                       startPayment(order.getTransactionId(),order.getId(), amount, email);
                    } catch (Exception e) {
                        Log.e(TAG, "Can't buy teams now" + e);
                        showMessage(assignTeamsContent,"Can't buy teams now. Please retry in 10 seconds.");
                        progressHolder.setVisibility(View.GONE);
                        enableGetTeamsButton();
                    }
                }, e -> {
                    progressText.setVisibility(View.GONE);
                    progressText.setText(" ");
                    progressHolder.setVisibility(View.GONE);
                    enableGetTeamsButton();
                    Log.e(TAG, "Assign teams order creation failed" + e);
                    // An authorisation failure refreshes the session instead of showing the
                    // generic message; the return below skips that message.
                    if (e instanceof AuthFailureError) {
                        progressText.setVisibility(View.GONE);
                        progressText.setText(" ");
                        Log.i(TAG, "Failed to authorise , recreating session");
                        // On a refreshed session the whole order creation runs again on the UI
                        // thread, because the session callbacks may arrive on another thread.
                        CallBack callBack = () -> runOnUiThread(() -> createOrder(amount));
                        CallBack onErrorCallBack = () -> runOnUiThread(() -> {
                            showMessage(assignTeamsContent,"Session timed out. Please login again.");
                            signOut();
                        });
                        // The same sign-out callback is passed for both error slots, so either
                        // kind of session failure ends in a sign out.
                        Authentication.findCurrentSession(callBack, onErrorCallBack, onErrorCallBack);
                        return;
                    }
                    showMessage(assignTeamsContent,"Can't add money now. Please retry in 10 seconds.");
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Authentication.getAccessToken());
                return headers;
            }
        };
        requestQueue = PredictionAPICalls.getInstance(this).getRequestQueue();
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Builds the Checkout options from the server order and opens the payment screen; the result
     * arrives later in onPaymentSuccess or onPaymentError.
     */
    public void startPayment(String referenceNumber, String orderID, double amount, String email) {
        final Activity activity = this;
        final Checkout co = new Checkout();
        // The Checkout key comes from ConfigData under "paymentKeyId".
        String rzpKey = ConfigData.getConfig("paymentKeyId", "YOUR_RAZORPAY_KEY_ID");
        co.setKeyID(rzpKey);
        co.setFullScreenDisable(true);
        // Checkout takes the amount in whole paisa, so for example 49.5 rupees becomes 4950 and is
        // sent as the string "4950".
        long amountInPaisa = Math.round(amount * 100);
        try {
            JSONObject options = new JSONObject();
            options.put("name", APP_TITLE);
            options.put("description", "Reference No. #" + referenceNumber);
            // Passing the server's order id ties this payment to the order created in createOrder,
            // and verifyPayment later sends this order id back with the signature.
            options.put("order_id", orderID);
            options.put("currency", "INR");
            options.put("amount", Long.toString(amountInPaisa));
            // The email read in createOrder fills Checkout's email field in advance.
            options.put("prefill.email", email);
            co.open(activity, options);
        } catch (Exception e) {
            Log.e(TAG, "Error in starting Razor pay Checkout", e);
            enableGetTeamsButton();
            progressHolder.setVisibility(View.GONE);
            showMessage(assignTeamsContent,"Error in starting up payment. Please retry in 10 seconds.");
        }
    }

    @Override
    public void onPaymentSuccess(String paymentId, PaymentData paymentData) {
        // Stored before verification so that a session-refresh retry inside verifyPayment can
        // reuse the same values.
        this.paymentData = paymentData;
        verifyPayment(paymentData);
    }

    @Override
    public void onPaymentError(int errorCode, String errorDescription, PaymentData paymentData) {
        Log.e(TAG, "Error in Razor pay Checkout"+errorCode+errorDescription);
        progressHolder.setVisibility(View.GONE);
        // A network error and any unlisted code show the same refund alert, while a cancel or a
        // TLS error shows only a snackbar.
        if (Checkout.NETWORK_ERROR == errorCode) {
            showAlerts("Payment error", "Network error. You will receive refund within 7 business days if money got debited from your account.");
        } else if (Checkout.INVALID_OPTIONS == errorCode) {
            // Invalid options: no message is shown
        } else if (Checkout.PAYMENT_CANCELED == errorCode) {
            showMessage(assignTeamsContent,"Payment process cancelled.");
        } else if (Checkout.TLS_ERROR == errorCode) {
            showMessage(assignTeamsContent,"Your device is not supported.");
        } else {
            showAlerts("Payment error", "Network error. You will receive refund within 7 business days if money got debited from your account.");
        }
        enableGetTeamsButton();
    }

    private void showAlerts(String title, String message) {
        // A simple alert whose single Ok button just dismisses it.
        new AlertDialog.Builder(this).setTitle(title).setIcon(getResources().getDrawable(R.drawable.ic_need_attention)).setMessage(message).setPositiveButton("Ok", null).show();
    }

    private void showMessage(View view, String message) {
        // The snackbar is anchored to the view passed in, here always the sheet's content, and
        // SnackbarHelper applies its styling before it is shown.
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        SnackbarHelper.configSnackbar(this, snackbar);
        snackbar.show();
    }

    /**
     * Sends the payment id, order id and signature from Checkout to the server for checking. Only
     * a SUCCESS reply continues to requestTeams; every other outcome re-enables the button and
     * shows the refund alert.
     */
    private void verifyPayment(PaymentData data) {
        progressText.setText("Verifying payment...");
        progressText.setVisibility(View.VISIBLE);
        progressHolder.setVisibility(View.VISIBLE);
        // MessageFormat puts the user id in place of {0} in the configured "verifyPayment"
        // pattern.
        String url = MessageFormat.format(ConfigData.getConfig("verifyPayment","https://api.prediction.example/staging/order/authorise/{0}"), Authentication.getUserId());

        Map<String, Object> params = new HashMap<>();
        params.put("paymentId", data.getPaymentId());
        params.put("orderId", data.getOrderId());
        params.put("signature", data.getSignature());

        JSONObject parameters = new JSONObject(params);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, url, parameters, response -> {
                    progressHolder.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressText.setText("");

                    try {
                        Result result = new GsonBuilder().create().fromJson(response.toString(), Result.class);
                        // A null result counts as failure just like any status other than SUCCESS.
                        if (result == null || !Result.Status.SUCCESS.equals(result.getStatus())) {
                            enableGetTeamsButton();
                            showAlerts("Payment error", "Can't assign teams now. Payment verification failed. Please contact our support team. You will receive refund within 7 business days if money got debited in your account.");
                        } else {
                            requestTeams();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Can't load money into account" + e);
                        enableGetTeamsButton();
                        showAlerts("Payment error", "Can't assign teams now. Payment verification failed. Please contact support team. You will receive refund within 7 business days if money got debited in your account.");
                    }

                }, e -> {
                    Log.e(TAG, "Error in Razor pay Checkout" + e);
                    enableGetTeamsButton();
                    progressHolder.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressText.setText("");
                    // After a session refresh, verification is retried with the stored paymentData
                    // field, which onPaymentSuccess set.
                    if (e instanceof AuthFailureError) {
                        Log.i(TAG, "Failed to authorise , recreating session");
                        CallBack callBack = () -> runOnUiThread(() -> verifyPayment(paymentData));
                        CallBack onErrorCallBack = () -> runOnUiThread(() -> {
                            showMessage(assignTeamsContent,"Session timed out. Please login again.");
                            signOut();
                        });
                        Authentication.findCurrentSession(callBack, onErrorCallBack, onErrorCallBack);
                        return;
                    }
                    showAlerts("Payment error", "Can't assign teams now. Payment verification failed. Please contact our support team and quote the reference number. You will receive refund within 7 business days if money got debited from your account.");
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Authentication.getAccessToken());
                return headers;
            }
        };

        requestQueue = PredictionAPICalls.getInstance(this).getRequestQueue();
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Compares the stored source value case-insensitively; any other value, null included, goes to
     * orderTeams.
     */
    private void requestTeams() {
        if("preOrderTeams".equalsIgnoreCase(from)) {
            preOrderTeams();
        } else {
            orderTeams();
        }
    }
    /**
     * Books teams for a match ahead of time. The user id goes in the path and the count, match id
     * and league type go in the body; success closes the sheet and shows the booking confirmation.
     */
    private void preOrderTeams() {
        progressText.setVisibility(View.VISIBLE);
        progressText.setText("Assigning teams... ");
        progressHolder.setVisibility(View.VISIBLE);

        String url = MessageFormat.format(ConfigData.getConfig("preOrderTeams",
                "https://api.prediction.example/staging/teams/preorder/{0}"), Authentication.getUserId());

        Map<String, Object> params = new HashMap<>();
        params.put("count", teamsCount);
        // Needs a non-null match, as set in onGetTeamsSelected.
        params.put("match", match.getId());
        params.put("leagueType", leagueType);

        JSONObject parameters = new JSONObject(params);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, url, parameters, response -> {
                    progressHolder.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressText.setText("");
                    try {
                        Result result = new GsonBuilder().create().fromJson(response.toString(), Result.class);
                        // Only SUCCESS dismisses the sheet and shows the confirmation dialog.
                        if (result != null && Result.Status.SUCCESS.equals(result.getStatus())) {
                            // Guards the dismiss because the tag lookup in onGetTeamsSelected can
                            // yield null.
                            if(fragment!=null) {
                                fragment.dismiss();
                            }
                            // leagueType "SL" (any case) puts the whole count into slCount, and
                            // any other type puts it into glCount. For example, teamsCount 3 with
                            // "sl" gives (3, 0), and with "NA" gives (0, 3).
                            boolean isSLLeagueType = "SL".equalsIgnoreCase(leagueType);
                            int slCount = isSLLeagueType? teamsCount:0;
                            int glCount = isSLLeagueType? 0 : teamsCount;
                            displayPreOrderSuccess(slCount, glCount);
                        } else if (result != null &&
                        Result.Status.ERROR.equals(result.getStatus()) && "-1".equalsIgnoreCase(result.getMessage())) {
                            enableGetTeamsButton();
                            showAlerts("Teams pre order failed", "Can't pre order teams now. Please retry.");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in pre order" + e);
                        enableGetTeamsButton();
                    }
                }, e -> {
                    Log.e(TAG, "Error in Razor pay Checkout" + e);
                    progressHolder.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressText.setText("");
                    enableGetTeamsButton();
                    if (e instanceof AuthFailureError) {
                        Log.i(TAG, "Failed to authorise , recreating session");
                        // Retries through requestTeams, which reads the unchanged source value
                        // again and so routes back to preOrderTeams.
                        CallBack callBack = () -> runOnUiThread(this::requestTeams);
                        CallBack onErrorCallBack = () -> runOnUiThread(() -> {
                            showMessage(assignTeamsContent,"Session timed out. Please login again.");
                            signOut();
                        });
                        Authentication.findCurrentSession(callBack, onErrorCallBack, onErrorCallBack);
                        return;
                    }
                    enableGetTeamsButton();
                    showAlerts("Teams pre order failed", "Can't pre order teams now. Please retry.");
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Authentication.getAccessToken());
                return headers;
            }
        };

        requestQueue = PredictionAPICalls.getInstance(this).getRequestQueue();
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Assigns purchased teams for the match right away and then opens the teams screen. It posts
     * the same body as preOrderTeams to the "assignTeams" endpoint.
     */
    private void orderTeams() {
        progressText.setVisibility(View.VISIBLE);
        progressText.setText("Assigning teams... ");
        progressHolder.setVisibility(View.VISIBLE);

        String url = MessageFormat.format(ConfigData.getConfig("assignTeams",
                "https://api.prediction.example/staging/teams/{0}"), Authentication.getUserId());

        Map<String, Object> params = new HashMap<>();
        params.put("count", teamsCount);
        params.put("match", match.getId());
        params.put("leagueType", leagueType);

        JSONObject parameters = new JSONObject(params);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, url, parameters, response -> {
                    progressHolder.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressText.setText("");
                    try {
                        Result result = new GsonBuilder().create().fromJson(response.toString(), Result.class);
                        if (result != null && Result.Status.SUCCESS.equals(result.getStatus())) {
                            // SUCCESS, or an ERROR whose message is "1", both open the teams
                            // screen.
                            displayTeams(match, leagueType);
                        } else if (result != null &&
                                Result.Status.ERROR.equals(result.getStatus()) && "1".equalsIgnoreCase(result.getMessage())) {
                            displayTeams(match, leagueType);
                        } else if (result != null &&
                                Result.Status.ERROR.equals(result.getStatus()) && "-1".equalsIgnoreCase(result.getMessage())) {
                            // Message "-1" asks the user to retry, while "2" below gives the same
                            // title without the retry wording.
                            enableGetTeamsButton();
                            showAlerts("Teams assignment failed", "Can't assign teams now. Please retry.");
                        } else if (result != null &&
                                Result.Status.ERROR.equals(result.getStatus()) && "2".equalsIgnoreCase(result.getMessage())) {
                            enableGetTeamsButton();
                            showAlerts("Teams assignment failed", "Can't assign teams now.");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in Razor pay Checkout" + e);
                        enableGetTeamsButton();
                    }
                }, e -> {
                    Log.e(TAG, "Error in Razor pay Checkout" + e);
                    progressHolder.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressText.setText("");
                    enableGetTeamsButton();
                    if (e instanceof AuthFailureError) {
                        Log.i(TAG, "Failed to authorise , recreating session");
                        // As in preOrderTeams, a refreshed session re-enters through requestTeams,
                        // which routes back here.
                        CallBack callBack = () -> runOnUiThread(this::requestTeams);
                        CallBack onErrorCallBack = () -> runOnUiThread(() -> {
                            showMessage(assignTeamsContent,"Session timed out. Please login again");
                            signOut();
                        });
                        Authentication.findCurrentSession(callBack, onErrorCallBack, onErrorCallBack);
                        return;
                    }
                    // For any other network error the alert is shown and then the teams screen
                    // opens anyway.
                    showAlerts("Teams assignment failed", "Can't show teams now. Please check 'YOUR MATCHES' tab. Please contact our support team if you still can't see your teams and also your credits are debited.");
                    displayTeams(match, leagueType);
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Authentication.getAccessToken());
                return headers;
            }
        };

        requestQueue = PredictionAPICalls.getInstance(this).getRequestQueue();
        requestQueue.add(jsonObjectRequest);
    }

    private void displayPreOrderSuccess(int slCount, int glCount) {
       // The two counts come from the league-type split in preOrderTeams, so one of them is always
       // zero.
       PreBookConfirmationDialog.display(getSupportFragmentManager(), slCount, glCount);
    }
    /**
     * Opens TeamsActivity for the match; the league type goes in a bundle under "league_type".
     */
    private void displayTeams(Match match, String leagueType) {
        Intent intent = new Intent(this, TeamsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("league_type", leagueType);
        // This compiles only because Match is Parcelable or Serializable, which lets the match
        // travel as an extra under the key "Match".
        intent.putExtra("Match", match);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Clears the session, opens the login screen and finishes this activity so that back does not
     * return to it.
     */
    private void signOut() {
        Authentication.signOut();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
