/*
 * Configures a home-screen weather widget: the user picks a location through PlacesChooserActivity
 * and optionally a color, then addWidget stores them with WeatherWidget.setLocationPrefs and
 * returns the widget id with RESULT_OK. A chosen place is saved at once, while the device location
 * is taken from the last known fix and reverse geocoded, with setReverseGeocodeAddress finishing
 * the save. The color lives in the default shared preferences under one key and is read back at
 * save time. The widget id is only read when the location chooser starts, and a location can only
 * be set from that chooser's result, so the id is known before any save.
 */
package com.bradanor.mobilemet.activities;

import afzkl.development.colorpickerview.dialog.ColorPickerDialog;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanor.mobilemet.activities.places.PlacesChooserActivity;
import com.bradanor.mobilemet.views.weather.WeatherWidget;
import com.bradanor.mobilemet.views.weather.WeatherWidgetReverseGeocoderListener;
import com.bradanor.mobilemet.views.weather.WeatherWidgetReverseGeocoderManager;
import com.tennesseevalleynow.R;

public class WidgetConfigActivity extends Activity implements WeatherWidgetReverseGeocoderListener {
	private static final int PLACES_CHOOSER_REQUEST = 101;
	private View pickedColorView;
	private TextView locationTextView;
	/**
	 * Stays null until the places chooser returns a result; addWidget refuses to save while it is
	 * null.
	 */
	private PlacesChooserActivity.PlacesChooserResult chosenLocation = null;
	/**
	 * Filled from the launching intent in chooseLocation; if that intent has no extras it keeps
	 * its default of zero.
	 */
	private int appWidgetId;
	/**
	 * Color used when no color has been saved yet.
	 */
	public static int INITIAL_COLOR = -13730778;

	public void setChosenLocation(PlacesChooserActivity.PlacesChooserResult location) {
		chosenLocation = location;
		// Device locations get a fixed label because their real name is only resolved later by
		// reverse geocoding.
		if (chosenLocation.isDeviceLocation()) {
			locationTextView.setText("Current Location");
		} else {
			locationTextView.setText(chosenLocation.name);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set result
		setResult(RESULT_CANCELED);
		final WidgetConfigActivity activity = this;

		// Inflate layout
		setContentView(R.layout.widget_config_activity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WidgetConfigActivity.this);


		// Set color picker
		pickedColorView = (View) findViewById(R.id.chosen_color_view);
		// The swatch starts from the last saved color, so a color picked for an earlier widget
		// carries over.
		int initialColor = prefs.getInt("color_2", INITIAL_COLOR);
		pickedColorView.setBackgroundColor(initialColor);
		((Button) findViewById(R.id.choose_location_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.chooseLocation();
			}
		});
		((Button) findViewById(R.id.color_choose_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.chooseColor();
			}
		});

		//set the location text view
		locationTextView = (TextView) findViewById(R.id.location_text_view);

		//let's set up the submit button and its listener, which will add the widget
		Button addWidgetButton = (Button) findViewById(R.id.add_widget_button);
		addWidgetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addWidget();
			}
		});

	}

	private void addWidget() {
		if (chosenLocation == null) {
			//no location chosen yet
			Toast.makeText(getApplicationContext(), "Please select a location for the Widget.", Toast.LENGTH_LONG).show();
		} else {
			//location chosen

			//load some readonly preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WidgetConfigActivity.this);
			int color = prefs.getInt("color_2", INITIAL_COLOR);
			// Device locations take the asynchronous path: the save and finish happen in
			// setReverseGeocodeAddress once the geocoder calls back.
			if (chosenLocation.isDeviceLocation()) {
				//the default device location
				//is the device location currently available?
				Location currentLocation = getCurrentLocation(WidgetConfigActivity.this);
				if (currentLocation != null) {
					//grab the locations name from reverse geocoding
					//and finish the widget config.
					WeatherWidgetReverseGeocoderManager.getAddressFromLocation(currentLocation, WidgetConfigActivity.this, this);
				} else {
					//the current location is not available for some reason
					//thus show a message and do not allow the widget to be created
					Toast.makeText(getApplicationContext(), "Current Location Not Found!!!", Toast.LENGTH_LONG).show();
				}
			} else {
				// A chosen place is saved with its own place id, coordinates and name, together
				// with the color read just above.
				WeatherWidget.setLocationPrefs(WidgetConfigActivity.this, appWidgetId, chosenLocation.placeID, chosenLocation.lat, chosenLocation.lon, chosenLocation.name, color);
				// Return the configured widget id
				Intent result = new Intent();
				result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				setResult(RESULT_OK, result);
				finish();
			}
		}

	}

	private void chooseColor() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WidgetConfigActivity.this);
		int initialColor = prefs.getInt("color_2", INITIAL_COLOR);
		// The picker opens on the saved color, not on the swatch, though the two match because OK
		// updates both.
		final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this, initialColor);
		colorPickerDialog.setAlphaSliderVisible(true);
		colorPickerDialog.setTitle("Pick a Color!");
		colorPickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK updates the swatch and saves the color synchronously with commit, so
						// addWidget reads the new value.
						int color = colorPickerDialog.getColor();
						pickedColorView.setBackgroundColor(color);
						//save the chosen color
						SharedPreferences.Editor edit = prefs.edit();
						edit.putInt("color_2", color);
						edit.commit();
					}
				});
		colorPickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {

					// Cancel keeps the earlier color in both the swatch and the preferences.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		colorPickerDialog.show();
	}

	private void chooseLocation() {
		Intent widgetIntent = this.getIntent();
		Bundle extras = widgetIntent.getExtras();
		if (extras != null) {
			// Missing id extras fall back to INVALID_APPWIDGET_ID.
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		Intent intent = new Intent(WidgetConfigActivity.this, PlacesChooserActivity.class);
		intent.putExtra("selectInApp", false);
		startActivityForResult(intent, PLACES_CHOOSER_REQUEST);

	}

	/**
	 * Returns null without fine-location permission; otherwise prefers the last GPS fix and falls
	 * back to the last network fix, which may also be null if neither provider has one.
	 */
	public static Location getCurrentLocation(Context context) {
		LocationManager lm;

		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
		) {
			return null;
		}

		Location gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (gpsLocation != null)
			return gpsLocation;
		else
			return lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case PLACES_CHOOSER_REQUEST:
				// A cancelled chooser or a result of another type leaves the earlier choice, if
				// any, in place.
				if (resultCode == Activity.RESULT_OK && data != null) {
					Parcelable selected = data.getParcelableExtra("selectedLocation");
					if (selected != null && selected instanceof PlacesChooserActivity.PlacesChooserResult) {
						setChosenLocation((PlacesChooserActivity.PlacesChooserResult) selected);
					}
				}
				break;
		}
	}

	@Override
	public void setReverseGeocodeAddress(Address address, Location location, Context context) {
		String locationName;
		// With no address, or one without a locality, the name falls back to "Current Location".
		// The empty place id marks a device location rather than a chosen place.
		if (address != null && address.getLocality() != null) {
			locationName = address.getLocality();
		} else {
			locationName = "Current Location";
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WidgetConfigActivity.this);
		int color = prefs.getInt("color_2", INITIAL_COLOR);
		// The coordinates come from the fix passed to the geocoder, not from the address, so they
		// are saved even when no address was found.
		WeatherWidget.setLocationPrefs(WidgetConfigActivity.this, appWidgetId, "", location.getLatitude(), location.getLongitude(), locationName, color);

		// Return the configured widget id
		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Matches the RESULT_OK reply of the chosen-place path in addWidget.
		setResult(RESULT_OK, result);
		finish();
	}
}
