/*
 * Lets the user top up account credit either by paying an entered amount through Razorpay Checkout
 * or by watching a rewarded video ad. A pay click parses and range-checks the amount. createOrder
 * then posts it to the backend, startPayment opens Checkout with the returned order, and
 * onPaymentSuccess hands the signed result to verifyPayment, which adds the amount to the shown
 * credit once the backend reports SUCCESS. Rewarded ads are preloaded from Google or AdColony
 * according to config flags, and each reward calls verifyAdsView and adds the reward, counted in
 * hundredths, to currentCredit. Each backend call sends the current access token, and on an auth
 * failure it refreshes the session and either reruns itself or signs the user out. currentCredit,
 * finalAmount and the pay button's enabled state are shared by all these callbacks.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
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
 * Implements PaymentResultWithDataListener so that Checkout reports its outcome back to this
 * activity through onPaymentSuccess and onPaymentError, which continue the pay flow that
 * startPayment began.
 */
public class AddCreditV2Activity extends AppCompatActivity implements PaymentResultWithDataListener {
    /**
     * Used as the log tag and also as the tag passed to requestQueue.cancelAll in onStop.
     */
    private static final String TAG = "AddCreditActivity";
    /**
     * Compared with adInitialiseFailedCount using <=, so one initial load plus up to three reloads
     * are tried. For example, failures push the count to 1, 2 and 3, each of which reloads, and
     * the fourth failure (count 4) stops.
     */
    private static final int AD_RETRIES = 3;

    private LinearLayout progressBar;
    private ConstraintLayout rootLayout;
    private Button continuePay;
    private Button continueAd;
    private EditText addedAmountEditText;
    /**
     * Holds the PaymentData from the last successful Checkout, assigned in onPaymentSuccess just
     * before verification starts.
     */
    private PaymentData data;
    private TextView creditTextView;
    /**
     * Set at each pay click once the text parses, before the range check. Also read by the retry
     * snackbar, the session-refresh retry and verifyPayment.
     */
    private double finalAmount;
    /**
     * Credit shown on screen. It starts from the "credit" intent extra and stays 0 if that extra
     * is missing, empty or unparsable. Ad rewards and verified payments add to it, and it is the
     * start value for the credit animations.
     */
    private float currentCredit;
    /**
     * Credit before the last Google reward. The dismiss callback animates from here to afterAd and
     * then sets it equal to afterAd, so a later dismissal with no new reward does not animate
     * again.
     */
    private float beforeAd;
    /**
     * Credit after the last Google reward, set only when the reward actually raised the credit.
     */
    private float afterAd;
    private RequestQueue requestQueue;
    /**
     * Consecutive ad load failures, shared by the Google and AdColony loaders. It is reset to 0
     * when a Google ad loads or is shown, so each fresh load cycle gets its full set of retries.
     */
    private int adInitialiseFailedCount;
    private TextView progressText;
    private TextView adRewardText;
    private RelativeLayout addCreditProgressHolder;
    private TextView addCreditLimitText;
    /**
     * Null until a Google load completes, and set back to null as soon as that ad is shown, so
     * each loaded ad is displayed at most once.
     */
    private RewardedAd mRewardedAd;
    private AdColonyInterstitialListener rewardListener;
    /**
     * Last filled AdColony ad. It is only shown while isRewardLoaded is true, and that flag is
     * cleared on show and set again by onRequestFilled.
     */
    private AdColonyInterstitial rewardAdColony;
    private AdColonyAdOptions rewardAdOptions;
    private boolean isRewardLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit_v2);
        // Locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.add_credit_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        Bundle extras = getIntent().getExtras();

        creditTextView = findViewById(R.id.money);
        TextView yourMoneyTextView = findViewById(R.id.your_money);
        progressBar = findViewById(R.id.credit_page_progress);
        progressText = findViewById(R.id.progress_text);

        addCreditLimitText = findViewById(R.id.add_credit_limit_text);
        addCreditProgressHolder = findViewById(R.id.add_credit_progress_holder);

        adRewardText = findViewById(R.id.ad_reward_text);
        // The reward amount and unit read from config, with defaults "20" and "paise", only feed
        // this label. The credit actually added comes from the ad network's reward amount.
        String rewardAmountForAd = ConfigData.getConfig("rewardAdAmount", "20");
        String rewardAmountUnit = ConfigData.getConfig("rewardAdAmountUnit", "paise");
        String rewardText = MessageFormat.format(getString(R.string.add_credit_reward_text),
                rewardAmountForAd, rewardAmountUnit);

        adRewardText.setText(rewardText);

        // When the extra is present, its raw string is shown as-is and also parsed into
        // currentCredit. A string that fails to parse is still displayed while currentCredit stays
        // 0. Without the extra, both credit views are hidden.
        if (extras != null && extras.containsKey("credit")) {
            String credit = extras.getString("credit");
            creditTextView.setText(credit);
            if (credit != null && !credit.isEmpty()) {
                try {
                    currentCredit = Float.parseFloat(credit);
                } catch (Exception e) {
                    //Fail silently
                }
            }

        } else {
            creditTextView.setVisibility(View.GONE);
            yourMoneyTextView.setVisibility(View.GONE);
        }

        rootLayout = findViewById(R.id.add_credit_v2_layout);

        Button amount1Button = findViewById(R.id.amount1);
        // Preselects the first preset button so that it matches the initial text "20" set below.
        amount1Button.setSelected(true);
        Button amount2Button = findViewById(R.id.amount2);
        Button amount3Button = findViewById(R.id.amount3);
        addedAmountEditText = findViewById(R.id.added_amount);
        addedAmountEditText.requestFocus();
        // The text is set before the watcher is attached, so this initial value does not run
        // onTextChanged.
        addedAmountEditText.setText("20");

        // Keeps the three preset buttons in step with typed text. Only an exact "20", "50" or
        // "100" selects the matching button, so "20.0" or "25" deselects all three. Every edit
        // also clears the error colour and border that an out-of-range pay click sets.
        addedAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                //Do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                addCreditLimitText.setTextColor(getResources().getColor(R.color.colorPrimary));
                addedAmountEditText.setBackground(getDrawable(R.drawable.text_border_selector));
                String value = addedAmountEditText.getText().toString();
                if ("20".equalsIgnoreCase(value)) {
                    amount1Button.setSelected(true);
                    amount2Button.setSelected(false);
                    amount3Button.setSelected(false);
                } else if ("50".equalsIgnoreCase(value)) {
                    amount1Button.setSelected(false);
                    amount2Button.setSelected(true);
                    amount3Button.setSelected(false);
                } else if ("100".equalsIgnoreCase(value)) {
                    amount1Button.setSelected(false);
                    amount2Button.setSelected(false);
                    amount3Button.setSelected(true);
                } else {
                    amount1Button.setSelected(false);
                    amount2Button.setSelected(false);
                    amount3Button.setSelected(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Do nothing
            }
        });

        // Each preset button selects itself and writes its amount into the field. That setText
        // also fires the watcher, which reaches the same selection, so the explicit setSelected
        // calls and the watcher agree.
        amount1Button.setOnClickListener((view) -> {
            addCreditLimitText.setTextColor(getResources().getColor(R.color.colorPrimary));
            addedAmountEditText.setBackground(getDrawable(R.drawable.text_border_selector));
            amount1Button.setSelected(true);
            amount2Button.setSelected(false);
            amount3Button.setSelected(false);
            addedAmountEditText.setText("20");
        });

        amount2Button.setOnClickListener((view) -> {
            addCreditLimitText.setTextColor(getResources().getColor(R.color.colorPrimary));
            addedAmountEditText.setBackground(getDrawable(R.drawable.text_border_selector));
            amount1Button.setSelected(false);
            amount2Button.setSelected(true);
            amount3Button.setSelected(false);
            addedAmountEditText.setText("50");

        });

        amount3Button.setOnClickListener((view) -> {
            addCreditLimitText.setTextColor(getResources().getColor(R.color.colorPrimary));
            addedAmountEditText.setBackground(getDrawable(R.drawable.text_border_selector));
            amount1Button.setSelected(false);
            amount2Button.setSelected(false);
            amount3Button.setSelected(true);
            addedAmountEditText.setText("100");

        });

        continuePay = findViewById(R.id.continue_pay);
        continuePay.setOnClickListener(v -> {
            // The button is disabled first so that repeated taps cannot start several orders.
            // Branches that stop here re-enable it at once. The in-range branch leaves it
            // disabled, and createOrder or the payment and verification handlers re-enable it on
            // their failure or result paths.
            continuePay.setClickable(false);
            continuePay.setEnabled(false);
            String amount = addedAmountEditText.getText().toString();

            if (amount.length() >= 1) {
                try {
                    // Parsing goes through BigDecimal with two decimals and HALF_EVEN rounding.
                    // For example, "10.005" becomes 10.00, "10.015" becomes 10.02, and text such
                    // as "abc" throws, landing in the catch below.
                    BigDecimal value = new BigDecimal(amount).setScale(2, RoundingMode.HALF_EVEN);
                    // Stored in the field because showRetry and the session-refresh retry in
                    // createOrder reorder with this value, and verifyPayment adds it to the
                    // credit.
                    finalAmount = value.doubleValue();
                    // The accepted range is 1 to 10000 inclusive, checked after rounding. "0.999"
                    // rounds to 1.00 and passes, while "0.994" rounds to 0.99 and is rejected.
                    if (finalAmount >= 1 && finalAmount <= 10000) {
                        createOrder(finalAmount);
                    } else {
                        // For an out-of-range amount, the limit text and field border switch to
                        // the error style. The watcher restores both on the next edit.
                        addCreditProgressHolder.setVisibility(View.GONE);
                        enablePayButton();
                        addCreditLimitText.setTextColor(getResources().getColor(R.color.alert));
                        addedAmountEditText.setBackground(getDrawable(R.drawable.text_border_error));
                    }
                } catch (Exception exception) {
                    addCreditProgressHolder.setVisibility(View.GONE);
                    enablePayButton();
                    Log.e(TAG, "Add Credits order creation failed" + exception);
                }
            } else {
                // An empty field just re-enables the button.
                enablePayButton();
            }
        });

        LinearLayout myTransactionsTitle = findViewById(R.id.my_transactions_title);
        myTransactionsTitle.setOnClickListener(v -> loadAllTransactions());
        // Ads are preloaded at creation so that one may already be loaded when the ad button is
        // tapped.
        initialiseAd();
        continueAd = findViewById(R.id.continue_ad);
        continueAd.setOnClickListener((view) -> {
            displayRewardVideoAd();
        });
    }

    /**
     * The Google flag defaults to true and the AdColony flag to false, and Google is checked
     * first, so Google wins when both are on. The same precedence is used in initialiseAd, so the
     * network shown is the one that was loaded.
     */
    private void displayRewardVideoAd() {
        boolean adColonyEnabled = "true".equalsIgnoreCase(ConfigData.getConfig("adColonyAds",
                "false"));
        boolean googleAdsEnabled = "true".equalsIgnoreCase(ConfigData.getConfig("googleRewardAds",
                "true"));
        if (googleAdsEnabled) {
            displayGoogleRewardVideoAd();
        } else if (adColonyEnabled) {
            displayAdColonyRewardVideoAd();
        } else {
            showMessage(rootLayout, "Sorry,The rewarded video ad feature isn't available yet to use.");
        }
    }

    private void displayGoogleRewardVideoAd() {
        // Only a fully loaded ad can be shown. While a load or retry is still running, the user
        // gets the not-ready snackbar instead.
        if (mRewardedAd != null) {
            addCreditProgressHolder.setVisibility(View.VISIBLE);
            progressText.setText("Loading video...");
            // The user id is attached as a server-side verification option so that the ad
            // network's reward callback to the backend can identify the user.
            ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                    .setUserId(Authentication.getUserId())
                    .build();
            mRewardedAd.setServerSideVerificationOptions(options);
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    Log.d(TAG, "Ad was shown.");
                    // The shown ad is dropped and the next one starts loading at once, with the
                    // failure count reset so the new load gets its full retries.
                    mRewardedAd = null;
                    adInitialiseFailedCount = 0;
                    initialiseGoogleAd();
                    addCreditProgressHolder.setVisibility(View.GONE);
                    progressText.setText("");
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    Log.d(TAG, "Ad failed to show.");
                    addCreditProgressHolder.setVisibility(View.GONE);
                    progressText.setText("");
                    showMessage(rootLayout, "Sorry,The rewarded ad wasn't ready yet.Please try later after 10 seconds.");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    Log.d(TAG, "Ad was dismissed.");
                    // The rewarded callback below has already set the text to the new credit. This
                    // replays the rise as an animation. For example, with beforeAd 5.0 and afterAd
                    // 5.2 the text counts from 5 to 5.2 over one second.
                    if (afterAd > beforeAd) {
                        valueAnimate(beforeAd, afterAd);
                        beforeAd = afterAd;
                    }
                    addCreditProgressHolder.setVisibility(View.GONE);
                    progressText.setText("");
                }
            });
            // Runs when the user earns the reward, which is before the ad is dismissed.
            mRewardedAd.show(this, rewardItem -> {
                int rewardAmount = rewardItem.getAmount();
                Log.d("TAG", "The user earned the reward.");
                // The backend view check is sent first, but the local credit below is raised
                // whatever that request returns.
                verifyAdsView();
                // The reward amount is read as hundredths of a unit. For example, a reward of 20
                // on a credit of 5.0 gives 5.0 + 20/100 = 5.2.
                float newCredit = currentCredit + ((float) rewardAmount / 100);
                beforeAd = currentCredit;
                // A reward of 0 or less changes neither the credit nor afterAd, so the dismiss
                // callback has nothing new to animate.
                if (newCredit > currentCredit) {
                    afterAd = newCredit;
                    currentCredit = newCredit;
                    // The "0.##" pattern drops trailing zeros, so 5.20 shows as "5.2" and 5.00 as
                    // "5".
                    DecimalFormat decimalFormat = new DecimalFormat("0.##");
                    String formattedCredit = decimalFormat.format(newCredit);
                    creditTextView.setText(formattedCredit);
                }
            });
        } else {
            Log.d("TAG", "The rewarded ad wasn't ready yet.");
            showMessage(rootLayout, "Sorry,The rewarded ad wasn't ready yet.Please try later.");
        }
    }

    private void displayAdColonyRewardVideoAd() {
        // isRewardLoaded is cleared on show, so a second tap fails until onClosed has requested
        // the next ad and onRequestFilled has marked it loaded again.
        if (rewardAdColony != null && isRewardLoaded) {
            rewardAdColony.show();
            isRewardLoaded = false;
        } else {
            Log.d("TAG", "The rewarded ad wasn't ready yet.");
            showMessage(rootLayout, "Sorry, the ad wasn't ready yet. Please try in 10 seconds.");
        }

    }

    /**
     * Animates the credit text between two values over 1000 ms, formatting each frame with "0.##".
     * Any exception is swallowed, which leaves the text as it was.
     */
    private void valueAnimate(float beforeValue, float afterValue) {
        try {
            ValueAnimator va = ValueAnimator.ofFloat(beforeValue, afterValue);
            va.setDuration(1000);
            va.addUpdateListener(animation -> {
                DecimalFormat decimalFormat = new DecimalFormat("0.##");
                creditTextView.setText(decimalFormat.format(animation.getAnimatedValue()));
            });

            va.start();
        } catch (Exception exception) {
            //Fail silently
        }
    }

    private void initialiseAd() {
        boolean adColonyEnabled = "true".equalsIgnoreCase(ConfigData.getConfig("adColonyAds",
                "false"));
        boolean googleAdsEnabled = "true".equalsIgnoreCase(ConfigData.getConfig("googleRewardAds",
                "true"));

        // Only one network is loaded, using the same flag precedence as displayRewardVideoAd.
        if (googleAdsEnabled) {
            initialiseGoogleAd();
        } else if (adColonyEnabled) {
            initialiseAdColonyAd();
        }
    }


    /**
     * Loads one Google rewarded ad for the unit id from config. On success the ad is stored in
     * mRewardedAd. On failure the load is retried within the AD_RETRIES budget.
     */
    private void initialiseGoogleAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        String googleRewardAdId = ConfigData.getConfig("googleRewardAdUnitId",
                "ca-app-pub-0000000000000000/0000000000");
        RewardedAd.load(this, googleRewardAdId,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d(TAG, loadAdError.getMessage());
                        mRewardedAd = null;
                        // Each failure counts toward the shared limit. The count goes back to 0
                        // only after a successful load or a shown ad.
                        adInitialiseFailedCount = adInitialiseFailedCount + 1;
                        if (adInitialiseFailedCount <= AD_RETRIES) {
                            initialiseGoogleAd();
                        }
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        adInitialiseFailedCount = 0;
                        Log.d(TAG, "onAdLoaded");

                    }
                });
    }

    /**
     * Configures the AdColony SDK with the user id and the app and zone ids from config, registers
     * the reward handler, and requests the first ad. An unfilled request calls this method again,
     * which repeats the configure and registration steps along with the request.
     */
    private void initialiseAdColonyAd() {
        AdColonyAppOptions options = new AdColonyAppOptions()
                .setUserID(Authentication.getUserId())
                .setKeepScreenOn(true);
        String adColonyUUID = ConfigData.getConfig("adColonyUUID",
                "YOUR_ADCOLONY_APP_ID");
        String adColonyRewardAdZoneId = ConfigData.getConfig("adColonyRewardAdZoneId",
                "YOUR_ADCOLONY_ZONE_ID");
        AdColony.configure(this, options, adColonyUUID, adColonyRewardAdZoneId);
        //Set reward listener
        AdColony.setRewardListener(reward -> {
            if (reward.success()) {
                verifyAdsView();
                float newCredit = currentCredit + (reward.getRewardAmount() / 100f);
                if (newCredit > currentCredit) {
                    valueAnimate(currentCredit, newCredit);
                    currentCredit = newCredit;
                }
            }
        });

        // Kept in a field so that onClosed can pass the same listener when requesting the next ad.
        rewardListener = new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial adColonyInterstitial) {
                rewardAdColony = adColonyInterstitial;
                isRewardLoaded = true;
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                rewardAdColony = null;
                // Uses the same shared failure count and limit as the Google loader.
                adInitialiseFailedCount = adInitialiseFailedCount + 1;
                if (adInitialiseFailedCount <= AD_RETRIES) {
                    initialiseAdColonyAd();
                }
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
                super.onOpened(ad);
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                super.onClosed(ad);
                //Request the next ad
                AdColony.requestInterstitial(adColonyRewardAdZoneId, rewardListener, rewardAdOptions);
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

        // Turns off AdColony's own confirmation and results dialogs around the rewarded ad.
        rewardAdOptions = new AdColonyAdOptions()
                .enableConfirmationDialog(false)
                .enableResultsDialog(false);
        AdColony.requestInterstitial(adColonyRewardAdZoneId, rewardListener, rewardAdOptions);
    }

    /**
     * Shows a blocking dialog that cannot be cancelled by tapping outside it. It closes only
     * through OK.
     */
    private void showConnectionAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Connection Problem")
                .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                .setCancelable(false)
                .setPositiveButton("OK", null).show();
    }

    private void createOrder(double amount) {
        // Offline, the pay button is enabled again and the alert is shown. The progress overlay
        // is never made visible and no request is queued.
        if (!ConnectivityChecker.checkConnection(this)) {
            enablePayButton();
            showConnectionAlert();
            return;
        }

        addCreditProgressHolder.setVisibility(View.VISIBLE);
        progressText.setText("Creating order...");
        // The email is read once here and later passed to startPayment to prefill the Checkout
        // form.
        String emailId = Authentication.getUserAttribute(AuthUserAttributeKey.email());
        Map<String, Object> payload = new HashMap<>();
        payload.put("customerId", Authentication.getUserId());
        // The amount is sent in rupees as a double, for example 20.0, not in paise.
        payload.put("amount", amount);
        JSONObject jsonObject = new JSONObject(payload);
        String createOrderUrl = ConfigData.getConfig("createOrder",
                "https://api.backend.example/staging/order/");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                createOrderUrl,
                jsonObject, (JSONObject response) -> {
            // The overlay is hidden before parsing, so it disappears on both the success and the
            // parse-failure paths.
            addCreditProgressHolder.setVisibility(View.GONE);
            progressText.setText("");
            try {
                Gson gson = new GsonBuilder()
                        .create();
                Order order = gson.fromJson(response.toString(),
                        Order.class);
                // Passes the order's transaction id, which becomes the Checkout description, and
                // the order id. Any exception while parsing or opening Checkout lands in the
                // catch, which re-enables the button and offers a retry.
                startPayment(order.getTransactionId(), order.getId(), amount, emailId);
            } catch (Exception e) {
                Log.e(TAG, "Add Credits order creation failed" + e);
                enablePayButton();
                showRetry(rootLayout, "Oops!, Unable to add money at the moment. Please retry.");
            }
        }, (VolleyError error) -> {
            Log.e(TAG, "Add Credits order creation failed" + error);
            addCreditProgressHolder.setVisibility(View.GONE);
            progressText.setText("");
            // On an auth failure the session is looked up again. Success reruns the order on the
            // UI thread. Both failure callbacks show the timeout message and sign out, which
            // finishes this activity. The pay button is not re-enabled on this path.
            if (error instanceof AuthFailureError) {
                Log.i(TAG, "Failed to authorise , recreating session");
                // The rerun uses the finalAmount field instead of the amount parameter. Every
                // caller shown passes finalAmount, so the two hold the same value.
                CallBack callBack = () -> runOnUiThread(() -> createOrder(finalAmount));
                CallBack failureCallBack = () -> runOnUiThread(() -> {
                    addCreditProgressHolder.setVisibility(View.GONE);
                    showRetry(rootLayout, "your session has timed out. Please login again.");
                    signOut();
                });
                Authentication.findCurrentSession(callBack, failureCallBack, failureCallBack);
            } else {
                enablePayButton();
                showRetry(rootLayout, "Oops!, Unable to add money at the moment.Please retry.");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Authentication.getAccessToken());
                return headers;
            }
        };

        // Access the RequestQueue through your singleton class.
        requestQueue = PredictionAPICalls.getInstance(this).getRequestQueue();
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Sends a GET to the ad-view verification URL, with the user id substituted for {0}. A
     * successful response is parsed into a Result and shows nothing. Only a parse failure or a
     * request error shows a message. On an auth failure it refreshes the session and calls itself
     * again.
     */
    private void verifyAdsView() {
        String verifyAdsViewUrl = ConfigData.getConfig("adsVerifyView",
                "https://api.backend.example/staging/" +
                        "ads/{0}/verify");
        String url = MessageFormat.format(verifyAdsViewUrl,
                Authentication.getUserId());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                url,
                null, (JSONObject response) -> {
            try {
                Gson gson = new GsonBuilder()
                        .create();
                Result result = gson.fromJson(response.toString(),
                        Result.class);
            } catch (Exception e) {
                Log.e(TAG, "Ads review failed" + e.toString());
                showMessage(rootLayout, "Oops!, Unable to add money at the moment.Please retry.");
            }
        }, (VolleyError error) -> {
            Log.e(TAG, "Ads review failed" + error);
            if (error instanceof AuthFailureError) {
                // The success callback calls verifyAdsView directly, without runOnUiThread. Only
                // the failure path posts to the UI thread.
                CallBack callBack = () -> verifyAdsView();
                CallBack failureCallBack = () -> runOnUiThread(() -> {
                    showMessage(rootLayout, "Session timed out. Please login again.");
                    signOut();
                });
                Authentication.findCurrentSession(callBack, failureCallBack, failureCallBack);
            } else {
                showMessage(rootLayout, "Oops!, Unable to add money at the moment.Please retry.");
            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Authentication.getAccessToken());
                return headers;
            }
        };

        // Access the RequestQueue through your singleton class.
        requestQueue = PredictionAPICalls.getInstance(this).getRequestQueue();
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Turns the pay button back on. Every failure branch that should allow another attempt calls
     * this.
     */
    private void enablePayButton() {
        continuePay.setClickable(true);
        continuePay.setEnabled(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // requestQueue stays null until one of the three request methods has run, so this guard
        // covers a stop that happens before any request.
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }

    }

    /**
     * Shows a long-duration snackbar styled by SnackbarHelper.
     */
    private void showMessage(View layout, String message) {
        Snackbar snackbar = Snackbar.make(layout, message, Snackbar.LENGTH_LONG);
        SnackbarHelper.configSnackbar(this, snackbar);

        snackbar.show();
    }


    /**
     * The indefinite snackbar keeps its RETRY action until tapped. The retry recreates the order
     * from finalAmount, the amount parsed at the last pay click.
     */
    private void showRetry(View layout, String message) {
        Snackbar snackbar = Snackbar.make(layout, message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RETRY", view -> {
                    snackbar.dismiss();
                    createOrder(finalAmount);
                }
        );

        SnackbarHelper.configSnackbar(this, snackbar);
        snackbar.show();
    }

    /**
     * Opens Razorpay Checkout for an order that the backend has already created. The order id ties
     * the payment to that order, and the result comes back through onPaymentSuccess or
     * onPaymentError.
     */
    public void startPayment(String transactionId, String orderID, double finalAmount, String emailId) {
        final Checkout checkout = new Checkout();
        String keyId = ConfigData.getConfig("paymentKeyId",
                "YOUR_RAZORPAY_KEY_ID");
        checkout.setKeyID(keyId);
        // Calls Checkout's setFullScreenDisable with true.
        checkout.setFullScreenDisable(true);
        // Checkout takes the amount in whole paise, so 20 rupees becomes 2000 and is sent as the
        // string "2000".
        long amountInPaise = Math.round(finalAmount * 100d);
        try {
            JSONObject options = new JSONObject();
            options.put("name", "Prediction11");
            options.put("description", "Reference No. #" + transactionId);
            options.put("order_id", orderID);
            options.put("currency", "INR");
            options.put("amount", Long.toString(amountInPaise));//pass amount in currency subunits
            options.put("prefill.email", emailId);
            checkout.open(this, options);
        } catch (Exception e) {
            Log.e(TAG, "Error in starting Razor pay Checkout", e);
            enablePayButton();
            showRetry(rootLayout, "Oops!, Unable to add money at the moment.Please retry.");
        }
    }

    @Override
    public void onPaymentSuccess(String paymentId, PaymentData paymentData) {
        data = paymentData;
        verifyPayment(paymentData);
    }

    @Override
    public void onPaymentError(int errorCode, String errorDescription, PaymentData paymentData) {
        Log.e(TAG, "Error in Razor pay Checkout" + errorCode + errorDescription);
        String alertMessage = "Please try again. In case money has been debited from your account it will be refunded in 5-7 business days.";
        if (Checkout.NETWORK_ERROR == errorCode) {
            enablePayButton();
            showAlerts("Payment error", alertMessage);
        } else if (Checkout.INVALID_OPTIONS == errorCode) {
            enablePayButton();
        } else if (Checkout.PAYMENT_CANCELED == errorCode) {
            //Incomplete
            enablePayButton();
            showMessage(rootLayout, "Payment is incomplete.");
        } else if (Checkout.TLS_ERROR == errorCode) {
            showMessage(rootLayout, "Your device is incompatible to support the payments.");
        } else {
            enablePayButton();
            showAlerts("Payment error", alertMessage);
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
     * Posts the payment id, order id and signature to the authorise URL, with the user id
     * substituted for {0}. On a SUCCESS status it adds finalAmount to the shown credit. Any other
     * status, a parse error or a request error shows the verification-failure alert. On an auth
     * failure it refreshes the session and reruns with the same paymentData.
     */
    private void verifyPayment(PaymentData paymentData) {
        addCreditProgressHolder.setVisibility(View.VISIBLE);
        progressText.setText("Verifying payment...");
        String verifyPaymentUrl = ConfigData.getConfig("verifyPayment",
                "https://api.backend.example/staging/" +
                        "order/authorise/{0}");
        String url = MessageFormat.format(verifyPaymentUrl, Authentication.getUserId());
        Map<String, Object> payload = new HashMap<>();
        payload.put("paymentId", paymentData.getPaymentId());
        payload.put("orderId", paymentData.getOrderId());
        payload.put("signature", paymentData.getSignature());
        JSONObject jsonObject = new JSONObject(payload);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                url,
                jsonObject, (JSONObject response) -> {
            addCreditProgressHolder.setVisibility(View.GONE);
            progressText.setText("");
            try {
                Gson gson = new GsonBuilder()
                        .create();
                Result result = gson.fromJson(response.toString(),
                        Result.class);
                if (result != null && Result.Status.SUCCESS.equals(result.getStatus())) {
                    // With a positive finalAmount the credit is raised locally and animated. For
                    // example, 5.2 plus 50.0 animates to 55.2. A finalAmount of 0 or less leaves
                    // the screen through loadHome instead.
                    if (finalAmount > 0) {
                        float newCredit = currentCredit + ((float) finalAmount);
                        if (newCredit > currentCredit) {
                            valueAnimate(currentCredit, newCredit);
                            currentCredit = newCredit;
                        }
                        enablePayButton();
                    } else {
                        loadHome();
                    }
                } else {
                    enablePayButton();
                    showAlerts("Payment error", "Unable to add money at the moment. Payment verification failed. Please contact our support team. In case money has been debited from your account it will be refunded in 5-7 business days.");
                }
            } catch (Exception e) {
                Log.e(TAG, "Can't load money into account" + e);
                enablePayButton();
                showAlerts("Payment error", "Unable to add money at the moment. Payment verification failed. Please contact our support team. In case money has been debited from your account it will be refunded in 5-7 business days.");
            }
        }, (VolleyError error) -> {
            Log.e(TAG, "Error in Razor pay Checkout" + error);
            addCreditProgressHolder.setVisibility(View.GONE);
            progressText.setText("");
            // The session lookup has three callbacks. Success reruns verification with the same
            // paymentData. The second hides progressBar, shows the timeout message and signs out.
            // The third shows the verification alert and signs out.
            if (error instanceof AuthFailureError) {
                Log.i(TAG, "Failed to authorise , recreating session");
                Authentication.findCurrentSession(() -> runOnUiThread(() -> verifyPayment(paymentData)),
                        () -> runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            showMessage(rootLayout, "Your session has timed out. Please login again.");
                            signOut();
                        }),
                        () -> runOnUiThread(() -> {
                            showAlerts("Payment error", "Unable to add money at the moment. Payment verification failed. Please contact our support team. In case money has been debited from your account it will be refunded in 5-7 business days.");
                            signOut();
                        }));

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

        // Access the RequestQueue through your singleton class.
        requestQueue = PredictionAPICalls.getInstance(this).getRequestQueue();
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Shows the loading overlay, then leaves through onBackPressed followed by finish.
     */
    private void loadHome() {
        addCreditProgressHolder.setVisibility(View.VISIBLE);
        progressText.setText("Loading...");
        onBackPressed();
        finish();
    }

    public void loadAllTransactions() {
        // Opens the recent transactions screen on top of this one, which stays in the back stack.
        startActivity(new Intent(this, RecentTransactionsActivity.class));
    }

    /**
     * Ends the session through Authentication, opens the login screen, and finishes this activity
     * so that Back does not return here.
     */
    private void signOut() {
        Authentication.signOut();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

}
