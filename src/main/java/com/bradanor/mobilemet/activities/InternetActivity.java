/*
 * Base activity that shows NoInternetActivity when connectivity is lost. It registers itself with
 * the application as the connection listener while resumed and unregisters while paused.
 */
package com.bradanor.mobilemet.activities;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.receivers.ConnectivityChangeReceiver;
import com.bradanor.mobilemet.views.NoInternetActivity;

/**
 * Extend this activity for other activities that need to listen for internet connectivity changes.
 */
public class InternetActivity extends AppCompatActivity implements ConnectivityChangeReceiver.ConnectionChangeListener {

	/**
	 * Stops a second error screen from opening for the same outage. A reconnect or onPause clears
	 * it, so the next loss shows the screen again.
	 */
	boolean errorShowing = false;

	@Override
	public void onNetworkConnectionChanged(boolean isConnected) {
		if ( !isConnected ) {
			if ( !errorShowing ) {
				Intent intent = new Intent(this, NoInternetActivity.class);
				startActivity(intent);
				errorShowing = true;
			}
		} else
			errorShowing = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		SybeMexApplication.getInstance().setConnectionListener( this );
	}

	@Override
	protected void onPause() {
		super.onPause();
		errorShowing = false;
		SybeMexApplication.getInstance().setConnectionListener( null );
	}
}
