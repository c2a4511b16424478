/*
 * Home screen fragment that holds two tabs, "All Matches" and "My Matches", in a ViewPager, along
 * with a toolbar menu and some start-up prompts. On each onStart it shows either a special-offers
 * dialog or the daily customer message. The offers dialog appears once for each new configured
 * title, tracked in LocalStorage. Daily messages are requested until a response has been handled
 * on the current date. It then starts the review flow and, for a signed-in user, posts the
 * Firebase registration token to the server when it differs from the copy stored on the device.
 * Menu items open a store page, an email composer, or configured web pages shown in a
 * ContentDialog when the device is online.
 */
package com.ne.prediction11.ui.home.matches;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.data.model.CustomerMessage;
import com.ne.prediction11.service.calls.PredictionAPICalls;
import com.ne.prediction11.storage.LocalStorage;
import com.ne.prediction11.ui.framework.view.CallBack;
import com.ne.prediction11.ui.home.matches.main.AllMatchesFragment;
import com.ne.prediction11.ui.home.matches.main.CustomerMatchesFragment;
import com.ne.prediction11.ui.home.matches.main.SectionsPagerAdapter;
import com.ne.prediction11.ui.web.ContentDialog;
import com.ne.prediction11.utils.ConnectivityChecker;
import com.ne.prediction11.utils.DateTimeUtils;
import com.ne.prediction11.utils.ReviewManager;

import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchesFragment extends Fragment {

    private static final String TAG = "MatchesFragment";
    /**
     * Package id placed in both store links used by the rate-us item.
     */
    private static final String APP_PACKAGE = "com.ne.prediction11";
    private Toolbar toolbar;
    /**
     * Taken from the PredictionAPICalls singleton each time a request is sent; it is not created
     * here.
     */
    private RequestQueue requestQueue;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance alive across configuration changes instead of creating a
        // new one.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_matches, container, false);
    }

    @Override
    public void onStart() {
        // onStart runs every time the fragment becomes visible, so the stored title and date below
        // are what keep the prompts from repeating.
        super.onStart();
        try {
            Context applicationContext = this.getActivity().getApplicationContext();
            // Both values have non-empty defaults, so the first branch is taken only when the
            // config returns null or empty.
            final String offersLink = ConfigData.getConfig("specialOffers", "https://offers.company.example/offers.html");
            final String offersTitle = ConfigData.getConfig("specialOffersTitle", "SpecialOffer2");
            boolean loadDailyMessages = false;
            if (offersTitle == null || offersTitle.isEmpty() || offersLink == null || offersLink.isEmpty()) {
                loadDailyMessages = true;
            } else {
                // For example, with "SpecialOffer1" stored and "SpecialOffer2" configured, the
                // offers dialog appears and the new title is saved. On the next start the titles
                // match, so the daily message is checked instead. The two dialogs are never shown
                // on the same start.
                String lastSavedOffersTitle = LocalStorage.get(applicationContext, "offersTitle", "");
                if (!lastSavedOffersTitle.equalsIgnoreCase(offersTitle)) {
                    OffersDialog.display(this.getActivity().getSupportFragmentManager(), offersLink);
                    //Store the offers title on the local device
                    LocalStorage.put(applicationContext, "offersTitle", offersTitle);
                } else {
                    loadDailyMessages = true;
                }
            }
            if (loadDailyMessages) {
                this.showDailyMessages();
            }

            // Runs on every start, whichever dialog was chosen above.
            ReviewManager.launchReviewFlow(applicationContext, getActivity());

            //Update the registration token if required
            if(Authentication.isSignedIn()) {
                updateRegistrationToken();
            }
        } catch (Exception e) {
            // Any exception, for example when getActivity returns null, skips every step after the
            // one that failed.
            Log.i(TAG, "Error in launching the rate us app");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) this.getActivity()).setSupportActionBar(this.toolbar);
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Without this, onCreateOptionsMenu would not be called and the toolbar, now the action
        // bar, would have no menu.
        this.setHasOptionsMenu(true);
        // Returns true for every item, including ids not matched below, so every click counts as
        // handled.
        this.toolbar.setOnMenuItemClickListener(item -> {
            // The menu item's title becomes the title of the content dialog.
            String pageTitle = item.getTitle().toString();
            switch (item.getItemId()) {
                case R.id.rate_us:
                    //Launch Play Store
                    Context context = MatchesFragment.this.getActivity();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PACKAGE)));
                    } catch (ActivityNotFoundException e) {
                        // No store app: the store's web page opens instead.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PACKAGE)));
                    }
                    break;
                case R.id.contact_us:
                    composeEmail();
                    break;
                case R.id.help:
                    // Each web item reads its URL from ConfigData and uses the default shown here
                    // when nothing is configured.
                    loadWebContent(pageTitle, ConfigData.getConfig("help", "https://www.company.example/how-to-get-teams"));
                    break;
                case R.id.terms_conditions:
                    loadWebContent(pageTitle, ConfigData.getConfig("termsAndConditions", "https://www.company.example/terms-conditions"));
                    break;
                case R.id.privacy_policy:
                    loadWebContent(pageTitle, ConfigData.getConfig("privacyPolicy", "https://www.company.example/privacy-policy"));
                    break;
                case R.id.offers:
                    loadWebContent(pageTitle, ConfigData.getConfig("offers", "https://www.company.example/offers"));
                    break;
                case R.id.about_us:
                    loadWebContent(pageTitle, ConfigData.getConfig("aboutUs", "https://www.company.example/about-us"));
                    break;
                default:
                    break;
            }
            return true;
        });
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // The tabs take their labels from the pager adapter's titles, so the pager has to be set
        // up before setupWithViewPager.
        setupViewPager(viewPager);
        TabLayout tabs = view.findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
    }

    private void composeEmail() {
        // The recipient comes from the "contactUs" config key, with a fallback default.
        String[] addresses = new String[]{ConfigData.getConfig("contactUs", "connect@company.example")};
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto: URI limits the choice to email apps. The resolveActivity
        // check skips startActivity when no such app is installed, which avoids
        // ActivityNotFoundException.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
        if (intent.resolveActivity(this.getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void loadWebContent(String title, String url) {
        // When there is no connection, an alert appears instead and no dialog is opened.
        if (ConnectivityChecker.checkConnection(this.getActivity())) {
            //Show the content in a dialog
            ContentDialog.display(this.getActivity().getSupportFragmentManager(), url, title);
        } else {
            //Show Connection pop up
            showConnectionAlert();
        }
    }

    private void showConnectionAlert() {
        // The alert can be closed only with OK; a null listener just dismisses it.
        new AlertDialog.Builder(this.getActivity())
                .setTitle("Connection Problem")
                .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.matches_main_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setupViewPager(ViewPager viewPager) {
        // Uses the child fragment manager so the pages follow this fragment's lifecycle. The order
        // of addFragment calls sets the tab order.
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(this.getChildFragmentManager());
        Fragment allMatches = new AllMatchesFragment();
        Fragment customerMatches = new CustomerMatchesFragment();
        adapter.addFragment(allMatches, "All Matches");
        adapter.addFragment(customerMatches, "My Matches");
        viewPager.setAdapter(adapter);
    }

    /**
     * Update the user's registration token when it has changed
     */
    private void updateRegistrationToken() {
        try {
            // A null token skips the update. On first use the stored value is "", so any non-null
            // token is sent.
            String fireBaseUserToken = Authentication.getFireBaseUserToken();
            Context applicationContext = this.getActivity().getApplicationContext();
            String localStoredToken = LocalStorage.get(applicationContext, "fireBaseUserToken", "");
            //Check if the user's registration token has changed
            if (fireBaseUserToken != null && !fireBaseUserToken.equalsIgnoreCase(localStoredToken)) {
                String customerApi = ConfigData.getConfig("updateRegistrationToken", "https://api.company.example/staging/customer/{0}");
                // MessageFormat puts the user id in place of {0} in the configured URL.
                String customerURL = MessageFormat.format(customerApi, Authentication.getUserId());
                Map<String, String> commandMap = new HashMap<>();
                commandMap.put("key", "REGISTRATION_TOKEN");
                commandMap.put("value", Authentication.getFireBaseUserToken());
                List<Map<String, String>> commands = new ArrayList<>();
                commands.add(commandMap);
                // The body is a one-element JSON array: an object with key "REGISTRATION_TOKEN"
                // and the token as its value.
                JSONArray requestData = new JSONArray(commands);
                JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST, customerURL, requestData,
                        response -> {
                            //Update the local storage to reflect the user's registration token
                            LocalStorage.put(applicationContext, "fireBaseUserToken", fireBaseUserToken);
                        },
                        error -> {
                            Log.e(TAG, "Error in updating registration token" + error);
                            // An authorisation failure recreates the session. On success it calls
                            // this method again, which compares the token with storage again
                            // before posting.
                            if (error instanceof AuthFailureError) {
                                Log.i(TAG, "Failed to authorise , recreating session");
                                //Create new Session and retry the update
                                CallBack successCallBack = () -> MatchesFragment.this.updateRegistrationToken();
                                CallBack failureCallBack = () -> Log.i(TAG, "Failed to authorise , recreating session");
                                Authentication.findCurrentSession(successCallBack, failureCallBack, failureCallBack);
                            }
                        }
                ) {
                    @Override
                    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                        // The body is read as a single JSON object and wrapped in a one-element
                        // array to fit JsonArrayRequest. A body that fails to parse gives an empty
                        // array, but the result is still a success, so the token is stored anyway.
                        JSONArray parsed = new JSONArray();
                        if (response != null) {
                            try {
                                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                                JSONObject jsonObject = new JSONObject(jsonString);
                                parsed.put(jsonObject);
                            } catch (Exception e) {
                            }
                        }
                        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        // The access token is sent as-is in the Authorization header; no scheme
                        // prefix is added here.
                        headers.put("Authorization", Authentication.getAccessToken());
                        return headers;
                    }
                };
                requestQueue = PredictionAPICalls.getInstance(this.getActivity()).getRequestQueue();
                requestQueue.add(jsonArrayRequest);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in updating registration token" + e);
        }
    }

    private void showDailyMessages() {
        try {
            Context applicationContext = this.getActivity().getApplicationContext();
            // This key holds the date of the last handled fetch, not the message text.
            String lastSavedCustomerMessage = LocalStorage.get(applicationContext, "customerMessages", "");
            String currentDate = DateTimeUtils.getTodayDate();
            //Check if we have shown the daily messages today
            if (currentDate != null && !currentDate.equalsIgnoreCase(lastSavedCustomerMessage)) {
                String customerMessagesApiURL = ConfigData.getConfig("customerDailyMessages", "https://api.company.example/staging/customer/messages");
                //Get the customer daily messages
                JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, customerMessagesApiURL, null,
                        response -> {
                            try {
                                Gson gson = new GsonBuilder().create();
                                Type customerMessageListType = new TypeToken<List<CustomerMessage>>() {
                                }.getType();
                                // Gson turns the JSON array into a list of CustomerMessage using
                                // the generic list type captured by the TypeToken.
                                List<CustomerMessage> customerMessages = gson.fromJson(response.toString(), customerMessageListType);
                                if (customerMessages != null) {
                                    CustomerMessage customerMessage = null;
                                    // The first message dated today wins, and any later ones are
                                    // ignored.
                                    for (CustomerMessage nextMessage : customerMessages) {
                                        if (DateTimeUtils.isToday(nextMessage.getMessageDate())) {
                                            customerMessage = nextMessage;
                                            break;
                                        }
                                    }
                                    //Store the current date so that we won't load this daily for the rest of the day
                                    LocalStorage.put(applicationContext, "customerMessages", currentDate);
                                    //Show the daily message if found
                                    if (customerMessage != null && customerMessage.getMessage() != null && !customerMessage.getMessage().isEmpty()) {
                                        // Showing the dialog needs the activity. If the fragment
                                        // has been detached by the time the response arrives, the
                                        // exception is caught and logged below.
                                        CustomerDailyMessagesDialog.display(MatchesFragment.this.getActivity().getSupportFragmentManager(), customerMessage.getMessage());
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Can't retrieve messages" + e);
                            }
                        },
                        error -> Log.e(TAG, "Error in retrieving daily messages" + error)
                );
                requestQueue = PredictionAPICalls.getInstance(this.getActivity()).getRequestQueue();
                requestQueue.add(jsonArrayRequest);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in retrieving daily messages" + e);
        }
    }
}
