/*
 * Lets the user search for a place by name or address, then saves the chosen result and returns it
 * to the caller. Each keystroke starts a city-name lookup on a background GeocodeLookupTask.
 * Pressing OK switches the screen to address lookups and turns city lookups off for the rest of
 * its life. The shared flags geocodeLookupInProgress, pendingCityNameLookup and useCityNameLookups
 * ensure only one lookup runs at a time and keep only the newest typed query waiting. Tapping a
 * result writes it to the prefs database and finishes with RESULT_OK.
 */
package com.bradanor.mobilemet.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bradanor.mobilemet.activities.places.PlacesChooserActivity;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.database.MyPrefsDatabase;
import com.bradanor.webapi.BaronTextProducts;
import com.bradanor.webapi.BaronWebConnector;
import com.google.gson.JsonParseException;
import com.tennesseevalleynow.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class FindPlaceActivity extends AppCompatActivity {
	private static final String TAG = "BaronWx:FindPlace";

	// States for methods for trying to find a place.
	private enum PlaceQueryType {
		CITY,
		ADDRESS
	}

	private SybeMexApplication app;
	private BaronWebConnector webApi;
	private MyPrefsDatabase prefsdb;
	private ArrayAdapter<PlaceEntry> placesFoundAdapter;
	private ProgressBar progressBar;

	// To support async city name lookups and a parallel address geocode lookup.
	private String pendingCityNameLookup = null;
	/**
	 * Set by startPlaceLookup and cleared in onPostExecute, unless that result is dropped.
	 */
	private boolean geocodeLookupInProgress = false;
	/**
	 * Turned off for good by the first OK press, after which late city results are ignored.
	 */
	private boolean useCityNameLookups = true;

	// Used to prevent handling results after we've been removed (for example,
	// when screen is rotated)
	private boolean disposed = false;

	/**
	 * Defaults to 0 when no "cookie" extra is passed.
	 */
	private int cookie = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (SybeMexApplication) getApplication();
		super.onCreate(savedInstanceState);

		// Sentinel result in case user taps "back"
		setResult(Activity.RESULT_CANCELED);

		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setLogo(R.drawable.logo);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setIcon(R.drawable.logo);
		}

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			cookie = extras.getInt("cookie");
		}

		setContentView(R.layout.findlocation);

		webApi = app.getBaronWebConnector();
		prefsdb = app.getPrefsDatabase();

		placesFoundAdapter = new ArrayAdapter<PlaceEntry>(this, R.layout.place_found_entry, R.id.city_entry);
		final ListView resultsList = (ListView)findViewById(R.id.findPlaceResultsList);
		resultsList.setAdapter(placesFoundAdapter);

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);

		final EditText searchField = (EditText) findViewById(R.id.entry);

		// Disable keyboard suggestions
		searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		searchField.addTextChangedListener(new TextChangeWatcher() {
			@Override
			public void onQueryChanged(String query) {
				if (useCityNameLookups) {
					// Only the newest query is kept while a lookup runs, so typing "Nas", "Nash"
					// and "Nashv" during one lookup queues only "Nashv".
					if (geocodeLookupInProgress) {
						// Never more than one pending
						pendingCityNameLookup = query;
					} else {
						startPlaceLookup(PlaceQueryType.CITY, query);
					}
				}
			}
		});

		// Enable city name search by default
		useCityNameLookups = true;
		pendingCityNameLookup = null;

		// Start with an empty field
		searchField.setText("");
		
		Button okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Hides keyboard and searches
				final InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

				String query = searchField.getText().toString();
				
				// On the first press, in-progress is forced to false so the address lookup starts
				// even while a city lookup is running. That city result is later dropped in
				// onPostExecute.
				if (useCityNameLookups) {
					useCityNameLookups = false;
					geocodeLookupInProgress = false;
				}

				// Later presses are ignored while an address lookup is still running.
				if (!geocodeLookupInProgress) {
					// Kick off a place lookup while eliminating any residual
					// "city name" lookup result.
					placesFoundAdapter.clear();
					progressBar.setVisibility(View.VISIBLE);
					startPlaceLookup(PlaceQueryType.ADDRESS, query);
				}
			}
		});
		
		resultsList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				PlaceEntry place = placesFoundAdapter.getItem(position);

				// Save to the preferences database.
				String addedPlaceId = prefsdb.addPlace(place.name, place.latitude, place.longitude, place.country);

				// Return the selected place to the caller.
				final Intent intent = new Intent();
				intent.putExtra("selectedLocation", new PlacesChooserActivity.PlacesChooserResult(addedPlaceId, place.name, place.latitude, place.longitude, place.country));

				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Reports every menu item as handled, not only Home.
		return true;
	}

	/**
	 * Returns "" without state or city. Otherwise the street form wins over the postal form, e.g.
	 * "Main St, Knoxville, TN" or "Knoxville, TN 37902".
	 */
	private static String formatGeocodeResultTitle(BaronTextProducts.GeocodeLookupResult.Entry result) {
		if (result.state == null || result.city == null) {
			return "";
		} else if (result.street != null) {
			return String.format("%1$s, %2$s, %3$s", result.street, result.city, result.state);
		} else if (result.postal != null) {
			return String.format("%1$s, %2$s %3$s", result.city, result.state, result.postal);
		} else {
			return String.format("%1$s, %2$s", result.city, result.state);
		}
	}

	/**
	 * Callers must make sure no other lookup is running; the flag set here is what they check.
	 */
	void startPlaceLookup(PlaceQueryType type, String query) {
		geocodeLookupInProgress = true;
		GeocodeLookupTask task = new GeocodeLookupTask(type, query);
		task.execute();
	}

	public void dispose() {
		disposed = true;
	}

	// Used to find a latitude/longitude to be able to get a forecast for a particular
	// place name searched.
	private final class GeocodeLookupTask extends AsyncTask<Void,Void,BaronTextProducts.GeocodeLookupResult.Entry[]> {
		private final PlaceQueryType type;
		private final String query;
		
		public GeocodeLookupTask(PlaceQueryType type, String query) {
			this.type  = type;
			this.query = query;
		}

		@Override
		protected BaronTextProducts.GeocodeLookupResult.Entry[] doInBackground(Void...params) {
			return fetchEntries();
		}

		private BaronTextProducts.GeocodeLookupResult.Entry[] fetchEntries() {
			// An empty query skips the request and returns null, which clears the result list.
			if (query.length() > 0) {
				String path;
				String param;

				if (type == PlaceQueryType.CITY ) {
					path  = "reports/geocode/city.json";
					param = "name";
				} else {
					path  = "reports/geocode/address.json";
					param = "location";
				}

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(param, query));
				// Produces an encoded query such as name=Knox%20City, using the "name" key for
				// city lookups and "location" for address lookups.
				final String paramStr = URLEncodedUtils.format(params, "UTF-8");

				try {
					BaronTextProducts.GeocodeLookupResult result = webApi.fetchJson(path, paramStr, BaronTextProducts.GeocodeLookupResult.class);

					if (result == null || result.geocode == null || result.geocode.data == null) {
						Logger.eLog(TAG, String.format("Geocode failed: %1$s", query));
						return null;
					} else {
						return result.geocode.data;
					}
				} catch ( BaronWebConnector.RequestFailedException fe ) {
					// A rejected access key is handed to the application, and the task still
					// returns null.
					if ( fe.invalidAccessKey() ) {
						app.resetAccessKey( fe.getAccessKey() );
					}
				} catch (IOException ioe ) {
					Logger.eLog(TAG, String.format("Geocode error: %1$s", ioe.getMessage()));
				} catch (JsonParseException jpe) {
					Logger.eLog(TAG, String.format("Malformed geocode response: %1$s", jpe
							.getMessage()));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(BaronTextProducts.GeocodeLookupResult.Entry[] results) {
			// Dropped results leave geocodeLookupInProgress untouched. This matters for a stale
			// city result: by then OK has already reset the flag for the address lookup.
			if (disposed || (type == PlaceQueryType.CITY && !useCityNameLookups)) {
				// In case of rotation, etc.
				return;
			}

			geocodeLookupInProgress = false;
			progressBar.setVisibility(View.GONE);
			placesFoundAdapter.clear();

			if (results != null) {
				for (BaronTextProducts.GeocodeLookupResult.Entry result : results) {
					// Entries without city, state or exactly two coordinates are skipped rather
					// than shown.
					if (result.city == null || result.state == null ||
							result.coordinates == null || result.coordinates.length != 2) {
						continue;
					}
					final String label = formatGeocodeResultTitle(result);

					// Coordinates arrive in longitude, latitude order: [-83.9, 35.9] gives
					// latitude 35.9 and longitude -83.9.
					placesFoundAdapter.add(new PlaceEntry(label, result.coordinates[1], result.coordinates[0], result.country));
				}
			}

			// Queued text is looked up only after the current result has been shown, so lookups
			// run one after another.
			if (useCityNameLookups && pendingCityNameLookup != null) {
				startPlaceLookup(PlaceQueryType.CITY, pendingCityNameLookup);
				pendingCityNameLookup = null;
			}
		}
	}

	private static final class PlaceEntry {
		public final String name;
		public final double latitude;
		public final double longitude;
		public final String country;

		public PlaceEntry(String name, double latitude, double longitude, String country) {
			this.name = name;
			this.latitude  = latitude;
			this.longitude = longitude;
			this.country = country;
		}

		@Override
		public final String toString() {
			return name;
		}
	}

	/**
	 * Reduces TextWatcher to one callback with the full text after each edit.
	 */
	abstract static class TextChangeWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			onQueryChanged(s.toString());
		}

		public abstract void onQueryChanged(String query);
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
	}
}
