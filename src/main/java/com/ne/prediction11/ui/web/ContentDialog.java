/*
 * Shows a web page in a full-screen dialog. display puts the url and title into the fragment
 * arguments and shows the dialog under TAG. onCreate applies the full-screen style, onStart
 * stretches the window and sets its animation, and onViewCreated reads the arguments back, sets
 * the toolbar to dismiss and starts the load.
 */
package com.ne.prediction11.ui.web;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ne.prediction11.R;

/**
 * Full-screen dialog with a toolbar showing the title and a WebView showing the page at the URL
 * (terms, privacy policy, help, ...). A progress bar stands in for the page until it has loaded.
 */
public class ContentDialog extends DialogFragment {
    /**
     * Fragment tag that display shows the dialog under.
     */
    public static final String TAG = "content_dialog";
    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";
    private ProgressBar progressBar;
    private WebView webView;

    public static ContentDialog display(FragmentManager fragmentManager, String url, String title) {
        final ContentDialog contentDialog = new ContentDialog();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_URL, url);
        arguments.putString(ARG_TITLE, title);
        // Arguments are kept when the fragment is recreated, so the url and title are read from
        // them rather than from fields.
        contentDialog.setArguments(arguments);
        // show commits a fragment transaction that runs later, so the returned dialog has no views
        // yet when display returns.
        contentDialog.show(fragmentManager, TAG);
        return contentDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is called in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // The window exists once super.onStart() has shown the dialog.
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Slide);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.content_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments the url and title are null: the toolbar shows no title, nothing is
        // loaded and onPageFinished never runs.
        String url = arguments != null ? arguments.getString(ARG_URL) : null;
        String title = arguments != null ? arguments.getString(ARG_TITLE) : null;

        Toolbar toolbar = view.findViewById(R.id.content_toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationOnClickListener(button -> dismiss());

        progressBar = view.findViewById(R.id.content_progress);
        webView = view.findViewById(R.id.content_web_view);
        // The page stays hidden behind the progress bar until it has loaded.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // progressBar and webView are assigned before the client is set and before any
                // load starts, so they are set by the time this runs.
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });
        // JavaScript is turned on before loadUrl, so the page's scripts run from the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
