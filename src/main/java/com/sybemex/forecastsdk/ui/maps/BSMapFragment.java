/*
 * Shows a weather map whose animated product layer, satellite base and legend are chosen through
 * on-screen controls, with each choice stored on SybeMexApplication so a new view starts from it.
 * onCreateView wires the controls and asks for the Google map asynchronously, so map-dependent
 * steps wait for onMapReady or check that map is set. WeatherMapView reports animation frames and
 * states back through the listener methods, which drive the seek bar, the time label and the play
 * button. Lifecycle calls are forwarded to mapView, and earthquakes are fetched once per created
 * view and added as a layer when they arrive.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.velocityweather.Core.APIClient;
import com.bradanor.velocityweather.Core.APIProduct;
import com.bradanor.velocityweather.Core.Parsers.EarthquakesParser;
import com.bradanor.velocityweather.Core.RequestParams;
import com.bradanor.velocityweather.Core.TextAPIProduct;
import com.bradanor.velocityweather.Map.Earthquakes.EarthquakesLayer;
import com.bradanor.velocityweather.Map.Earthquakes.EarthquakesLayerOptions;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Map.TMSProductLayer;
import com.bradanor.velocityweather.Map.WMSProductLayer;
import com.bradanor.velocityweather.Map.WeatherMapView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.Logger;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The weather map: the chosen product animated over the map, earthquakes, and markers at the alert
 * locations the app asked to show. Product, satellite base and legend are kept by the application.
 */
public class BSMapFragment extends Fragment implements OnMapReadyCallback, WeatherMapView.OnAnimationListener {

    /**
     * Zoom used for every camera move here: the active location, the centre of the alert locations
     * and the auto-pan target.
     */
    private static final float LOCATION_ZOOM = 7;

    private WeatherMapView mapView;
    /**
     * Null until onMapReady and again after onDestroyView; applyMapType checks it, while
     * showRequestedPlace expects it to be set.
     */
    private GoogleMap map;
    /**
     * The product layer showProduct last added; it is removed before a new one is added, so this
     * class keeps one product layer on the map at a time.
     */
    private Layer productLayer;
    /**
     * Starts at -1 and is set by showProduct before the spinner listener exists, so the listener's
     * first call for the already chosen position adds nothing.
     */
    private int productIndex = -1;
    /**
     * Markers placed by showRequestedPlace, removed before the next set is placed; onDestroyView
     * only empties the list, because their map goes away with the view.
     */
    private final List<Marker> alertMarkers = new ArrayList<>();
    private Button playButton;
    private SeekBar timeSeekBar;
    private TextView timeTextView;
    private LinearLayout legendLayout;
    /**
     * Parallel arrays read by spinner position; index i of each describes the same product as
     * index i of the names array.
     */
    private String[] productCodes, productConfigs, productKinds;
    /**
     * Pattern for the time label: in an English locale a frame at 15:05 on a Tuesday reads "Tue
     * 3:05 PM".
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("EEE h:mm a");

    /**
     * Subclasses override this to use another layout, as the tablet fragment does; that layout
     * must hold every view id looked up in onCreateView.
     */
    protected int getLayoutId() {
        return R.layout.fragment_bsmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        final SybeMexApplication app = SybeMexApplication.getInstance();

        mapView = view.findViewById(R.id.wmv_map);
        // The wrapped map view must get onCreate with the saved state before the map is requested;
        // onMapReady then runs later, once the map exists.
        mapView.onCreate(savedInstanceState);
        mapView.getMapView().getMapAsync(this);
        mapView.setOnAnimationListener(this);

        playButton = view.findViewById(R.id.btn_mapPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While playing, the button pauses; in any other state it calls toggleAnimation.
                if (mapView.getAnimationState() == WeatherMapView.ANIMATION_PLAYING)
                    mapView.pauseAnimation();
                else
                    mapView.toggleAnimation();
            }
        });
        timeTextView = view.findViewById(R.id.tv_mapTime);
        timeSeekBar = view.findViewById(R.id.sb_mapTime);
        // Progress passes unconverted both ways (onAnimationFrame sets it, seekAnimation receives
        // it), so both sides use a 0 to 100 scale; the SeekBar clamps anything above 100.
        timeSeekBar.setMax(100);
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress from onAnimationFrame also lands here; without the fromUser check
                // every frame would seek the animation to the frame it is already on.
                if (fromUser)
                    mapView.seekAnimation(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        productCodes = getResources().getStringArray(R.array.fsdk_map_product_codes);
        productConfigs = getResources().getStringArray(R.array.fsdk_map_product_configs);
        productKinds = getResources().getStringArray(R.array.fsdk_map_product_kinds);
        Spinner productSpinner = view.findViewById(R.id.sp_mapProduct);
        ArrayAdapter<String> products = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.fsdk_map_product_names));
        products.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        productSpinner.setAdapter(products);
        int selected = app.getSelectedProduct();
        // A stored index that no longer fits, such as -1 or 5 with five products, falls back to
        // the first product.
        if (selected < 0 || selected >= productCodes.length)
            selected = 0;
        productSpinner.setSelection(selected);
        showProduct(selected);
        productSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Reselecting the shown product does nothing, so the layer isn't rebuilt.
                if (position != productIndex) {
                    app.setSelectedProduct(position);
                    showProduct(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        CheckBox satelliteCheckBox = view.findViewById(R.id.cb_mapSatellite);
        satelliteCheckBox.setChecked(app.getUseSatellite());
        satelliteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setUseSatellite(isChecked);
                // Before the map is ready this does nothing; onMapReady applies the type then.
                applyMapType();
            }
        });

        legendLayout = view.findViewById(R.id.ll_mapLegend);
        // The legend is built once, whatever the setting; the checkbox only changes its
        // visibility.
        showLegend();
        legendLayout.setVisibility(app.getShowLegends() ? View.VISIBLE : View.GONE);
        CheckBox legendCheckBox = view.findViewById(R.id.cb_mapLegend);
        legendCheckBox.setChecked(app.getShowLegends());
        legendCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setShowLegends(isChecked);
                legendLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        loadEarthquakes();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // On the first resume the map is usually still null and onMapReady shows the requested
        // place; later resumes pick up alert locations set while the fragment was away.
        if (map != null)
            showRequestedPlace();
    }

    @Override
    public void onPause() {
        // The animation is paused before the view is paused, and the button then shows the play
        // text through onAnimationStateChanged.
        mapView.pauseAnimation();
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        // Clearing map turns a later applyMapType into a no-op until a new view gets its map.
        map = null;
        alertMarkers.clear();
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        applyMapType();

        // The camera goes to the active location first; showRequestedPlace may then move it again
        // to alert locations or an auto-pan target.
        BSLocationModel active = BSActiveLocationManager.getInstance().getActiveLocation();
        if (active != null)
            map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(active.getCoordinate(), LOCATION_ZOOM)));
        showRequestedPlace();
    }

    private void applyMapType() {
        if (map == null)
            return;
        // The checkbox forces hybrid imagery; otherwise the SDK's default type string picks the
        // base, compared without case, and null or an unknown value gives the normal map.
        if (SybeMexApplication.getInstance().getUseSatellite()) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            return;
        }
        String type = BaronForecast.getInstance().getDefaultMapType();
        if ("satellite".equalsIgnoreCase(type))
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        else if ("hybrid".equalsIgnoreCase(type))
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        else if ("terrain".equalsIgnoreCase(type))
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        else
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Alert locations the app set (each shown once, with a marker), else a requested pan.
     */
    private void showRequestedPlace() {
        SybeMexApplication app = SybeMexApplication.getInstance();
        LatLng[] alertLocations = app.getAlertLocations();
        // The length check keeps at least one point in the bounds builder, whose build() throws
        // when it holds none.
        if (app.isAlertLocationSet() && alertLocations != null && alertLocations.length > 0) {
            // The request is cleared before use, so each set of alert locations is shown once; a
            // later call falls to the auto-pan branch.
            app.clearAlertLocation();
            for (Marker marker : alertMarkers)
                marker.remove();
            alertMarkers.clear();

            LatLngBounds.Builder bounds = LatLngBounds.builder();
            for (LatLng location : alertLocations) {
                alertMarkers.add(map.addMarker(new MarkerOptions().position(location)));
                bounds.include(location);
            }
            // The camera centres on the middle of the bounds at a fixed zoom rather than fitting
            // them: points (34, -86) and (36, -86) centre on (35, -86) at zoom 7.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(bounds.build().getCenter(), LOCATION_ZOOM)));
        } else if (app.isMapAutoPanRequested()) {
            // The auto-pan flag isn't cleared here, so each call pans again while the app still
            // reports it as requested.
            LatLng target = new LatLng(app.getMapAutoPanLat(), app.getMapAutoPanLon());
            map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(target, LOCATION_ZOOM)));
        }
    }

    private void showProduct(int index) {
        productIndex = index;
        if (productLayer != null)
            mapView.removeLayer(productLayer);
        // Only the kind "wms" gives a WMS layer; any other kind gives a TMS layer, with the code
        // and config strings passed on as read.
        if ("wms".equals(productKinds[index]))
            productLayer = new WMSProductLayer(productCodes[index], productConfigs[index]);
        else
            productLayer = new TMSProductLayer(productCodes[index], productConfigs[index]);
        mapView.addLayer(productLayer, new LayerOptions());
    }

    // The product legend: its colours with their labels, from the SDK's resources.
    private void showLegend() {
        String[] labels = getResources().getStringArray(R.array.fsdk_map_legend_labels);
        TypedArray colors = getResources().obtainTypedArray(R.array.fsdk_map_legend_colors);
        // The labels array sets the count; a colour missing at index i reads as 0, a transparent
        // background.
        for (int i = 0; i < labels.length; i++) {
            TextView cell = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.view_bsmap_legend_item, legendLayout, false);
            cell.setBackgroundColor(colors.getColor(i, 0));
            cell.setText(labels[i]);
            legendLayout.addView(cell);
        }
        // The TypedArray is recycled once every colour has been read.
        colors.recycle();
    }

    private void loadEarthquakes() {
        new TextAPIProduct("reports/earthquakes/all.json", new RequestParams()).request(APIClient.getApiClient(),
                new APIProduct.UIThreadCallback<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response may come after onDestroyView has destroyed mapView, so the
                        // layer is only added while the fragment still has a view.
                        if (getView() != null)
                            mapView.addLayer(new EarthquakesLayer(), new EarthquakesLayerOptions(new EarthquakesParser().parse(response)));
                    }

                    @Override
                    public void onError(Throwable t) {
                        // A failure is only logged; the map stays without earthquakes until a view
                        // is created again.
                        Logger.eLog("BSMapFragment", "Earthquakes not loaded: " + t);
                    }
                });
    }

    @Override
    public void onAnimationFrame(Date date, int progress) {
        timeSeekBar.setProgress(progress);
        // A null date blanks the label instead of formatting.
        timeTextView.setText(date != null ? timeFormat.format(date) : "");
    }

    @Override
    public void onAnimationStateChanged(int state) {
        // The button shows the pause text while playing, the loading text while loading and the
        // play text in every other state.
        if (state == WeatherMapView.ANIMATION_PLAYING)
            playButton.setText(R.string.fsdk_pause);
        else if (state == WeatherMapView.ANIMATION_LOADING)
            playButton.setText(R.string.fsdk_loading);
        else
            playButton.setText(R.string.fsdk_play);
    }
}
