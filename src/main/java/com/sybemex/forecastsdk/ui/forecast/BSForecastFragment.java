/*
 * Pages through one BSForecastLocationFragment per location, device location first when enabled,
 * then the favorites, and keeps the pager on the selected location. onResume reads up to four ad
 * units from the arguments, rebuilds the pages and registers for device and selection changes;
 * onPause unregisters. Turning the device location on or off rebuilds the pages, and a selection
 * change only moves the pager. reloadPages does nothing until the view exists.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManagerListener;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the device location (when enabled) and the favorites, one BSForecastLocationFragment
 * each, opening at the selected location. Subclasses call reloadPages() to redraw every page.
 */
public class BSForecastFragment extends Fragment {

    private ViewPager pager;
    private View noLocationsView;
    /**
     * Page order; a page's position is its index here, so the adapter and showLocation both read
     * this list.
     */
    private final List<BSLocationModel> locations = new ArrayList<>();
    /**
     * One list filled in place by readAdUnits and handed to every page the adapter creates.
     */
    private final ArrayList<String> adUnits = new ArrayList<>();
    private BSDeviceManagerListener devMgrListener;
    private BSActiveLocationManagerListener activeLocListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bsforecast, container, false);
        noLocationsView = view.findViewById(R.id.tv_noForecastLocations);
        pager = view.findViewById(R.id.vp_forecast);
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                BSLocationModel loc = locations.get(position);
                // Each page receives only the location's uuid and whether it is the device
                // location.
                BSForecastLocationFragment f = BSForecastLocationFragment.newInstance(loc.getUuid(), loc instanceof BSDeviceLocationModel);
                f.setAdUnits(adUnits);
                return f;
            }

            @Override
            public int getCount() {
                return locations.size();
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager drop and rebuild every page on
                // notifyDataSetChanged, so pages follow reorders, deletions and the device page
                // coming or going instead of keeping fragments from the old positions.
                return PagerAdapter.POSITION_NONE;
            }
        });

        // Enabling or disabling the device location adds or removes the first page, so every
        // position shifts and the pages must be rebuilt.
        devMgrListener = new BSDeviceManagerListener() {
            @Override
            protected void currentLocationEnabled(BSDeviceLocationModel locationModel) {
                reloadPages();
            }

            @Override
            protected void currentLocationDisabled(BSDeviceLocationModel locationModel) {
                reloadPages();
            }
        };
        activeLocListener = new BSActiveLocationManagerListener() {
            // Only the selected location moves the pager; active-location changes are ignored
            // here.
            @Override
            public void activeLocationChanged(BSLocationModel locationModel) {
            }

            @Override
            public void selectedLocationChanged(BSLocationModel locationModel) {
                showLocation(locationModel);
            }
        };
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ad units are read before the reload so the pages it creates get the current list.
        readAdUnits();
        reloadPages();
        BSDeviceManager.getInstance().addDeviceChangeListener(devMgrListener);
        BSActiveLocationManager.getInstance().addLocationChangeListener(activeLocListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        BSDeviceManager.getInstance().removeDeviceChangeListener(devMgrListener);
        BSActiveLocationManager.getInstance().removeLocationChangeListener(activeLocListener);
    }

    /**
     * Rebuilds the pages from the device location and the favorites, then shows the selected
     * location.
     */
    public void reloadPages() {
        // Before onCreateView there is no pager and the call is ignored.
        if (pager == null)
            return;
        locations.clear();
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation();
        if (device != null && device.getEnabled()) {
            locations.add(device);
        }
        locations.addAll(BSFavLocManager.getInstance().getLocations());

        // The adapter is notified only after the list is complete, so getCount and getItem see the
        // new order.
        pager.getAdapter().notifyDataSetChanged();
        noLocationsView.setVisibility(locations.isEmpty() ? View.VISIBLE : View.GONE);
        // The selected location may have moved to another position, or onto a page just added, so
        // it is looked up again.
        showLocation(BSActiveLocationManager.getInstance().getSelectedLocation());
    }

    private void showLocation(BSLocationModel selected) {
        // Locations are matched by uuid, not by object; with no match, such as a deleted favorite,
        // the pager stays where it is, and false switches pages without animation.
        if (selected == null)
            return;
        for (int i = 0; i < locations.size(); i++) {
            if (locations.get(i).getUuid().equals(selected.getUuid())) {
                pager.setCurrentItem(i, false);
                return;
            }
        }
    }

    // The page's ad units arrive as "adUnit1".."adUnitN"; a gap stays "none" so later units keep
    // their slots.
    private void readAdUnits() {
        adUnits.clear();
        Bundle args = getArguments();
        if (args == null)
            return;
        // Example: adUnit1 "A" and adUnit3 "C" give i=1 [A], i=2 nothing, i=3 pads to size 2 then
        // adds C, so [A, none, C]; missing units after the last present one are not padded, and no
        // more than four are read.
        for (int i = 1; i <= 4; i++) {
            String unit = args.getString(String.format("adUnit%d", i));
            if (unit != null) {
                while (adUnits.size() < i - 1)
                    adUnits.add("none");
                adUnits.add(unit);
            }
        }
    }
}
