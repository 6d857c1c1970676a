/*
 * Shows the privacy policy page, whose address is a string resource, inside a WebView and hides
 * the page behind a progress bar while it loads. onCreateView finds the views, then configures and
 * loads the WebView. The WebChromeClient then swaps visibility between the bar and the page as
 * load progress reports arrive.
 */
package com.devlomi.fireapp.activities.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;

import com.two3four.R;

public class PrivacyPolicyFragment extends PreferenceFragmentCompat {

    private WebView policyWebView;
    private ProgressBar progressBar;
    /**
     * Progress reported by WebChromeClient runs from 0 to 100, so 100 marks a finished load.
     */
    private int maxProgress = 100;

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View mView = inflater.inflate(R.layout.privacy_policy_fragment, container, false);


        initViews(mView);
        setupWebView();

        return mView;
    }

    private void initViews(View mView) {

        policyWebView = mView.findViewById(R.id.tv_privacy_policy);
        progressBar = mView.findViewById(R.id.progress_bar);
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // A transparent background lets the fragment's own background show behind the page.
        policyWebView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.transparent));

        // Overview mode with a wide viewport scales the page out to fit the screen width.
        policyWebView.getSettings().setLoadWithOverviewMode(true);
        policyWebView.getSettings().setLoadsImagesAutomatically(true);
        policyWebView.getSettings().setUseWideViewPort(true);
        policyWebView.loadUrl(getResources().getString(R.string.privacy_policy_link));

        policyWebView.getSettings().setJavaScriptEnabled(true);

        policyWebView.setWebChromeClient(createWebChromeClient());
    }

    public WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Checking for GONE makes the swap happen once per load rather than on every
                // progress step. For example, reports of 10, 40 and 70 switch to the bar only at
                // 10.
                if (newProgress < maxProgress && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                    policyWebView.setVisibility(View.GONE);
                }
                // At exactly 100 the bar hides and the page reappears.
                if (newProgress == maxProgress) {
                    progressBar.setVisibility(View.GONE);
                    policyWebView.setVisibility(View.VISIBLE);
                }
            }
        };
    }

}
