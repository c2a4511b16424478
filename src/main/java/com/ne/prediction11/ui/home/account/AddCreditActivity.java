/*
 * Lets the signed-in user add credit in one of two ways, picked with two tabs: paying a typed or
 * preset amount through Razorpay checkout, or watching an AdColony rewarded video. The cash path
 * runs from the continue button to createOrder (a backend order), startPayment (checkout),
 * onPaymentSuccess, verifyPayment (a backend signature check) and loadHome. onPaymentError and the
 * request error handlers re-enable the pay button along the way. The ad path loads an interstitial
 * in initialiseAd and shows it from displayRewardVideoAd; a granted reward triggers verifyAdsView
 * and animates the shown balance. Each backend call sends the access token and, on an auth
 * failure, asks Authentication to recover the session and either repeat the call or sign the user
 * out.
 */
package com.ne.prediction11.ui.home.account;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.amplifyframework.auth.AuthUserAttributeKey;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.data.model.Order;
import com.ne.prediction11.data.model.Result;
import com.ne.prediction11.service.calls.PredictionAPICalls;
import com.ne.prediction11.ui.auth.LoginActivity;
import com.ne.prediction11.ui.framework.view.CallBack;
import com.ne.prediction11.ui.framework.view.SnackbarHelper;
import com.ne.prediction11.utils.ConnectivityChecker;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registered as the Razorpay result listener by implementing PaymentResultWithDataListener, so
 * checkout opened with this activity reports back through onPaymentSuccess and onPaymentError.
 */
public class AddCreditActivity extends AppCompatActivity implements PaymentResultWithDataListener {

    private static final String TAG = "AddCreditActivity";

    /**
     * Tab state, either "AD" or "CASH". It starts as "AD" so that the toggleOption call in
     * onCreate flips it to "CASH" and the screen opens on the pay tab.
     */
    private String selectedAction = "AD";
    private RequestQueue requestQueue;
    /**
     * Balance passed in through the "credit" extra; it stays 0 when the extra is missing or not a
     * number, and each granted ad reward raises it.
     */
    private float currentCredit;
    /**
     * Set when an ad fill arrives and cleared once that ad is shown, so one loaded ad is never
     * shown twice.
     */
    private boolean isRewardLoaded;
    /**
     * Last amount that passed parsing and rounding on the pay button; the RETRY action and the
     * session-refresh retry reuse it to create a fresh order.
     */
    private double finalAmount;
    private Animation scaleUp;
    private RelativeLayout relativeLayout;
    private TextView creditTextView;
    private AdColonyInterstitialListener rewardListener;
    private AdColonyInterstitial rewardAdColony;
    private AdColonyAdOptions rewardAdOptions;
    private TextView payCashActionBarText, videoAdActionBarText;
    private View payCashActionBarSelector, videoAdActionBarSelector;
    private ImageView payCashIcon, adIcon;
    private TextView addCreditLimitText, progressText, adRewardText;
    private LinearLayout payCashActionBar, videoAdActionBar, payCashContent, videoAdContent;
    private LinearLayout progressBar;
    private EditText addedAmountEditText;
    private Button continuePay;
    private Button continueAd;

    /**
     * Checkout result held from onPaymentSuccess; verifyPayment receives it directly as a
     * parameter.
     */
    private PaymentData data;
    private RelativeLayout addCreditProgressHolder;
    /**
     * Number of extra load attempts after an unfilled ad request, counted against
     * adInitialiseFailedCount.
     */
    private int AD_RETRIES = 3;
    /**
     * Incremented on every unfilled request and never reset, so the retry limit covers the whole
     * life of the activity.
     */
    private int adInitialiseFailedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //Preloads the required processes for starting the Checkout process faster.
        Checkout.preload(getApplicationContext());

        Toolbar toolbar = findViewById(R.id.add_credit_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // assign event handler
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        Bundle b = getIntent().getExtras();
        creditTextView = findViewById(R.id.money);
        TextView yourMoneyTextView = findViewById(R.id.your_money);
        progressBar = findViewById(R.id.credit_page_progress);
        progressText = findViewById(R.id.progress_text);
        addCreditLimitText = findViewById(R.id.add_credit_limit_text);
        addCreditProgressHolder = findViewById(R.id.add_credit_progress_holder);
        scaleUp = AnimationUtils.loadAnimation(this, R.anim.scale_up);
        payCashIcon = findViewById(R.id.pay_cash_icon);

        //Ad config
        adRewardText = findViewById(R.id.ad_reward_text);
        String adRewardAmount = ConfigData.getConfig("rewardAdAmount", "20");
        String adRewardAmountUnit = ConfigData.getConfig("rewardAdAmountUnit", "paise");
        String rewardText = MessageFormat.format(getString(R.string.add_credit_reward_text), adRewardAmount, adRewardAmountUnit);
        adRewardText.setText(rewardText);
        adIcon = findViewById(R.id.ad_icon);

        // The credit string is shown exactly as received; only the parse into currentCredit is
        // guarded, and a bad value leaves currentCredit at 0 with no error shown.
        if (b != null && b.containsKey("credit")) {
            String credit = b.getString("credit");
            creditTextView.setText(credit);
            if (credit != null && !credit.isEmpty()) {
                try {
                    currentCredit = Float.parseFloat(credit);
                } catch (Exception e) {
                    //parsing exception
                }
            }
        } else {
            creditTextView.setVisibility(View.GONE);
            yourMoneyTextView.setVisibility(View.GONE);
        }
        relativeLayout = findViewById(R.id.add_credit_layout);
        Button amount1 = findViewById(R.id.amount1);
        // The first preset is selected up front because the field below starts at "20", matching
        // that button.
        amount1.setSelected(true);

        Button amount2 = findViewById(R.id.amount2);
        Button amount3 = findViewById(R.id.amount3);

        addedAmountEditText = findViewById(R.id.added_amount);
        addedAmountEditText.requestFocus();
        // Set before the watcher is attached, so this initial text does not run onTextChanged.
        addedAmountEditText.setText("20");
        addedAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error styling that the pay button applies when the amount is
                // out of range.
                addCreditLimitText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                addedAmountEditText.setBackground(getDrawable(R.drawable.text_border_selector));
                String value = addedAmountEditText.getText().toString();
                // Preset buttons follow the typed text only on an exact match, so "20.0" or " 20"
                // selects none of them even though it is the same amount.
                if ("20".equalsIgnoreCase(value)) {
                    amount1.setSelected(true);
                    amount2.setSelected(false);
                    amount3.setSelected(false);
                } else if ("50".equalsIgnoreCase(value)) {
                    amount1.setSelected(false);
                    amount2.setSelected(true);
                    amount3.setSelected(false);
                } else if ("100".equalsIgnoreCase(value)) {
                    amount1.setSelected(false);
                    amount2.setSelected(false);
                    amount3.setSelected(true);
                } else {
                    amount1.setSelected(false);
                    amount2.setSelected(false);
                    amount3.setSelected(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Each preset button resets the error styling, selects itself and writes its amount;
        // setText then also fires the watcher, which reaches the same selection.
        amount1.setOnClickListener(v -> {
            addCreditLimitText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            addedAmountEditText.setBackground(getDrawable(R.drawable.text_border_selector));
            amount1.setSelected(true);
            amount2.setSelected(false);
            amount3.setSelected(false);
            addedAmountEditText.setText("20");
        });

        amount2.setOnClickListener(v -> {
            addCreditLimitText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            addedAmountEditText.setBackground(getDrawable(R.drawable.text_border_selector));
            amount1.setSelected(false);
            amount2.setSelected(true);
            amount3.setSelected(false);
            addedAmountEditText.setText("50");
        });

        amount3.setOnClickListener(v -> {
            addCreditLimitText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            addedAmountEditText.setBackground(getDrawable(R.drawable.text_border_selector));
            amount1.setSelected(false);
            amount2.setSelected(false);
            amount3.setSelected(true);
            addedAmountEditText.setText("100");
        });

        payCashActionBarText = findViewById(R.id.pay_cash_action_bar_text);
        videoAdActionBarText = findViewById(R.id.video_ad_action_bar_text);

        payCashActionBar = findViewById(R.id.pay_cash_action_bar);
        videoAdActionBar = findViewById(R.id.video_ad_action_bar);

        payCashActionBarSelector = findViewById(R.id.pay_cash_action_bar_selector);
        videoAdActionBarSelector = findViewById(R.id.video_ad_action_bar_selector);

        payCashContent = findViewById(R.id.pay_money);
        videoAdContent = findViewById(R.id.video_ad);

        // With selectedAction at its initial "AD", this first call switches to the cash tab and
        // focuses the amount field.
        toggleOption();

        payCashActionBar.setOnClickListener(v -> {
            // Toggles only when the tapped tab is not already active, since toggleOption flips
            // state rather than setting it.
            if (!"CASH".equalsIgnoreCase(selectedAction)) {
                payCashIcon.startAnimation(scaleUp);
                toggleOption();
            }
        });

        videoAdActionBar.setOnClickListener(v -> {
            if (!"AD".equalsIgnoreCase(selectedAction)) {
                adIcon.startAnimation(scaleUp);
                toggleOption();
            }
        });

        continuePay = findViewById(R.id.continue_pay);
        continuePay.setOnClickListener(v -> {
            // Disabled at once so a second tap cannot create a second order; each path below that
            // does not reach createOrder re-enables it, and createOrder re-enables it itself on
            // failure.
            continuePay.setClickable(false);
            continuePay.setEnabled(false);
            String amount = addedAmountEditText.getText().toString();
            if (amount.length() >= 1) {
                try {
                    // Rounds to two decimals with banker's rounding, for example "12.345" becomes
                    // 12.34 and "12.355" becomes 12.36; text that is not a number, such as ".",
                    // throws and lands in the catch below.
                    double amountDouble = new BigDecimal(amount).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
                    finalAmount = amountDouble;
                    // Accepted range is 1 to 10000 inclusive after rounding, so "0.999" rounds to
                    // 1.00 and passes while "0.994" rounds to 0.99 and shows the limit error.
                    if (amountDouble >= 1 && amountDouble <= 10000) {
                        createOrder(amountDouble);
                    } else {
                        addCreditProgressHolder.setVisibility(View.GONE);
                        enablePayButton();
                        addCreditLimitText.setTextColor(getResources().getColor(R.color.alert));
                        addedAmountEditText.setBackground(getDrawable(R.drawable.text_border_error));
                    }
                } catch (Exception e) {
                    addCreditProgressHolder.setVisibility(View.GONE);
                    enablePayButton();
                    Log.e(TAG, "Add Credits order creation failed" + e);
                }
            } else {
                enablePayButton();
            }
        });
        findViewById(R.id.my_transactions_title).setOnClickListener(vc -> loadAllTransactions());
        // Ad loading starts as soon as the screen is built so that a video is likely ready by the
        // time the ad tab is used.
        initialiseAd();

        continueAd = findViewById(R.id.continue_ad);
        continueAd.setOnClickListener(vc -> displayRewardVideoAd());
    }

    /**
     * Shows the loaded video only when an ad is stored, flagged as loaded, and the "adColonyAds"
     * config value is "true" (default "true", any case); otherwise the user is asked to try again
     * shortly.
     */
    public void displayRewardVideoAd() {
        boolean adEnabled = "true".equalsIgnoreCase(ConfigData.getConfig("adColonyAds", "true"));
        if (rewardAdColony != null && isRewardLoaded && adEnabled) {
            rewardAdColony.show();
            // Cleared right after show so a second tap cannot replay the same ad; a new ad is
            // requested from onClosed.
            isRewardLoaded = false;
        } else {
            Log.d("TAG", "The rewarded ad wasn't ready yet.");
            showMessage(relativeLayout, "Sorry, the ad wasn't ready yet. Please try in 10 seconds.");
        }
    }

    /**
     * Configures AdColony with the current user id and the configured app and zone ids, installs
     * the reward handler and the load listener, then requests one rewarded interstitial. It is
     * called again from onRequestNotFilled, which repeats the whole setup for each retry.
     */
    private void initialiseAd() {
        AdColonyAppOptions appOptions = new AdColonyAppOptions()
                .setUserID(Authentication.getUserId())
                .setKeepScreenOn(true);
        String adColonyUUID = ConfigData.getConfig("adColonyUUID", "YOUR_ADCOLONY_APP_ID");
        String rewardedAdZoneId = ConfigData.getConfig("adColonyRewardAdZoneId", "YOUR_ADCOLONY_ZONE_ID");
        AdColony.configure(this, appOptions, adColonyUUID, rewardedAdZoneId);

        // The SDK calls this once a reward outcome is known; only a successful one is reported to
        // the backend and added to the balance shown on screen.
        AdColony.setRewardListener(reward -> {
            if (reward.success()) {
                verifyAdsView();
                float rewardAmount = reward.getRewardAmount();
                // Reward amounts are divided by 100 before being added, matching the "paise"
                // default unit: a reward of 20 on a balance of 5.5 gives 5.7.
                float newCredit = (currentCredit + (rewardAmount / 100));
                // Skips the update when the reward adds nothing, for example a reward amount of 0.
                if (newCredit > currentCredit) {
                    try {
                        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentCredit, newCredit);
                        // Counts the shown balance up over one second; "0.##" drops trailing
                        // zeros, so 5.70 is shown as "5.7" and 6.00 as "6".
                        valueAnimator.setDuration(1000);
                        valueAnimator.addUpdateListener(animation -> {
                            DecimalFormat df = new DecimalFormat("0.##");
                            creditTextView.setText(df.format(animation.getAnimatedValue()));
                        });
                        valueAnimator.start();
                    } catch (Exception e) {
                        //animation exception
                    }
                    // Updated after the animation starts, so a later reward animates from the new
                    // balance rather than the old one.
                    currentCredit = newCredit;
                }
            }

        });

        rewardListener = new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                rewardAdColony = adColonyInterstitial;
                isRewardLoaded = true;
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                rewardAdColony = null;
                adInitialiseFailedCount++;
                // Retries while the count is at most AD_RETRIES: with 3, the first, second and
                // third failures each trigger a reload, and the fourth stops, giving four requests
                // in all.
                if (adInitialiseFailedCount <= AD_RETRIES) {
                    initialiseAd();
                }
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
                super.onOpened(ad);
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                super.onClosed(ad);
                // Requests the next ad as soon as one is closed, reusing the same zone and
                // options, so the ad tab can be used again.
                AdColony.requestInterstitial(rewardedAdZoneId, rewardListener, rewardAdOptions);
            }

            @Override
            public void onClicked(AdColonyInterstitial ad) {
                super.onClicked(ad);
            }

            @Override
            public void onLeftApplication(AdColonyInterstitial ad) {
                super.onLeftApplication(ad);
            }

            @Override
            public void onExpiring(AdColonyInterstitial ad) {
                super.onExpiring(ad);
            }
        };
        // Both dialogs are turned off so the video plays without extra confirmation or result
        // prompts; these options must be set before the first request below and are reused by
        // onClosed.
        rewardAdOptions = new AdColonyAdOptions()
                .enableConfirmationDialog(false)
                .enableResultsDialog(false);
        AdColony.requestInterstitial(rewardedAdZoneId, rewardListener, rewardAdOptions);
    }

    /**
     * Flips between the two tabs: the active tab gets the accent selector and text colour, the
     * other gets the light selector and grey text, and only the matching content panel stays
     * visible.
     */
    private void toggleOption() {
        if ("CASH".equalsIgnoreCase(selectedAction)) {
            selectedAction = "AD";
            payCashActionBarSelector.setBackgroundResource(R.color.colorAccentLight);
            videoAdActionBarSelector.setBackgroundResource(R.color.colorAccent);
            payCashActionBarText.setTextColor(getResources().getColor(R.color.grey_500));
            videoAdActionBarText.setTextColor(getResources().getColor(R.color.colorAccent));
            payCashContent.setVisibility(View.GONE);
            videoAdContent.setVisibility(View.VISIBLE);
        } else {
            selectedAction = "CASH";
            payCashActionBarSelector.setBackgroundResource(R.color.colorAccent);
            videoAdActionBarSelector.setBackgroundResource(R.color.colorAccentLight);
            payCashActionBarText.setTextColor(getResources().getColor(R.color.colorAccent));
            videoAdActionBarText.setTextColor(getResources().getColor(R.color.grey_500));
            payCashContent.setVisibility(View.VISIBLE);
            videoAdContent.setVisibility(View.GONE);
            // Focus moves to the amount field only when the cash tab becomes active.
            addedAmountEditText.requestFocus();
        }
    }

    private void showConnectionAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Connection Problem")
                .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                .setCancelable(false)
                .setPositiveButton("OK", null).show();
    }

    /**
     * Creates a backend order for the given amount and, on success, opens checkout for it. A
     * missing connection returns early after re-enabling the pay button, so no request is queued.
     */
    private void createOrder(final double amount) {
        if (!ConnectivityChecker.checkConnection(this)) {
            enablePayButton();
            showConnectionAlert();
            return;
        }
        addCreditProgressHolder.setVisibility(View.VISIBLE);
        progressText.setText("Creating order...");
        // Email is read now, before the request is sent, and is passed on to prefill the checkout
        // form.
        String email = Authentication.getUserAttribute(AuthUserAttributeKey.email());
        Map<String, Object> params = new HashMap<>();
        params.put("customerId", Authentication.getUserId());
        params.put("amount", amount);
        JSONObject parameter = new JSONObject(params);

        String url = ConfigData.getConfig("createOrder", "https://api.backend.example/staging/order/");
        JsonObjectRequest createOrderRequest = new JsonObjectRequest(Request.Method.POST, url,
                parameter, response -> {
            addCreditProgressHolder.setVisibility(View.GONE);
            progressText.setText("");
            try {
                Gson gson = new GsonBuilder().create();
                Order order = gson.fromJson(response.toString(), Order.class);
                // The backend order supplies both the reference shown in the checkout description
                // and the order id that checkout must be opened with.
                startPayment(order.getTransactionId(), order.getId(), amount, email);
            } catch (Exception e) {
                Log.e(TAG, "Add Credits order creation failed" + e);
                enablePayButton();
                showRetry(relativeLayout, "Oops!, Unable to add money at the moment. Please retry.");

            }
        }, error -> {
            Log.e(TAG, "Add Credits order creation failed" + String.valueOf(error));
            addCreditProgressHolder.setVisibility(View.GONE);
            progressText.setText("");
            if (error instanceof AuthFailureError) {
                Log.i(TAG, "Failed to authorise , recreating session");
                // After the session is recovered, the order is created again from finalAmount,
                // which the pay button set to this same amount.
                CallBack signedIn = () -> runOnUiThread(() -> createOrder(finalAmount));
                CallBack signedOut = () -> {
                    runOnUiThread(() -> {
                        addCreditProgressHolder.setVisibility(View.GONE);
                        showRetry(relativeLayout, "your session has timed out. Please login again.");
                        signOut();
                    });
                };
                // The same signed-out handler is passed for both failure outcomes, so either one
                // ends the session and opens the login screen.
                Authentication.findCurrentSession(signedIn, signedOut, signedOut);
            } else {
                enablePayButton();
                showRetry(relativeLayout, "Oops!, Unable to add money at the moment.Please retry.");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Authentication.getAccessToken());
                return headers;
            }
        };

        // All requests go through the single queue held by PredictionAPICalls; the field keeps a
        // reference for onStop.
        requestQueue = PredictionAPICalls.getInstance(this).getRequestQueue();
        requestQueue.add(createOrderRequest);
    }

    /**
     * Reports a watched ad to the backend with a GET on the configured URL, with the user id
     * filled into the {0} placeholder. Only failures reach the user, as a short message; an auth
     * failure recovers the session and repeats the call.
     */
    private void verifyAdsView() {
        String adsViewUrl = ConfigData.getConfig("adsVerifyView", "https://api.backend.example/staging/ads/{0}/verify");
        String url = MessageFormat.format(adsViewUrl, Authentication.getUserId());
        JsonObjectRequest verifyAdsViewRequest = new JsonObjectRequest(Request.Method.GET, url,
                null, response -> {
            try {
                Gson gson = new GsonBuilder().create();
                Result result = gson.fromJson(response.toString(), Result.class);
            } catch (Exception e) {
                Log.e(TAG, "Ads review failed" + e.toString());
                showMessage(relativeLayout, "Oops!, Unable to add money at the moment.Please retry.");
            }

        }, error -> {
            Log.e(TAG, "Ads review failed" + String.valueOf(error));

            if (error instanceof AuthFailureError) {
                // Unlike the other retries, this one calls verifyAdsView directly rather than
                // through runOnUiThread.
                CallBack signedIn = this::verifyAdsView;
                CallBack signedOut = () -> runOnUiThread(() -> {
                    showMessage(relativeLayout, "Session timed out. Please login again.");
                    signOut();
                });
                Authentication.findCurrentSession(signedIn, signedOut, signedOut);
            } else {
                showMessage(relativeLayout, "Oops!, Unable to add money at the moment.Please retry.");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Authentication.getAccessToken());
                return headers;
            }
        };
        requestQueue = PredictionAPICalls.getInstance(this).getRequestQueue();
        requestQueue.add(verifyAdsViewRequest);
    }

    /**
     * Undoes the disabling done by the pay button's click handler; called on every failed path of
     * the cash flow.
     */
    private void enablePayButton() {
        continuePay.setClickable(true);
        continuePay.setEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // requestQueue stays null until the first backend request is sent, hence the check before
        // cancelling requests tagged with TAG.
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }

    private void showMessage(View view, String message) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        SnackbarHelper.configSnackbar(this, snackbar);
        snackbar.show();
    }

    /**
     * Shows a message that stays until dismissed; RETRY starts a whole new order for finalAmount,
     * including when the failure happened after the order was created.
     */
    private void showRetry(View view, String message) {
        Snackbar snackbar = Snackbar
                .make(view, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RETRY", v -> {
            snackbar.dismiss();
            createOrder(finalAmount);
        });
        SnackbarHelper.configSnackbar(this, snackbar);
        snackbar.show();
    }

    /**
     * Opens Razorpay checkout for an order the backend already created; the outcome comes back
     * through onPaymentSuccess or onPaymentError because this activity is passed to open.
     */
    public void startPayment(String transactionId, String orderId, double amount, String mailId) {
        /*
         *  You need to pass current activity in order to let Razorpay create CheckoutActivity
         * */
        Checkout checkout = new Checkout();
        checkout.setKeyID(ConfigData.getConfig("paymentKeyId", "YOUR_RAZORPAY_KEY_ID"));
        checkout.setFullScreenDisable(true);
        double conversionFactor = 100;
        // Checkout takes the amount in the smallest currency unit; rounding after the
        // multiplication absorbs double error, so 12.34 becomes 1234 rather than 1233 even if the
        // product comes out just under 1234.
        long paymentAmount = Math.round(conversionFactor * amount);
        try {
            JSONObject options = new JSONObject();
            options.put("name", "Prediction11");
            options.put("description", "Reference No. #" + transactionId);
            // Order id from createOrder, which ties this payment to the backend order that
            // verifyPayment later checks.
            options.put("order_id", orderId);
            options.put("currency", "INR");
            options.put("amount", Long.toString(paymentAmount));
            options.put("prefill.email", mailId);
            checkout.open(this, options);

        } catch (Exception e) {
            Log.e(TAG, "Error in starting Razor pay Checkout", e);
            enablePayButton();
            showRetry(relativeLayout, "Oops!, Unable to add money at the moment.Please retry.");
        }
    }

    @Override
    public void onPaymentSuccess(String paymentId, PaymentData data) {
        // A successful checkout is not trusted on its own; verifyPayment must confirm it with the
        // backend before the user is sent back.
        this.data = data;
        verifyPayment(data);
    }

    @Override
    public void onPaymentError(int errorCode, String errorDescription, PaymentData data) {
        Log.e(TAG, "Error in Razor pay Checkout" + errorCode + errorDescription);
        // Each checkout error code gets its own response; every branch except TLS_ERROR re-enables
        // the pay button, and INVALID_OPTIONS shows nothing to the user.
        if (Checkout.NETWORK_ERROR == errorCode) {
            enablePayButton();
            showAlerts("Payment error", "Please try again. In case money has been debited from your account it will be refunded in 5-7 business days.");
        } else if (Checkout.INVALID_OPTIONS == errorCode) {
            enablePayButton();
        } else if (Checkout.PAYMENT_CANCELED == errorCode) {
            enablePayButton();
            showMessage(relativeLayout, "Payment is incomplete.");

        } else if (Checkout.TLS_ERROR == errorCode) {
            showMessage(relativeLayout, "Your device is incompatible to support the payments.");
        } else {
            enablePayButton();
            showAlerts("Payment error", "Please try again. In case money has been debited from your account it will be refunded in 5-7 business days.");
        }
    }

    private void showAlerts(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setIcon(getResources().getDrawable(R.drawable.ic_need_attention))
                .setMessage(message)
                .setPositiveButton("Ok", null).show();
    }

    /**
     * Posts the payment id, order id and signature to the verify URL, with the user id filled into
     * {0}. Only a parsed result whose status is SUCCESS closes the screen through loadHome; any
     * other result, parse failure or network error shows the payment alert and re-enables the pay
     * button.
     */
    private void verifyPayment(PaymentData data) {
        addCreditProgressHolder.setVisibility(View.VISIBLE);
        progressText.setText("Verifying payment...");
        String verifyPaymentUrl = ConfigData.getConfig("verifyPayment", "https://api.backend.example/staging/order/authorise/{0}");
        String url = MessageFormat.format(verifyPaymentUrl, Authentication.getUserId());

        Map<String, Object> params = new HashMap<>();
        params.put("paymentId", data.getPaymentId());
        params.put("orderId", data.getOrderId());
        params.put("signature", data.getSignature());
        JSONObject parameter = new JSONObject(params);

        JsonObjectRequest verifyPaymentRequest = new JsonObjectRequest(Request.Method.POST, url,
                parameter, response -> {
            addCreditProgressHolder.setVisibility(View.GONE);
            progressText.setText("");
            try {
                Gson gson = new GsonBuilder().create();
                Result orderResult = gson.fromJson(response.toString(), Result.class);
                if (orderResult != null && Result.Status.SUCCESS.equals(orderResult.getStatus())) {
                    loadHome();
                } else {
                    enablePayButton();
                    showAlerts("Payment error", "Unable to add money at the moment. Payment verification failed. Please contact our support team. In case money has been debited from your account it will be refunded in 5-7 business days.");
                }
            } catch (Exception e) {
                Log.e(TAG, "Can't load money into account" + e);
                enablePayButton();
                showAlerts("Payment error", "Unable to add money at the moment. Payment verification failed. Please contact our support team. In case money has been debited from your account it will be refunded in 5-7 business days.");
            }

        }, error -> {
            Log.e(TAG, "Error in Razor pay Checkout" + String.valueOf(error));
            addCreditProgressHolder.setVisibility(View.GONE);
            progressText.setText("");
            if (error instanceof AuthFailureError) {
                Log.i(TAG, "Failed to authorise , recreating session");
                // After session recovery the same payment data is verified again, so the completed
                // payment is not lost.
                CallBack signedIn = () -> runOnUiThread(() -> verifyPayment(data));
                CallBack signedOut = () -> runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    showMessage(relativeLayout, "Your session has timed out. Please login again.");
                    signOut();
                });

                // Unlike createOrder, a failed session check gets its own handler here, which
                // shows the payment alert before signing out.
                CallBack failedSession = () -> runOnUiThread(() -> {
                    showAlerts("Payment error", "Unable to add money at the moment. Payment verification failed. Please contact our support team. In case money has been debited from your account it will be refunded in 5-7 business days.");
                    signOut();
                });
                Authentication.findCurrentSession(signedIn, signedOut, failedSession);
            } else {
                enablePayButton();
                showAlerts("Payment error", "Unable to add money at the moment. Payment verification failed. Please contact our support team. In case money has been debited from your account it will be refunded in 5-7 business days.");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Authentication.getAccessToken());
                return headers;
            }
        };

        requestQueue = PredictionAPICalls.getInstance(this).getRequestQueue();
        requestQueue.add(verifyPaymentRequest);
    }

    /**
     * Shows the loading state and then leaves the screen through onBackPressed followed by finish.
     */
    private void loadHome() {
        addCreditProgressHolder.setVisibility(View.VISIBLE);
        progressText.setText("Loading...");
        onBackPressed();
        finish();
    }

    public void loadAllTransactions() {
        Intent intent = new Intent(this, RecentTransactionsActivity.class);
        startActivity(intent);
    }

    /**
     * Ends the session, opens the login screen and finishes this activity.
     */
    private void signOut() {
        Authentication.signOut();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

}
