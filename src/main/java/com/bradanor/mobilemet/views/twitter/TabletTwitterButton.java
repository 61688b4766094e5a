/*
 * Shows a Twitter button as a fragment. A click looks up the "twitter" argument in the app's
 * twitter_map and, when an entry exists, opens a TabletTwitterView dialog that gets the "title"
 * argument and the entry's id.
 */
package com.bradanor.mobilemet.views.twitter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.views.web.TabletWebView;
import com.tennesseevalleynow.R;

public class TabletTwitterButton extends Fragment {
	protected static String TAG = "TabletTwitterTile";

	protected int layout = R.layout.tablet_twitter_button;

	/**
	 * Tries the Twitter app's URI first; startActivity throws when nothing handles that scheme,
	 * and the catch then opens the profile in a browser.
	 */
	public void openTwitterProfile(String twitter)
	{
		try {
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + twitter)));
		}
		catch (Exception e)
		{
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/" + twitter)));
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(layout, container, false);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Arguments are read when the click happens; an unknown key gives null and the
				// click does nothing.
				SybeMexConfig.Twitter tw = SybeMexApplication.getInstance().config.twitter_map.get(getArguments().getString("twitter"));
				if (tw != null)
				{
					TabletWebView wv = new TabletTwitterView();

					Bundle args = new Bundle();
					args.putString("title", getArguments().getString("title"));
					// The entry's id goes in as the "twitter" argument, which TabletTwitterView
					// uses as its key into twitter_map.
					args.putString("twitter", tw.id);

					wv.setArguments(args);
					wv.show(getChildFragmentManager(), "www");
				}
			}
		});

		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

	}
}
