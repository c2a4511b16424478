/*
 * A full-screen dialog that shows a web page with a progress bar in front of it until the page
 * finishes loading. The URL goes into the argument bundle in display, is read back in onCreate and
 * is loaded in onViewCreated once the views exist. A close icon dismisses the dialog.
 */
package com.ne.prediction11.ui.home.matches;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ne.prediction11.R;

public class OffersDialog extends DialogFragment {
    public static final String TAG = "offers_dialog";
    private static final String ARG_URL = "url";
    /**
     * Copied from the arguments in onCreate, so it is set before onViewCreated passes it to
     * loadUrl.
     */
    private String url;
    private ProgressBar progressBar;
    private WebView webView;

    /**
     * The framework uses this empty constructor when it recreates the fragment, and then restores
     * the argument bundle that the private constructor stored.
     */
    public OffersDialog() {
    }

    /**
     * The URL goes into the arguments instead of a field so it survives when the fragment is
     * recreated.
     */
    private OffersDialog(String url) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_URL, url);
        setArguments(arguments);
    }


    public static OffersDialog display(FragmentManager fragmentManager, String url) {
        final OffersDialog offersDialog = new OffersDialog(url);
        offersDialog.show(fragmentManager, TAG);
        return offersDialog;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws IllegalStateException if the fragment was built with the public
        // constructor and never given arguments.
        Bundle arguments = requireArguments();
        url = arguments.getString(ARG_URL);
        // setStyle is called in onCreate because it must run before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenTransparentDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // The size is set in onStart because the dialog's window has been created by then; a
            // layout set earlier would be replaced by the window's own size.
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Slide_Fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.offers_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ImageView closeButton = view.findViewById(R.id.offer_close);
        closeButton.setOnClickListener((button) -> dismiss());

        progressBar = view.findViewById(R.id.offers_content_progress);
        webView = view.findViewById(R.id.offers_content);
        // The content stays hidden behind the progress bar until the page has loaded
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress bar is removed and the WebView shown on every page finish,
                // including navigations inside the page after the first load.
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }
}
