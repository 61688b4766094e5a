/*
 * Manages the location list: a device-location row with an on/off checkbox, and the favorites with
 * up, down and delete buttons on each row. Tapping an enabled device location or a favorite stores
 * it as the selected location by uuid and closes the screen. A search runs a geocode lookup on a
 * background task and lists the places found; tapping one adds it as a favorite. Every change goes
 * through the managers and then refresh, which re-reads both rows from them.
 */
package com.sybemex.forecastsdk.ui.locations;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.webapi.BaronTextProducts;
import com.bradanor.webapi.BaronWebConnector;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device location and the favorites. A tap selects a location; favorites can be moved up
 * or down and deleted, the device location switched on or off, and a place found by name added.
 */
public class BSLocationsActivity extends AppCompatActivity {

    /**
     * Tag for error logs.
     */
    private static final String TAG = "BSLocationsActivity";

    private ArrayAdapter<BSLocationModel> favoritesAdapter;
    private ArrayAdapter<PlaceEntry> foundAdapter;
    private TextView deviceNameView;
    private CheckBox deviceCheckBox;

    /**
     * toString returns the address, which is the text simple_list_item_1 shows in the results
     * list.
     */
    private static final class PlaceEntry {
        final String name;
        final String address;
        final double latitude;
        final double longitude;

        PlaceEntry(String name, String address, double latitude, double longitude) {
            this.name = name;
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public String toString() {
            return address;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bslocations);

        deviceNameView = findViewById(R.id.tv_deviceLocationName);
        deviceCheckBox = findViewById(R.id.cb_deviceLocation);
        // A tap selects the device location only while it exists and is enabled; otherwise it does
        // nothing.
        deviceNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation();
                if (device != null && device.getEnabled())
                    select(device);
            }
        });

        favoritesAdapter = new ArrayAdapter<BSLocationModel>(this, R.layout.view_bslocation_row, R.id.tv_locationRowName) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // The row is reused when given, and every click listener is set again on each
                // bind, so a recycled row acts on its current position and location, not an
                // earlier one.
                View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.view_bslocation_row, parent, false);
                final BSLocationModel loc = getItem(position);
                ((TextView) row.findViewById(R.id.tv_locationRowName)).setText(name(loc));
                row.findViewById(R.id.tv_locationRowName).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select(loc);
                    }
                });
                row.findViewById(R.id.btn_locationUp).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first row cannot move up; after the move refresh reloads the list in
                        // the manager's new order.
                        if (position > 0) {
                            BSFavLocManager.getInstance().moveLocation(position, position - 1);
                            refresh();
                        }
                    }
                });
                row.findViewById(R.id.btn_locationDown).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The last row cannot move down.
                        if (position < getCount() - 1) {
                            BSFavLocManager.getInstance().moveLocation(position, position + 1);
                            refresh();
                        }
                    }
                });
                row.findViewById(R.id.btn_locationDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes by uuid, then reloads.
                        BSFavLocManager.getInstance().deleteLocation(loc.getUuid());
                        refresh();
                    }
                });
                return row;
            }
        };
        ((ListView) findViewById(R.id.lv_favoriteLocations)).setAdapter(favoritesAdapter);

        foundAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView foundList = findViewById(R.id.lv_foundLocations);
        foundList.setAdapter(foundAdapter);
        foundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PlaceEntry place = foundAdapter.getItem(position);
                // The new favorite takes the place's coordinates, the city as name and "city,
                // state" as address; the results and search text are then cleared.
                BSFavoriteLocationModel loc = new BSFavoriteLocationModel(place.latitude, place.longitude, place.name, place.address, getApplicationContext());
                BSFavLocManager.getInstance().addLocation(loc);
                foundAdapter.clear();
                ((EditText) findViewById(R.id.et_locationSearch)).setText("");
                refresh();
            }
        });

        findViewById(R.id.btn_locationSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = ((EditText) findViewById(R.id.et_locationSearch)).getText().toString().trim();
                // A blank or whitespace-only query starts no lookup.
                if (query.length() > 0)
                    new GeocodeLookupTask(query).execute();
            }
        });

        refresh();
    }

    private void refresh() {
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation();
        // The listener is detached before setChecked so a programmatic change does not call
        // setEnabled and refresh again; it is attached afterwards.
        deviceCheckBox.setOnCheckedChangeListener(null);
        // With no device model the checkbox is disabled and unchecked.
        deviceCheckBox.setEnabled(device != null);
        deviceCheckBox.setChecked(device != null && device.getEnabled());
        // The row falls back to the generic device-location string when there is no model or no
        // name.
        deviceNameView.setText(device != null && name(device) != null ? name(device) : getString(R.string.fsdk_device_location));
        deviceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BSDeviceManager.getInstance().setEnabled(isChecked);
                refresh();
            }
        });

        // Favorites are reloaded from the manager, so the list always shows its current order.
        favoritesAdapter.clear();
        favoritesAdapter.addAll(BSFavLocManager.getInstance().getLocations());
    }

    private void select(BSLocationModel loc) {
        // Selection is stored by uuid, and finishing returns to the previous screen, where
        // listeners of the selection can react.
        BSActiveLocationManager.getInstance().setSelectedLocation(loc.getUuid());
        finish();
    }

    private static String name(BSLocationModel loc) {
        return loc.getNickName() != null ? loc.getNickName() : loc.getActualName();
    }

    // Looks up places by city name through the web API's geocode report.
    private final class GeocodeLookupTask extends AsyncTask<Void, Void, BaronTextProducts.GeocodeLookupResult.Entry[]> {
        private final String query;

        GeocodeLookupTask(String query) {
            this.query = query;
        }

        @Override
        protected BaronTextProducts.GeocodeLookupResult.Entry[] doInBackground(Void... params) {
            // The query is sent URL-encoded as the single UTF-8 parameter name.
            List<NameValuePair> args = new ArrayList<NameValuePair>();
            args.add(new BasicNameValuePair("name", query));
            SybeMexApplication app = SybeMexApplication.getInstance();
            try {
                BaronTextProducts.GeocodeLookupResult result = app.getBaronWebConnector()
                        .fetchJson("reports/geocode/city.json", URLEncodedUtils.format(args, "UTF-8"), BaronTextProducts.GeocodeLookupResult.class);
                if (result != null && result.geocode != null)
                    return result.geocode.data;
            } catch (BaronWebConnector.RequestFailedException fe) {
                // When the failure reports an invalid access key, that key is reset in the
                // application before the error is logged.
                if (fe.invalidAccessKey())
                    app.resetAccessKey(fe.getAccessKey());
                Logger.eLog(TAG, "Geocode failed: " + fe.getMessage());
            } catch (IOException ioe) {
                Logger.eLog(TAG, "Geocode error: " + ioe.getMessage());
            }
            // Null stands for a failed request or a reply without geocode data; onPostExecute then
            // lists nothing and shows the no-places toast.
            return null;
        }

        @Override
        protected void onPostExecute(BaronTextProducts.GeocodeLookupResult.Entry[] results) {
            // A closing activity gets no list update or toast.
            if (isFinishing())
                return;
            foundAdapter.clear();
            if (results != null) {
                // Coordinates come as [longitude, latitude].
                for (BaronTextProducts.GeocodeLookupResult.Entry e : results) {
                    // Entries without a city or without exactly two coordinates are skipped.
                    if (e.city == null || e.coordinates == null || e.coordinates.length != 2)
                        continue;
                    // The state is appended when present, so a city and state show as "city,
                    // state".
                    String address = e.state != null ? e.city + ", " + e.state : e.city;
                    foundAdapter.add(new PlaceEntry(e.city, address, e.coordinates[1], e.coordinates[0]));
                }
            }
            // The toast also covers failures and replies whose entries were all skipped.
            if (foundAdapter.isEmpty())
                Toast.makeText(BSLocationsActivity.this, R.string.fsdk_no_places_found, Toast.LENGTH_SHORT).show();
        }
    }
}
