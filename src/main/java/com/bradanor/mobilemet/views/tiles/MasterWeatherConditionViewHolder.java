/*
 * Shows a home-page tile with a horizontally scrolling list of weather cards, one per location:
 * the device location comes first when it is enabled, followed by the favourites, and then
 * moveActiveToFront reorders the list. onBindData sets the title, registers a device-change
 * listener and builds the list, and viewDetached removes the same listener. The listener is
 * created once per holder, so each add and remove refers to one object. With no locations, a
 * prompt is shown instead, and tapping it requests the standard forecast tab. Device-location
 * events rebuild the adapter's list in place.
 */
package com.bradanor.mobilemet.views.tiles;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.fragments.TabletHomePage;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.tennesseevalleynow.R;

import java.util.ArrayList;
import java.util.List;

public class MasterWeatherConditionViewHolder extends TabletHomePage.BaseTileViewHolder {
    protected RecyclerView recyclerView;
    protected TextView noLocTextView;
    protected LocationAdapter adapter;
    protected LinearLayoutManager layoutManager;
    protected int currentPage = 0;

    private boolean initialized = false;

    private BSDeviceManagerListener deviceListener;

    private SybeMexApplication app;

    public MasterWeatherConditionViewHolder(ViewGroup parent, Activity activity) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.tablet_master_weather_tile, parent, false), activity);

        noLocTextView = (TextView) itemView.findViewById(R.id.weather_noloc_textview);
        // Kept hidden until loadLocations decides between the prompt and the list.
        noLocTextView.setVisibility(View.INVISIBLE);

        recyclerView = (RecyclerView)itemView.findViewById(R.id.weather_recycler_view);
        // Changes to the items do not change the RecyclerView's own size, so it skips re-measuring
        // itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        // The listener rebuilds the same ordering as loadLocations whenever the first visible card
        // changes.
        recyclerView.setOnScrollListener(new ScrollListener(layoutManager) {
            @Override
            public void onPositionChanged(int index) {
                // findFirstVisibleItemPosition returns -1 when no item is laid out, so negative
                // indices stop here.
                if (index < 0) {
                    return;
                }

                List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
                BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation();
                if(device != null && device.getEnabled()) {
                    locations.add(0, device);
                }
                BSActiveLocationManager.getInstance().moveActiveToFront(locations);

                locations.get(index);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onBindData(SybeMexConfig.HomePage.Tile tile) {
        super.onBindData(tile);

        TextView title = (TextView) itemView.findViewById(R.id.tileTitle);
        title.setText(((SybeMexConfig.HomePage.ForecastTile) tile).label);

        // onBindData can run more than once; getDeviceListener returns the same object each time,
        // so viewDetached can remove it.
        BSDeviceManager.getInstance().addDeviceChangeListener(getDeviceListener());

        loadLocations();
    }

    private void loadLocations() {
        List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation();
        // The device entry is inserted at index 0 only when it exists and is enabled;
        // moveActiveToFront then runs on the complete list.
        if(device != null && device.getEnabled()) {
            locations.add(0, device);
        }
        BSActiveLocationManager.getInstance().moveActiveToFront(locations);

        // Stored for the prompt's click handler, which runs later.
        app = SybeMexApplication.getInstance();

        if (locations.size() > 0) {
            noLocTextView.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);

            // Each load makes a new adapter holding this list, replacing any earlier one.
            adapter = new LocationAdapter(activity,locations);
            recyclerView.setAdapter(adapter);
        }
        else {
            noLocTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);

            noLocTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    app.requestTab(SybeMexApplication.TabType.STD_FORECAST);
                }
            });
        }
    }

    @Override
    public void viewDetached() {
        BSDeviceManager.getInstance().removeDeviceChangeListener(getDeviceListener());
    }

    /**
     * Lazily creates the listener that keeps the location list in sync with the device location state.
     */
    private BSDeviceManagerListener getDeviceListener() {
        if (deviceListener == null) {
            deviceListener = new BSDeviceManagerListener() {
                @Override
                protected void currentLocationEnabled(BSDeviceLocationModel device) {
                    if(adapter == null) { // no adapter yet, so the locations have to be loaded first
                        loadLocations();
                    }
                    else {
                        // Rebuilds only when the device entry is not already shown, with the
                        // device first and the active location in front, as loadLocations does;
                        // the list replaces the prompt an empty list left.
                        if(!adapter.hasDeviceLocation()) {
                            List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
                            // The device from the event is inserted without checking getEnabled,
                            // since this callback reports that it was enabled.
                            locations.add(0, device);
                            BSActiveLocationManager.getInstance().moveActiveToFront(locations);
                            adapter.setLocations(locations);
                            adapter.notifyDataSetChanged();
                            noLocTextView.setVisibility(View.INVISIBLE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                protected void currentLocationDisabled(BSDeviceLocationModel device) {
                    // With no adapter there is nothing shown that could contain the device entry.
                    if(adapter == null) {
                        return;
                    }

                    // Rebuilding adds the device only if it is still enabled, so with favourites A
                    // and B a shown list D, A, B becomes A, B.
                    if(adapter.hasDeviceLocation()) {
                        List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
                        BSDeviceLocationModel deviceLoc = BSDeviceManager.getInstance().getDeviceLocation();
                        if(deviceLoc != null && deviceLoc.getEnabled()) {
                            locations.add(0, deviceLoc);
                        }
                        BSActiveLocationManager.getInstance().moveActiveToFront(locations);

                        adapter.setLocations(locations);
                        adapter.notifyDataSetChanged();

                    }
                    // If the rebuild left nothing, for example no favourites and the device now
                    // disabled, the prompt replaces the empty list.
                    if(adapter.getItemCount() == 0) {
                        noLocTextView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);

                        noLocTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                app.requestTab(SybeMexApplication.TabType.STD_FORECAST);
                            }
                        });
                    }
                }

                @Override
                protected void currentLocationGeocoded(BSDeviceLocationModel device) {
                    if(adapter == null) {
                        return;
                    }
                    // If the device entry is already shown, nothing is rebuilt; otherwise the list
                    // is rebuilt and gains the device entry if it is now enabled.
                    if(!adapter.hasDeviceLocation()) {
                        List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
                        BSDeviceLocationModel deviceLoc = BSDeviceManager.getInstance().getDeviceLocation();
                        if(deviceLoc != null && deviceLoc.getEnabled()) {
                            locations.add(0, deviceLoc);
                        }
                        BSActiveLocationManager.getInstance().moveActiveToFront(locations);
                        adapter.setLocations(locations);
                        adapter.notifyDataSetChanged();
                    }
                }
            };
        }

        return deviceListener;
    }

    /**
     * Holds the list of locations behind the cards. The constructor keeps the list it is given,
     * while setLocations copies it, so later changes to the caller's list do not reach the
     * adapter.
     */
    private final class LocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<BSLocationModel> locations;
        private Activity activity;
        private int screenWidth;

        public LocationAdapter(Activity activity, List<BSLocationModel> locations) {
            this.activity = activity;
            this.locations = locations;
        }

        public final void setLocations(List<BSLocationModel> locations) {
            this.locations = new ArrayList<>();
            this.locations.addAll(locations);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new WeatherConditionViewHolder(viewGroup, activity);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            WeatherConditionViewHolder tholder = (WeatherConditionViewHolder) holder;
            tholder.onBindData(locations.get(position));

            DisplayMetrics outMetrics = new DisplayMetrics();
            // The display is measured again on every bind.
            activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

            screenWidth = outMetrics.widthPixels;

            ViewGroup.LayoutParams params = tholder.itemView.getLayoutParams();

            // Each card spans the full screen width; on a 1280 px wide display a card is 1280 px
            // wide and 640 + 90 = 730 px high.
            params.height = (screenWidth / 2) + 90;
            params.width = screenWidth;

            tholder.itemView.setLayoutParams(params);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            return locations.size();
        }

        /**
         * Returns true if any entry is a BSDeviceLocationModel, and false for a null or empty
         * list.
         */
        public final boolean hasDeviceLocation() {
            if(locations == null) {
                return false;
            }

            for(int i = 0; i < locations.size(); i++) {
                if(locations.get(i) instanceof BSDeviceLocationModel) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Calls onPositionChanged only when the first visible position differs from the last one
     * reported. It starts at 0, so scrolling that keeps card 0 first reports nothing.
     */
    abstract class ScrollListener extends RecyclerView.OnScrollListener {
        LinearLayoutManager layoutManager;
        int lastPosition = 0;


        public ScrollListener(LinearLayoutManager manager) {
            this.layoutManager = manager;

            lastPosition = 0;
        }


        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);

            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();

            int launchPosition = layoutManager.findFirstVisibleItemPosition();


            // For example, scrolling from card 0 to card 1 reports 1 once, and further scroll
            // events while card 1 stays first are ignored.
            if (launchPosition != lastPosition) {
                lastPosition = launchPosition;
                onPositionChanged(lastPosition);
            }
        }


        public abstract void onPositionChanged(int lastPosition);
    }
}
