/*
 * Loads the terms and conditions into a WebView from a host and path held in string resources, and
 * reports analytics: an analytics session spans onStart to onStop, with an event logged on start
 * and a page view on each resume.
 */
package com.bradanor.mobilemet.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.bradanor.mobilemet.Util;
import com.flurry.android.FlurryAgent;
import com.tennesseevalleynow.R;

public class TermsConditionsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_conditions);
		WebView webView = (WebView) this.findViewById(R.id.termsConditions);

        // Nothing is inserted between host and path, so the path resource must begin with a slash.
        String termsURL = String.format("http://%s%s",
                getString(R.string.staticHostName), getString(R.string.terms_url_path));

        webView.loadUrl(termsURL);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The session is opened here and closed in onStop, so it covers only the time the screen
		// is visible.
		FlurryAgent.onStartSession(this, getString(R.string.flurryApiKey));

        Util.logEvent(getApplicationContext(), "terms and conditions page entered");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onResume() {
		super.onResume();
        Util.logPageView(getApplicationContext(), this);
	}

}
