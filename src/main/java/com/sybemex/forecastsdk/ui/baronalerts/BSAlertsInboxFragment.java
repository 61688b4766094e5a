/*
 * Lists the current alerts of the device location, when it is enabled, and of every favorite, and
 * opens an alert's details on tap. onResume rebuilds the location list, registers one shared
 * weather listener on each location and fills the list. An alert update from any location re-reads
 * every location's alerts on the main thread. onPause unregisters the listener from the same list.
 * The static showAlerts and showAlert dialogs need only a Context and a location, so other screens
 * can call them too.
 */
package com.sybemex.forecastsdk.ui.baronalerts;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.NWS.Alert;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the current alerts of the device location and the favorites. A tap shows the alert's text,
 * with a map button when the app asked for one.
 */
public class BSAlertsInboxFragment extends Fragment {

    /**
     * Snapshot of the locations taken in onResume; onPause removes the listener from exactly
     * these, so the list must not be rebuilt between the two without registering again.
     */
    private final List<BSLocationModel> locations = new ArrayList<>();
    private ArrayAdapter<AlertEntry> adapter;
    private BSWeatherLocationModelListener weatherListener;

    /**
     * Pairs an alert with the location it belongs to, so the row can show the place name and a tap
     * can open the right details and map coordinate.
     */
    private static final class AlertEntry {
        final BSLocationModel location;
        final Alert alert;

        AlertEntry(BSLocationModel location, Alert alert) {
            this.location = location;
            this.alert = alert;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bsalertsinbox, container, false);

        // super.getView inflates or recycles the row and writes the entry's toString into the
        // title view; both text views are then overwritten with the alert type and the location
        // name.
        adapter = new ArrayAdapter<AlertEntry>(getActivity(), R.layout.view_bsalert_row, R.id.tv_alertRowTitle) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                AlertEntry entry = getItem(position);
                ((TextView) row.findViewById(R.id.tv_alertRowTitle)).setText(entry.alert.type);
                ((TextView) row.findViewById(R.id.tv_alertRowLocation)).setText(locationName(getActivity(), entry.location));
                return row;
            }
        };

        ListView list = view.findViewById(R.id.lv_alerts);
        list.setEmptyView(view.findViewById(R.id.tv_noAlerts));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AlertEntry entry = adapter.getItem(position);
                showAlert(getActivity(), entry.location, entry.alert);
            }
        });

        // Posting to the main looper keeps the adapter and list changes on the UI thread, whatever
        // thread delivers the update.
        weatherListener = new BSWeatherLocationModelListener() {
            @Override
            protected void didUpdateAlerts() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        loadAlerts();
                    }
                });
            }
        };
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first keeps a second resume from listing locations and alerts twice.
        locations.clear();
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation();
        // The device location comes first and only while enabled; a disabled one is neither listed
        // nor listened to.
        if (device != null && device.getEnabled()) {
            locations.add(device);
        }
        locations.addAll(BSFavLocManager.getInstance().getLocations());
        for (BSLocationModel loc : locations) {
            loc.addWeatherListener(weatherListener);
        }
        // Fills the list at once from the alerts the locations already hold.
        loadAlerts();
    }

    @Override
    public void onPause() {
        super.onPause();
        for (BSLocationModel loc : locations) {
            loc.removeWeatherListener(weatherListener);
        }
    }

    private void loadAlerts() {
        // Rebuilds from scratch, device location first, then favorites in manager order, each
        // location's alerts in its own order; a location with null alerts adds nothing, and an
        // empty result lets the list show its empty view.
        adapter.clear();
        for (BSLocationModel loc : locations) {
            List<Alert> alerts = loc.getAlerts();
            if (alerts == null)
                continue;
            for (Alert alert : alerts) {
                adapter.add(new AlertEntry(loc, alert));
            }
        }
    }

    // The device location has no name until the geocoder gives it one.
    private static String locationName(Context context, BSLocationModel loc) {
        // A nickname wins over the actual name; a location with neither, such as a device location
        // not yet geocoded, gets the generic device-location string.
        String name = loc.getNickName() != null ? loc.getNickName() : loc.getActualName();
        return name != null ? name : context.getString(R.string.fsdk_device_location);
    }

    /** A location's alerts, listed by type; a tap shows that alert's details. */
    public static void showAlerts(final Context context, final BSLocationModel location) {
        // The types array is parallel to alerts, so the tapped index which maps straight back to
        // its alert.
        final List<Alert> alerts = location.getAlerts();
        String[] types = new String[alerts.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = alerts.get(i).type;
        }
        new AlertDialog.Builder(context)
                .setTitle(locationName(context, location))
                .setItems(types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the alerts list captured when the dialog opened, so the tap matches
                        // what was shown even if the location's alerts change meanwhile.
                        showAlert(context, location, alerts.get(which));
                    }
                })
                .show();
    }

    private static void showAlert(Context context, final BSLocationModel location, Alert alert) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(alert.type + " \u2013 " + locationName(context, location))
                .setMessage(alert.text)
                .setPositiveButton(R.string.fsdk_close, null);

        // The map button appears only when the flag is set and a handler exists; the handler gets
        // a one-element array holding this location's coordinate.
        if (BaronForecast.showMapButtonInAlertDetails && BaronForecast.mapButtonHander != null) {
            builder.setNeutralButton(R.string.fsdk_show_on_map, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BaronForecast.mapButtonHander.showMapAtLatLon(new LatLng[]{location.getCoordinate()});
                }
            });
        }
        builder.show();
    }
}
