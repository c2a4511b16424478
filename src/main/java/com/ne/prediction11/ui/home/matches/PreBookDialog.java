/*
 * A full-screen dialog that starts a pre-booking for one match. When the match has pre-booking
 * enabled, Continue either sends a signed-out user to a login dialog or requests the user's order
 * amounts for the match with an authorized Volley GET. The response decides the next step. If any
 * returned amount still allows teams, this dialog closes and hands the match and the amount list
 * to a team-assignment sheet. Otherwise an alert states the per-match limits. An auth failure
 * refreshes the session and retries, or signs the user out. Other failures offer a retry snackbar,
 * and pending requests are cancelled by tag in onDestroy.
 */
package com.ne.prediction11.ui.home.matches;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ne.prediction11.R;
import com.ne.prediction11.auth.Authentication;
import com.ne.prediction11.config.ConfigData;
import com.ne.prediction11.data.model.Amount;
import com.ne.prediction11.data.model.Match;
import com.ne.prediction11.service.calls.PredictionAPICalls;
import com.ne.prediction11.ui.auth.LoginActivity;
import com.ne.prediction11.ui.framework.view.CallBack;
import com.ne.prediction11.ui.framework.view.SnackbarHelper;
import com.ne.prediction11.ui.teams.AssignTeamsBottomDialogFragment;
import com.ne.prediction11.ui.teams.TeamsLoginDialog;
import com.ne.prediction11.utils.ConnectivityChecker;

import java.lang.reflect.Type;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreBookDialog extends DialogFragment {
    /**
     * Used both as the fragment tag in display and as the Volley request tag that onDestroy
     * cancels.
     */
    public static final String TAG = "pre_book_dialog";
    private static final String ARG_MATCH = "match";
    private ImageView closeButton;
    private RelativeLayout preBookLayout;
    /**
     * Read from the arguments in onCreate; onViewCreated dereferences it, so a missing parcelable
     * fails there.
     */
    private Match match;
    private Button continueButton;
    private ProgressBar progressBar;
    private RequestQueue requestQueue;
    private TextView preBookText, bookLaterText;

    public PreBookDialog() {
    }

    /**
     * Only display calls this; the match is parcelled into the arguments so the framework can
     * rebuild the dialog with the public constructor.
     */
    private PreBookDialog(Match match) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_MATCH, match);
        setArguments(arguments);
    }

    public static PreBookDialog display(FragmentManager fragmentManager, Match match) {
        final PreBookDialog preBookDialog = new PreBookDialog(match);
        preBookDialog.show(fragmentManager, TAG);
        return preBookDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = requireArguments();
        match = arguments.getParcelable(ARG_MATCH);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenTransparentDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Slide_Fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.pre_book_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preBookLayout = view.findViewById(R.id.pre_book_layout);
        closeButton = view.findViewById(R.id.pre_book_close);
        progressBar = view.findViewById(R.id.pre_book_progress);
        continueButton = view.findViewById(R.id.continue_pre_book);
        closeButton.setOnClickListener(v -> dismiss());
        continueButton.setOnClickListener(v -> {
            // The button is disabled on tap so repeated taps cannot queue duplicate requests.
            // It is turned back on after no connection, a parse failure or a network error; the
            // limit-reached alert leaves it off.
            continueButton.setEnabled(false);
            // This dialog is dismissed before the login dialog is shown, using the activity's
            // fragment manager, so the two are never stacked.
            if (!Authentication.isSignedIn()) {
                dismiss();
                TeamsLoginDialog.display(getActivity().getSupportFragmentManager());
            } else {
                retrieveAmount(match);
            }
        });
        preBookText = view.findViewById(R.id.pre_book_text);
        bookLaterText = view.findViewById(R.id.book_later);
        // The literal is the receiver, so a null flag is treated like any value other than "Y" or
        // "y": it shows the book-later text and hides Continue.
        if ("Y".equalsIgnoreCase(match.getPreBookEnabled())) {
            bookLaterText.setVisibility(View.GONE);
            preBookText.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.VISIBLE);
        } else {
            bookLaterText.setVisibility(View.VISIBLE);
            preBookText.setVisibility(View.GONE);
            continueButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The queue is null when the user never tapped Continue, so there is nothing to cancel.
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
    }

    private void retrieveAmount(Match match) {
        // With no connection the button is turned back on at once and no request is queued.
        if (!ConnectivityChecker.checkConnection(getActivity())) {
            continueButton.setEnabled(true);
            showConnectionAlert();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // MessageFormat puts the user id into {0} and the match id into {1} of the template from
        // config, falling back to the built-in template when the key is missing.
        final String amountURL = MessageFormat.format(ConfigData.getConfig("orderAmountV2", "https://orders.example/staging/order/v2/amount/{0}/{1}"), Authentication.getUserId(), match.getId());
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                amountURL,
                null,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    try {
                        // A JSON array of Amount objects is expected; any parse or shape error
                        // lands in the catch below.
                        final Gson gson = new GsonBuilder().create();
                        final Type listType = new TypeToken<List<Amount>>() {
                        }.getType();
                        final List<Amount> amountList = gson.fromJson(response.toString(), listType);
                        // Two entries mean small and grand league amounts; a single entry covers all teams
                        final boolean showTeamsWindow;
                        // Two entries: small league first, grand league second. For example,
                        // allowed teams 0 and 2 give true, because the grand league still has
                        // room.
                        if (amountList.size() == 2) {
                            final Amount smallLeague = amountList.get(0);
                            final Amount grandLeague = amountList.get(1);
                            showTeamsWindow = smallLeague.getAllowedTeams() > 0 || grandLeague.getAllowedTeams() > 0;

                        } else {
                            // One entry uses its own allowed count, such as 3 giving true. An
                            // empty list or one with three or more entries gives false.
                            showTeamsWindow = amountList.size() == 1 && amountList.get(0).getAllowedTeams() > 0;
                        }
                        if (showTeamsWindow) {
                            // The sheet is shown through the activity's fragment manager because
                            // this dialog is being dismissed.
                            dismiss();
                            final AssignTeamsBottomDialogFragment assignTeamsBottomDialogFragment = AssignTeamsBottomDialogFragment.newInstance(match, amountList, "preOrderTeams");
                            assignTeamsBottomDialogFragment.show(getActivity().getSupportFragmentManager(), "AssignTeamsBottomDialogFragment");
                        } else {
                            Log.e(TAG, "maximum teams limit reached for " + match.getId());
                            final String message;
                            // An empty list reaches get(0) in the else branch, throws
                            // IndexOutOfBoundsException and is handled by the catch as a failed
                            // retrieval.
                            if (amountList.size() == 2) {
                                final Amount smallLeague = amountList.get(0);
                                final Amount grandLeague = amountList.get(1);
                                message = "We are currently limiting " + smallLeague.getMaximumAllowedTeams() + " small league teams and " + grandLeague.getMaximumAllowedTeams() + " grand league teams for a match.";
                            } else {
                                final Amount amount = amountList.get(0);
                                message = "We are currently limiting " + amount.getMaximumAllowedTeams() + " teams for a match.";
                            }
                            // After this alert the Continue button stays disabled, so the user can
                            // only close the dialog.
                            showAlerts("Teams limit reached", message);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Can't assign teams.Retry in 10 seconds" + e);
                        // The button is turned back on and a retry snackbar is offered when the
                        // response could not be parsed or used.
                        continueButton.setEnabled(true);
                        showRetrieveAmountRetry(match);
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    continueButton.setEnabled(true);
                    Log.e(TAG, "Can't assign teams.Retry in 10 seconds" + error);
                    // On an auth failure the session is looked up again. On success the same
                    // request is rebuilt and sent on the UI thread; on failure the user gets a
                    // message and is signed out.
                    if (error instanceof AuthFailureError) {
                        Log.i(TAG, "Failed to assign teams , recreating session");
                        final CallBack retrieveAmount = () -> ThreadUtils.runOnUiThread(() -> retrieveAmount(match));
                        final CallBack failure = () -> ThreadUtils.runOnUiThread(() -> {
                            showMessage("Session timed out.Please login again");
                            signOut();
                        });
                        // The retry callback fills the first slot and the same failure callback
                        // fills both remaining slots.
                        Authentication.findCurrentSession(retrieveAmount, failure, failure);
                    } else {
                        showRetrieveAmountRetry(match);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Authentication.getAccessToken());
                return headers;
            }
        };
        // The queue is kept in a field so onDestroy can reach it. It stays null until the first
        // amount request.
        requestQueue = PredictionAPICalls.getInstance(getContext()).getRequestQueue();
        // Tagging lets onDestroy cancel this request; Volley does not deliver callbacks for a
        // cancelled request, so they never touch this dialog's views after it is destroyed.
        jsonArrayRequest.setTag(TAG);
        requestQueue.add(jsonArrayRequest);
    }

    private void showRetrieveAmountRetry(Match match) {
        // The RETRY action calls retrieveAmount directly; the Continue button was already
        // re-enabled on every path that reaches here.
        final Snackbar snackbar = Snackbar.make(preBookLayout, "Can't pre book now. Please retry in 10 seconds.", Snackbar.LENGTH_LONG);
        snackbar.setAction("RETRY", v -> retrieveAmount(match));
        SnackbarHelper.configSnackbar(getActivity(), snackbar);
        snackbar.show();
    }

    private void showAlerts(String title, String message) {
        // The positive button has no listener, so tapping OK only closes the alert and leaves this
        // dialog open.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setIcon(getResources().getDrawable(R.drawable.ic_need_attention))
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .show();

    }

    private void showMessage(String message) {
        final Snackbar snackbar = Snackbar.make(preBookLayout, message, Snackbar.LENGTH_LONG);
        SnackbarHelper.configSnackbar(getActivity(), snackbar);
        snackbar.show();
    }

    private void showConnectionAlert() {
        // setCancelable(false) means the user must tap OK to close it; the Continue button was
        // re-enabled before this alert appeared.
        new AlertDialog.Builder(getActivity())
                .setTitle("Connection Problem")
                .setIcon(getResources().getDrawable(R.drawable.ic_connection_off))
                .setMessage("You need a connection to the internet to get your content. Check that you're online.")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();

    }

    private void signOut() {
        Authentication.signOut();
        startActivity(new Intent(getActivity(), LoginActivity.class));
        // The host activity is finished after the login screen starts, so pressing back does not
        // return to it.
        getActivity().finish();
    }
}
