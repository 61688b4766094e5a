/*
 * Shows one location's weather page and keeps it in step with sibling pages. newInstance stores
 * the location ID and device flag as arguments, and onActivityCreated reads them back. onResume
 * then resolves the model, through the injected data source or else through the device or
 * favorite-location manager. It registers weather, alert-tap and device listeners, pushes the
 * model into the child views through update, and loads ads and the condition background. Scrolling
 * is shared through the BSScrollManager singleton: this page publishes its own offset on scroll
 * and mirrors offsets reported to it as a BSScrollListener, while onPause removes the listeners
 * that onResume added.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManagerListener;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.ui.ads.AdFragment;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxFragment;
import com.sybemex.forecastsdk.utils.ImageUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Acts both as a source of scroll offsets, listening to its own scroll view, and as a receiver of
 * offsets from the shared scroll manager through BSScrollListener.
 */
public final class BSForecastLocationFragment extends Fragment implements ViewTreeObserver.OnScrollChangedListener, BSScrollListener {

    private Context context;
    private BSWeatherLocationModelListener weatherListener;
    private BSLocationDataSource dataSource;
    /**
     * Kept after the first onCreateView so later calls return the same inflated hierarchy instead
     * of inflating again; update and onDestroyView look child views up through it.
     */
    protected View view = null;
    private String locationID;
    private ImageView bgImageView;
    private BSFavLocManagerListener locMgrListener;
    private BSDeviceManagerListener devMgrListener;
    private ArrayList<String> adUnits;
    private LinearLayout forecastLocationLayout;
    private NestedScrollView scrollView;
    /**
     * Offset seen by the previous onScrollChanged call, used to skip publishing a value that has
     * not changed.
     */
    private float lastScrollY = 0;
    private BSWeatherLocationModel location;
    /**
     * Boxed Boolean that starts as false and is overwritten from the "isDevice" argument in
     * onActivityCreated before onResume unboxes it.
     */
    private Boolean isDevice = false;

    /**
     * Both values travel in the arguments bundle under "locationId" and "isDevice", the keys
     * onActivityCreated reads, so they survive the framework re-creating the fragment.
     */
    public static BSForecastLocationFragment newInstance(String locationID, Boolean isDevice) {

        BSForecastLocationFragment f = new BSForecastLocationFragment();

        Bundle args = new Bundle();
        args.putString("locationId", locationID);
        args.putBoolean("isDevice", isDevice);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier call is reused, so the lookups and the scroll listener
        // registration below run only on the first inflation.
        if(view != null)
            return view;
        view = inflater.inflate(R.layout.fragment_bsforecastlocationview, container, false);

        scrollView = view.findViewById(R.id.sv_location);
        // Starts the page at the offset the other pages last published, so moving between location
        // pages keeps the same vertical position.
        scrollView.scrollTo( 0, (int)BSScrollManager.getInstance().getScrollYOffset() );
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        forecastLocationLayout = view.findViewById(R.id.forecastLocationView);
        bgImageView = view.findViewById(R.id.iv_forecastLocationBG);


        if(devMgrListener == null) {
            // When the device location is geocoded, the current-location header is refreshed from
            // this page's model field, not from the callback argument.
            devMgrListener = new BSDeviceManagerListener() {
                protected void currentLocationGeocoded(BSDeviceLocationModel locationModel) {
                    CurrentLocationView curLocVw = view.findViewById(R.id.currentLocationView);
                    curLocVw.setLocation(location);
                }
            };
        }

        // A tap on this page's alert banner shows the location's alerts.
        if(locMgrListener == null) {
            locMgrListener = new BSFavLocManagerListener() {
                @Override
                public void alertTappedForLocation(BSLocationModel tapped) {
                    // Compared by reference, so only a tap reported for the exact model instance
                    // this page resolved in onResume opens the alerts inbox.
                    if (tapped == location)
                        BSAlertsInboxFragment.showAlerts(context, tapped);
                }
            };
        }

        if(weatherListener == null) {

            // Condition updates refresh the page background: the condition's weather code and
            // daylight flag select an image URL, and Picasso loads it into the background view on
            // the main thread.
            weatherListener = new BSWeatherLocationModelListener() {

                @Override
                protected void didUpdateCurrentConditions() {
                    final Condition metar = location.getCondition();

                    if (metar != null) {
                        final String url = ImageUtil.getBackgroundURLForCondition(metar.weatherCodeValue, metar.daylight, context);
                        // This will get called from another thread so we have to put this into a handler
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                Picasso.with(context).load(url).fit()
                                        .into(bgImageView);
                            }
                        });
                    }

                }
            };
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read here, before onResume, so locationID and isDevice are set when the
        // model is resolved.
        Bundle args = getArguments();
        locationID = args.getString("locationId");
        isDevice = args.getBoolean("isDevice");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Device pages ask for the device location and other pages look the model up by ID; an
        // injected data source takes precedence over the singleton managers in both cases.
        BSWeatherLocationModel loc = null;

        if(isDevice) {
            if(dataSource != null) {
                loc = dataSource.getDeviceLocation();
            } else {
                loc = BSDeviceManager.getInstance().getDeviceLocation();
            }
        } else {
            if (dataSource != null) {
                loc = dataSource.getLocationForId(locationID);
            } else {
                loc = BSFavLocManager.getInstance().getLocationForId(locationID);
            }
        }

        // With no model, for example an unknown ID, nothing is set up on this resume: no
        // listeners, child views, scroll sync, ads or background.
        if(loc == null)
            return;

        location = loc;
        // Registered on each resume and removed in onPause, so the page reacts to model updates
        // only while resumed.
        location.addWeatherListener(weatherListener);
        BSFavLocManager.getInstance().addLocationChangeListener(locMgrListener);

        update();

        // Location is non-null at this point, so the check comes down to the type test: the
        // device-manager listener is added for device models alone.
        if(location != null && loc instanceof BSDeviceLocationModel) {
            BSDeviceManager.getInstance().addDeviceChangeListener(devMgrListener);
        }

        BSScrollManager.getInstance().addScrollListener(this);
        // The shared offset is applied again after 500 ms through scrollViewTo, which moves the
        // view without publishing the move back to the manager.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                scrollViewTo(BSScrollManager.getInstance().getScrollYOffset());
            }
        }, 500);

        // Ads appear only if setAdUnits was called before this resume; a null or empty list adds
        // none.
        setupAds(getChildFragmentManager(), adUnits);


        // The background is also set from the condition already cached on the model, so a page
        // whose condition is loaded gets its background without waiting for the next update.
        final Condition metar = location.getCondition();

        if (metar != null) {
            final String url = ImageUtil.getBackgroundURLForCondition(metar.weatherCodeValue, metar.daylight, context);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Picasso.with(context).load(url).fit()
                            .into(bgImageView);
                }
            });
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Removal runs for every source onResume may register with, including when onResume
        // returned early or the model is not a device model.
        BSScrollManager.getInstance().removeScrollListener(this);

        if (location != null) {
            location.removeWeatherListener(weatherListener);
        }
        BSDeviceManager.getInstance().removeDeviceChangeListener(devMgrListener);
        BSFavLocManager.getInstance().removeLocationChangeListener(locMgrListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The current-location view is torn down here, but the view field stays set and a later
        // onCreateView returns it.
        CurrentLocationView curLocVw = view.findViewById(R.id.currentLocationView);
        curLocVw.destroy();
    }

    /**
     * Must be set before onResume to take effect; while it is null the device and
     * favorite-location managers supply the model.
     */
    public void setDataSource(BSLocationDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setAdUnits(ArrayList<String> units) {
        this.adUnits = units;
    }

    /**
     * Hands the same model to five child views found by ID; it does nothing before a model has
     * been resolved and relies on view having been inflated.
     */
    public void update(){
        if (location != null) {

            CurrentLocationView curLocVw = view.findViewById(R.id.currentLocationView);
            curLocVw.setLocation(location);

            CurrentDataView curDataVw = view.findViewById(R.id.currentDataView);
            curDataVw.setLocation(location);

            ForecastView forVw = view.findViewById(R.id.forecastView);
            forVw.setLocation(location);

            MasterGraphView graphVw = view.findViewById(R.id.masterGraphView);
            graphVw.setLocation(location);

            MasterSunMoonView mMoon = view.findViewById(R.id.masterSunMoonView);
            mMoon.setLocation(location);
        }
    }

    @Override
    public void onScrollChanged() {
        // Publishes only when the offset moved since the last callback: a scroll reported as 120
        // and then 120 again publishes once.
        float y = scrollView.getScrollY();
        if(y != lastScrollY) {
            BSScrollManager.getInstance().setScrollYOffset(y);
        }
        lastScrollY = y;
    }

    public void scrollViewTo(float yPoint) {
        // Does nothing until onCreateView has run, since the scroll view is looked up there.
        if (this.view != null) {
            //disable scroll listeners so scrollViewTo doesn't generate feedback loop
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);

            scrollView.scrollTo( 0, (int)yPoint );

            // enable scroll listeners back
            scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        }
    }

    public String getLocationID(){
        return this.locationID;
    }

    /**
     * Offsets published through the shared manager are mirrored into this page's scroll view.
     */
    public void scrollValueChanged(float yVal) {
        scrollViewTo(yVal);
    }

    /**
     * Sets the shared offset directly without moving this page's own scroll view.
     */
    public void setScrollYOffset(float yVal) {
        BSScrollManager.getInstance().setScrollYOffset(yVal);
    }

    /**
     * Places one AdFragment per ad unit into fixed containers. A single unit goes into the fourth
     * container. With several, indexes 0, 1 and 2 map to containers one to three and any later
     * index to the fourth. The entry "none" leaves its slot empty, and a container that already
     * holds a fragment is left as is, so a later resume does not replace a loaded ad. Example:
     * ["a","none","b"] puts a in container one, leaves two empty and puts b in three.
     */
    private void setupAds(FragmentManager fManager, ArrayList<String>adUnits) {

        if(adUnits == null || adUnits.size() == 0)
            return;

        if(adUnits.size() == 1) {
            // A lone "none" entry disables ads for the page.
            if(adUnits.get(0).compareTo("none") == 0) return;
            Fragment fragAd = fManager.findFragmentById(R.id.adContainer4);
            if (fragAd == null) {
                Bundle args = new Bundle();
                args.putString("unit", adUnits.get(0));
                args.putBoolean("forceBanner", false);

                fragAd = new AdFragment();
                fragAd.setArguments(args);

                FragmentTransaction ft = fManager.beginTransaction();
                ft.replace(R.id.adContainer4, fragAd);
                ft.commit();
            }
        } else {
            for (int i = 0; i < adUnits.size(); i++) {

                if(adUnits.get(i).compareTo("none") == 0) continue;

                Fragment fragAd;

                if(i==0) {
                    fragAd = fManager.findFragmentById(R.id.adContainer1);
                } else if(i==1) {
                    fragAd = fManager.findFragmentById(R.id.adContainer2);
                } else if(i==2) {
                    fragAd = fManager.findFragmentById(R.id.adContainer3);
                } else {
                    fragAd = fManager.findFragmentById(R.id.adContainer4);
                }

                if (fragAd != null) continue;

                Bundle args = new Bundle();
                args.putString("unit", adUnits.get(i));
                args.putBoolean("forceBanner", false);

                fragAd = new AdFragment();
                fragAd.setArguments(args);

                FragmentTransaction ft = fManager.beginTransaction();
                // The replace target repeats the index-to-container mapping used for the lookup
                // above, so the two mappings must change together.
                if (i == 0) {
                    ft.replace(R.id.adContainer1, fragAd);
                } else if (i == 1) {
                    ft.replace(R.id.adContainer2, fragAd);
                } else if (i == 2) {
                    ft.replace(R.id.adContainer3, fragAd);
                } else {
                    ft.replace(R.id.adContainer4, fragAd);
                }

                ft.commit();
            }
        }
    }



}
