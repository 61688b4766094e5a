/*
 * Lets the user pick a location from saved places, from the device's current location, or from a
 * new search in FindPlaceActivity. The choice is returned as a PlacesChooserResult under the
 * "selectedLocation" extra. Saved places come from the prefs database as a cursor that
 * placesCursor and the list adapter share, and manageCursor keeps the two paired. Deleting runs
 * from the row's button, through a confirm dialog, to a database delete and a requery. When
 * selectInApp is true, each choice is also applied to the application object right after finish().
 */
package com.bradanor.mobilemet.activities.places;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.activities.FindPlaceActivity;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.database.MyPrefsDatabase;
import com.flurry.android.FlurryAgent;
import com.tennesseevalleynow.R;

public class PlacesChooserActivity extends AppCompatActivity
{
	private SybeMexApplication app;
	private MyPrefsDatabase prefsdb;
	/**
	 * Cursor currently shown by the list; row clicks, deletes and name lookups all index into it,
	 * so it must be replaced only through manageCursor.
	 */
	private Cursor placesCursor = null;
	private PlacesCursorAdapter placesAdapter;
	/**
	 * Row chosen by the delete button, held here until the confirm dialog is prepared and
	 * confirmed, since the dialog callbacks receive only the dialog id.
	 */
	private int deletePositionSelected;
	/**
	 * Defaults to true; a caller can pass false in the "selectInApp" extra to receive the choice
	 * only through the result intent.
	 */
	private boolean selectInApp = true;

	private static final int FIND_PLACE_REQUEST = 101;
	private static final int CONFIRM_DELETE_DIALOG = 6;

	/**
	 * Puts the choice in a new intent under "selectedLocation" with RESULT_OK, replacing the
	 * cancelled default set in onCreate.
	 */
	private void setResultLocation(PlacesChooserResult result) {
		Intent intent = new Intent();
		intent.putExtra("selectedLocation", result);
		setResult(Activity.RESULT_OK, intent);
	}

	// log the page view
	public void onResume() {
		super.onResume();
		Util.logPageView(getApplicationContext(), this);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		app = (SybeMexApplication)getApplication();
		super.onCreate(savedInstanceState);
		// Leaving by back or the up button without making a choice reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		prefsdb = app.getPrefsDatabase();

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
		}

		setContentView(R.layout.setlocation);
		setTitle("Select location");

		Bundle extras = getIntent().getExtras();
		if (null != extras) {
			selectInApp = extras.getBoolean("selectInApp", true);
		}

		Button enterNew = (Button)findViewById(R.id.enterNewLocation);
		Button current = (Button)findViewById(R.id.useCurrent);

		enterNew.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent findPlaceIntent = new Intent(PlacesChooserActivity.this, FindPlaceActivity.class);
				findPlaceIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivityForResult(findPlaceIntent, FIND_PLACE_REQUEST);
			}
		});

		current.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The default result stands for the device location: its empty placeID makes
				// isDeviceLocation() true.
				setResultLocation(PlacesChooserResult.useDeviceLocation());

				finish();
				if (selectInApp) {
					app.selectCurrentLocation(true);
				}
			}
		});

		ListView listView = (ListView)findViewById(R.id.cachedLocationsList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// one of the places in the saved area was selected
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			}
		});

		// delete callback when user hits the delete button in the list
		PlacesDeleteListener deleteListener = new PlacesDeleteListener() {
			public void onClick(View view, int position) {
				// showDialog builds the dialog once through onCreateDialog, then calls
				// onPrepareDialog on each showing, so the position must be stored before the call.
				deletePositionSelected = position;
				showDialog(CONFIRM_DELETE_DIALOG);
			}
		};

		// Only the name column is bound to the row's text view.
		String cols[] = {"name"};
		int [] fieldIds = {R.id.city_entry};

		placesAdapter = new PlacesCursorAdapter(this, R.layout.places_entry, manageCursor(prefsdb.getPlaces()), cols, fieldIds, deleteListener);
		listView.setAdapter(placesAdapter);
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// one of the places in the saved area was selected
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Columns are read by index, so the places query must return id, name, latitude,
				// longitude and country in that order; out-of-range positions are ignored.
				if (position >= 0 && position < placesCursor.getCount()) {
					placesCursor.moveToPosition(position);

					final String placeID = placesCursor.getString(0);
					final String placeName = placesCursor.getString(1);
					final double lat = placesCursor.getDouble(2);
					final double lon = placesCursor.getDouble(3);
					final String country = placesCursor.getString(4);

					setResultLocation(new PlacesChooserResult(placeID, placeName, lat, lon, country));

					finish();
					if (selectInApp) {
						app.selectLocation(placeID, placeName, lat, lon, country, true);
					}
				}
			}
		});

		// Queries the places again; manageCursor closes the cursor passed at construction, and the
		// fresh one becomes both the adapter's cursor and placesCursor.
		placesAdapter.changeCursor(manageCursor(prefsdb.getPlaces()));
	}


	/**
	 * Closes the previously tracked cursor and keeps the new one in placesCursor, so position
	 * lookups read the same rows the adapter shows.
	 */
	Cursor manageCursor(Cursor cursor)
	{
		if (placesCursor != null) {
			placesCursor.close();
		}

		placesCursor = cursor;

		return cursor;
	}

	/**
	 * Returns the name column of the row at position, or an empty string when the position falls
	 * outside the cursor.
	 */
	public String getCachedPlaceName(int position) {
		String result = "";
		Cursor cursor = this.placesCursor;
		if (position >= 0 && position < cursor.getCount()) {
			cursor.moveToPosition(position);
			result = cursor.getString(1);
		}
		return result;
	}

	/**
	 * Deletes by the id in column 0 of the chosen row, then requeries so that the list and
	 * placesCursor both drop the row; an out-of-range position does nothing.
	 */
	void deleteItem(int position) {
		if (position >= 0 && position < placesCursor.getCount()) {
			placesCursor.moveToPosition(position);
			prefsdb.deletePlace(placesCursor.getString(0));

			// Reloading the places list swaps the adapter and placesCursor to a fresh cursor
			// together.
			placesAdapter.changeCursor(manageCursor(prefsdb.getPlaces()));
		}
	}

	protected void onStart()
	{
		super.onStart();
		// Starts an analytics session keyed by the flurryApiKey string; onStop ends it.
		FlurryAgent.onStartSession(this, getString(R.string.flurryApiKey));
		Util.logEvent(getApplicationContext(),"location manager entered");
	}
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Only CONFIRM_DELETE_DIALOG is built here; any other id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		if (id == CONFIRM_DELETE_DIALOG) {
			dialog = createConfirmDeleteDialog();
		}
		return dialog;
	}

	private Dialog createConfirmDeleteDialog() {
		final Dialog dialog = new Dialog(this, R.style.BaronWxDialogTheme);

		dialog.setContentView(R.layout.place_confirm_delete);
		dialog.setTitle(R.string.confirmDelete);

		Button deleteButton = (Button) dialog.findViewById(R.id.button1);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// The position is read when the button is pressed, so it is the one stored by the
				// most recent delete-button click.
				deleteItem(deletePositionSelected);
			}
		});

		return dialog;
	}

	protected void onPrepareDialog(int id, final Dialog dialog) {

		if (id == CONFIRM_DELETE_DIALOG) {
			// Runs on every showing, so the text names the place in the row just selected, read
			// from column 1 through the adapter's cursor.
			String placeName = ((Cursor)placesAdapter.getItem(deletePositionSelected)).getString(1); // now get the location name
			TextView tv = (TextView) dialog.findViewById(R.id.delete_confirm_text);
			tv.setText("Remove " + placeName + " from list?");
		}
	}

	protected void onDestroy()
	{
		super.onDestroy();
		// Closes the tracked cursor and clears the reference.
		manageCursor(null);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes with whatever result is set, which is RESULT_CANCELED unless a choice was
        // made; every item is reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return true;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == FIND_PLACE_REQUEST) {
			if (resultCode == RESULT_OK && null != data) {
				// pass up the result so it can be processed in the calling activity
				setResult(RESULT_OK, data);

				finish();
				if (selectInApp) {
					Parcelable selected = data.getParcelableExtra("selectedLocation");
					// If the extra is missing or of another type, RESULT_OK is still returned, but
					// the choice is not applied to the application.
					if (selected != null && selected instanceof PlacesChooserResult) {
						PlacesChooserResult res = (PlacesChooserResult)selected;
						if (res.isDeviceLocation()) {
							app.selectCurrentLocation(true);
						}
						else {
							app.selectLocation(res.placeID, res.name, res.lat, res.lon, res.country, true);
						}
					}
				}
			}
		}
	}

	/**
	 * Carries a chosen place, and an empty placeID marks the device location: useDeviceLocation()
	 * gives placeID "", so isDeviceLocation() returns true.
	 */
	public static class PlacesChooserResult implements Parcelable {
		public String placeID = "";
		public String name = "";
		public double lon = 0;
		public double lat = 0;
		public String country = "";

		public static final PlacesChooserResult useDeviceLocation() {
			return new PlacesChooserResult();
		}

		public PlacesChooserResult() {
		}

		public PlacesChooserResult(String placeID, String name, double lat, double lon, String country) {
			this.placeID = placeID;
			this.name = name;
			this.lat = lat;
			this.lon = lon;
			this.country = country;
		}

		/**
		 * Field order must match createFromParcel: placeID, name, lat, lon, country, with lat
		 * written before lon.
		 */
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeString(placeID);
			parcel.writeString(name);
			parcel.writeDouble(lat);
			parcel.writeDouble(lon);
			parcel.writeString(country);
		}

		public int describeContents() {
			return 0;
		}

		public boolean isDeviceLocation() {
			return placeID.length() == 0;
		}

		public static final Parcelable.Creator<PlacesChooserResult> CREATOR = new PlacesChooserResultCreator();

		private static final class PlacesChooserResultCreator implements Parcelable.Creator {

			public final PlacesChooserResult[] newArray(int size) {
				return new PlacesChooserResult[size];
			}

			public final PlacesChooserResult createFromParcel(Parcel parcel) {
				// Starts from the default instance and overwrites every field in the same order
				// that writeToParcel wrote them.
				PlacesChooserResult location = PlacesChooserResult.useDeviceLocation();
				location.placeID = parcel.readString();
				location.name = parcel.readString();
				location.lat = parcel.readDouble();
				location.lon = parcel.readDouble();
				location.country = parcel.readString();
				return location;
			}
		}
	}
}
