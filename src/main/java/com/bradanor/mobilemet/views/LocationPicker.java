/*
 * Lets the user pick a point on a Google map and returns it to the calling activity as integer
 * microdegree extras "lat" and "lon". The point can come from tapping the map or from geocoding a
 * typed place through the web connector. The starting point arrives in the same extras, and 0/0 in
 * both means nothing is selected: the map then opens on a wide default view, and OK or Back
 * cancel. Geocode results go through selectLocation, which replaces the single marker and updates
 * the selected fields, while the tap listener does the same itself; a GeocodeTask runs the lookup
 * off the UI thread, and a flag allows one lookup at a time. Lifecycle calls are forwarded to the
 * MapView only when map setup got past the Play Services check.
 */
package com.bradanor.mobilemet.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.webapi.BaronTextProducts;
import com.bradanor.webapi.BaronWebConnector;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonParseException;
import com.tennesseevalleynow.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class LocationPicker extends Activity {

    private static final String TAG = "BaronWx:AlertLoc";

    /**
     * Stays null when Play Services initialization fails, which is why every lifecycle forwarder
     * below checks it first.
     */
    private MapView mapView = null;
    /**
     * Set only in onMapReady; the tap listener and selectLocation draw on it, so they rely on the
     * map having been delivered.
     */
    private GoogleMap gmap;
    /**
     * Selected position in microdegrees (degrees times 1e6, truncated by the int cast), e.g. 36.5
     * becomes 36500000; lat and lon both 0 is the "no selection" value.
     */
    private int selectedLat = 0;
    private int selectedLon = 0;
    private EditText placeEntryBox;

    //Google Play Services
    private static int GOOGLE_PLAY_SERVICES_NOT_AVAIL = 1;

    private BaronWebConnector webApi;
    private SybeMexApplication app = null;
    /**
     * Stops a second geocode from starting while one runs; set in startLookup and cleared in
     * GeocodeTask.onPostExecute, both on the UI thread.
     */
    private boolean geocodeLookupInProgress = false;

    private ProgressBar progressBar;

    /**
     * The one green marker for the current selection; it is removed before a new one is added, so
     * at most one is shown.
     */
    private Marker marker = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (SybeMexApplication) getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_picker);
        Intent intent = getIntent();
		if (intent != null) {
			// The caller passes its current selection in microdegrees; missing extras fall back to
			// 0, the no-selection value.
			selectedLat = intent.getIntExtra("lat", 0);
			selectedLon = intent.getIntExtra("lon", 0);
		}
		else
		{
			selectedLat = 0;
			selectedLon = 0;
		}
        webApi = app.getBaronWebConnector();
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        placeEntryBox = (EditText)findViewById(R.id.addressField);
        
        Button ok = (Button) findViewById(R.id.okButton);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	onOK();
            }
        });
        
        Button cancel = (Button) findViewById(R.id.cancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	onCancel();
            }
        });
        
        Button find = (Button) findViewById(R.id.findButton);
        find.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String place = placeEntryBox.getText().toString();
                // Empty input is ignored; the keyboard is hidden before the lookup so it no longer
                // covers the map.
                if (place.length() > 0) {
                	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                	imm.hideSoftInputFromWindow(placeEntryBox.getWindowToken(), 0);                	
                    startLookup(place);
                }
            }
        });

        // A non-zero status means the Maps API can't be used; the dialog is shown and setup stops
        // here, leaving mapView null.
        final int pingStatus = MapsInitializer.initialize(this);
        
        if (pingStatus != 0) {
            // The constant's value 1 is the case that onCreateDialog builds a message dialog for.
            showDialog(GOOGLE_PLAY_SERVICES_NOT_AVAIL);
            return;
        }
        
        mapView = (MapView) this.findViewById (R.id.map1);
        // MapView needs the activity's lifecycle forwarded to it, starting with onCreate and the
        // saved state.
        mapView.onCreate (savedInstanceState);

        mapView.getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap mapObj) {
				gmap = mapObj;
		        // A null map is handled the same way as Play Services being unavailable.
		        if (gmap == null) {
		        	showDialog(GOOGLE_PLAY_SERVICES_NOT_AVAIL);
		        	return;
		        }
		        gmap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                gmap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
		        	@Override
		        	public void onMapClick(LatLng point) {
		        		// A tap converts to microdegrees and replaces the marker; unlike
		        		// selectLocation, the camera is not moved.
		        		selectedLat = (int)(point.latitude * 1e6);
                        selectedLon = (int)(point.longitude * 1e6);
                        if (marker != null) marker.remove();
                        marker = gmap.addMarker(new MarkerOptions()
								.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
								.position(point));

		        	}
		        	});

                // With no starting selection, the camera shows a zoom-3 view centred on 40, -95;
                // otherwise the passed point is marked and shown at zoom 15. Microdegrees turn
                // back into degrees with 1e-6, e.g. 36500000 gives 36.5.
                if (selectedLat == 0 && selectedLon == 0) {
                    //Set initial camera location around USA
                    CameraPosition pos = CameraPosition.fromLatLngZoom(new com.google.android.gms.maps.model.LatLng(40, -95), 3);
                    gmap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(pos));
                } else {
                    com.google.android.gms.maps.model.LatLng point = new com.google.android.gms.maps.model.LatLng(selectedLat * 1e-6, selectedLon * 1e-6);
                    marker = gmap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
									.position(point));

                    CameraPosition location = CameraPosition.fromLatLngZoom(point, 15);
                    gmap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(location));
                }
			}
		});

    }

    /**
     * Back therefore returns the current selection as RESULT_OK, or cancels when nothing is
     * selected.
     */
    @Override
    public void onBackPressed() {
        //overriding this method disables the automatic back out of this view. Back out is done
        //purely in this view as part of the onOK() method.
        onOK();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
    }

    /**
     * Returns the selection in the same "lat"/"lon" microdegree extras the caller passed in; a 0/0
     * selection is reported as a cancel instead of a point.
     */
    private void onOK() {
    	
    	if (selectedLat == 0 && selectedLon == 0)
    	{
    		onCancel();
    		return;
    	}
    	Intent returnValue = new Intent();
        returnValue.putExtra("lat", selectedLat);
        returnValue.putExtra("lon", selectedLon);
        setResult(RESULT_OK, returnValue);
        finish();
    }
    
    /**
     * Finishes with RESULT_CANCELED and an empty Intent that carries no coordinates.
     */
    private void onCancel() {
        Intent returnValue = new Intent();
        setResult(RESULT_CANCELED, returnValue);
        finish();
    }

    /**
     * Takes degrees, stores them as truncated microdegrees, replaces the marker and animates the
     * camera to zoom 15 on the point; used for geocode results and the fixed "xenu" entry.
     */
    private void selectLocation(double lat, double lon) {

        selectedLat = (int)(lat * 1e6);
        selectedLon = (int)(lon * 1e6);
        com.google.android.gms.maps.model.LatLng point = new com.google.android.gms.maps.model.LatLng(lat, lon);

        if (marker != null) marker.remove();
        marker = gmap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
				.position(point));

        CameraPosition location = CameraPosition.fromLatLngZoom(point, 15);
        gmap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(location));
    }

    private void startLookup(String place) {

        // This entry, in any letter case, selects the fixed point 42, -134 at once with no network
        // call; it is skipped while a lookup runs.
        if (place.equalsIgnoreCase("xenu") && !geocodeLookupInProgress) {
            selectLocation(42, -134);
            return;
        }

        if (place.length() > 0 && !geocodeLookupInProgress) {
            // The flag and the progress bar are set here on the UI thread, and onPostExecute
            // undoes both whatever the lookup returns.
            geocodeLookupInProgress = true;
            progressBar.setVisibility(View.VISIBLE);
            new GeocodeTask(place).execute();
        }
    }

    /**
     * Inner class, so it uses the activity's webApi and app during the lookup and updates its
     * views afterwards; the result is the first geocode entry, or null on any failure.
     */
    final class GeocodeTask extends AsyncTask<Void, Void, BaronTextProducts.GeocodeLookupResult.Entry> {

        private final String query;

        public GeocodeTask(String query) {
            this.query = query;
        }

        @Override
        protected final BaronTextProducts.GeocodeLookupResult.Entry doInBackground (Void... stuff) {
            return geocode();
        }

        private BaronTextProducts.GeocodeLookupResult.Entry geocode() {
            if (query.length() > 0) {
                // Builds a form-encoded query string, e.g. "Knoxville, TN" becomes
                // location=Knoxville%2C+TN.
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("location", query));
                String paramString = URLEncodedUtils.format(params, "UTF-8");
                try {
                    BaronTextProducts.GeocodeLookupResult result =
                            webApi.fetchJson("reports/geocode/address.json",
                                    paramString,
                                    BaronTextProducts.GeocodeLookupResult.class);

                    // Each level of the parsed response may be null; when there are several
                    // matches, only the first is used.
                    if (result != null &&
                            result.geocode != null &&
                            result.geocode.data != null &&
                            result.geocode.data.length > 0) {
                        return result.geocode.data[0];
                    }

                    Logger.eLog(TAG, String.format("Geocode failed: %1$s", query));
                } catch (BaronWebConnector.RequestFailedException e) {
                    // An invalid access key is handed back to the application to reset; the lookup
                    // itself still yields null.
                    if (e.invalidAccessKey()) {
                        app.resetAccessKey(e.getAccessKey());
                    }
                } catch (IOException e) {
                    Logger.eLog(TAG, String.format("Geocode error: %1$s", e.getMessage()));
                } catch (JsonParseException e) {
                    Logger.eLog(TAG, String.format("Malformed geocode response: %1$s", e.getMessage()));
                }
            }
            return null;
        }

        @Override
        protected final void onPostExecute(BaronTextProducts.GeocodeLookupResult.Entry entry) {
            geocodeLookupInProgress = false;
            progressBar.setVisibility(View.GONE);
            // Coordinates are read as [longitude, latitude], so index 1 is passed as the latitude;
            // any other shape leaves the selection unchanged.
            if (entry != null && entry.coordinates != null && entry.coordinates.length == 2) {
                selectLocation(entry.coordinates[1], entry.coordinates[0]);
            }
        }
        
    }
    
    @Override
	protected void onStart() {
		super.onStart();

        // The analytics session spans onStart to onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurryApiKey));
	}

	@Override
	protected void onStop() {
		super.onStop();

        FlurryAgent.onEndSession(this);
	}

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    protected  void onResume() {
        super.onResume();

        if (mapView != null)
            mapView.onResume();
        // The page view is logged on every resume, not only when the activity is created.
        Util.logPageView(this.getApplicationContext(), this);

    }

    /**
     * Map state is saved into the same Bundle that onCreate later hands to mapView.onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    /**
     * Managed-dialog hook behind showDialog; id 1 is GOOGLE_PLAY_SERVICES_NOT_AVAIL, and any other
     * id gives no dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch(id) {
            case 1:
                dialog = Util.createMessageDialog(this, R.string.googlePlayNotAvailable, R.string.googlePlayNotAvailableDetails);
                break;
            default:
                dialog = null;
        }
        return dialog;

    }
}
