/*
 * Blocking screen for when there is no network connection. Each resume registers it with the
 * application as the connectivity listener, and it finishes as soon as a change reports a
 * connection; Back does nothing meanwhile.
 */
package com.bradanor.mobilemet.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.receivers.ConnectivityChangeReceiver;
import com.tennesseevalleynow.R;

public class NoInternetActivity extends AppCompatActivity implements ConnectivityChangeReceiver.ConnectionChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
  		// Must be requested before setContentView installs the layout.
  		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_no_internet);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SybeMexApplication.getInstance().setConnectionListener(this);
	}

	@Override
	public void onBackPressed() {
		//do Nothing. Back is disabled while there is no connection.
	}

	@Override
	public void onNetworkConnectionChanged(boolean isConnected) {
		if (isConnected) {
			finish();
		} 
	}
}
