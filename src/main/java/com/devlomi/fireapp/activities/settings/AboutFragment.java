/*
 * Shows the about screen: a formatted app info line and three buttons that open email, the website
 * or Twitter through intents built by CallActionType. The fragment extends
 * PreferenceFragmentCompat but supplies its own layout in onCreateView, so onCreatePreferences
 * adds nothing. initViews must run before the text and click listeners are set, since both use the
 * fields it fills.
 */
package com.devlomi.fireapp.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceFragmentCompat;

import com.devlomi.fireapp.utils.MyApp;
import com.two3four.R;

import app.transfer.CallActionType;

public class AboutFragment extends PreferenceFragmentCompat implements View.OnClickListener {
    private ImageButton emailButton;
    private ImageButton websiteButton;
    private ImageButton twitterButton;
    private TextView appInfoText;

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is needed for onOptionsItemSelected below to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View mView = inflater.inflate(R.layout.about_fragment, container, false);


        initViews(mView);

        final String appInfo = getString(R.string.app_info);
        // The app name fills the format placeholder in the app_info string.
        final String appInfoFormatted = String.format(appInfo, getString(R.string.app_name));
        appInfoText.setText(appInfoFormatted);

        emailButton.setOnClickListener(this);
        websiteButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);

        return mView;
    }

    private void initViews(View mView) {
        emailButton = mView.findViewById(R.id.email_btn);
        websiteButton = mView.findViewById(R.id.website_btn);
        twitterButton = mView.findViewById(R.id.twitter_btn);
        appInfoText = mView.findViewById(R.id.tv_app_info);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Returning false leaves the Up/home item unhandled by this fragment.
            return false;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onClick(View v) {

        // The intent stays null for any view id not listed, and then nothing is started.
        Intent i = null;
        switch (v.getId()) {
            case R.id.email_btn:
                i = CallActionType.getEmailIntent(getContext());
                break;
            case R.id.website_btn:
                final String website = MyApp.context().getString(R.string.website);
                i = CallActionType.getUrlIntent(website);
                break;
            case R.id.twitter_btn:
                i = CallActionType.getTwitterIntent();
                break;
        }
        if (i != null) {
            try {
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

    }
}
