/*
 * Renders a location's secondary current readings (cloud cover, visibility, dewpoint and pressure)
 * along with its sunrise and sunset times. setLocation stores the model, registers one cached
 * weather listener and renders both groups at once. The listener later stores fresh conditions or
 * sun events and posts the re-render to the main thread. The onPause, onResume and onDestroy
 * overrides remove or re-add that listener, so a paused view stops receiving updates.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

final class CurrentAdvDataView extends BaseDataView {

    private Context context;
    private View view = null;
    private BSWeatherLocationModel location;
    /**
     * Latest condition snapshot; the listener writes it on the callback thread and the posted
     * runnable reads it on the main thread.
     */
    private Condition metar;
    private BSWeatherLocationModelListener weatherListener;
    /**
     * Both hold the same time pattern, chosen from the device's 12- or 24-hour setting on each sun
     * update.
     */
    private String srcString, sdfString;
    private SunEvents sun;
    private TextView sunriseTextView, sunsetTextView, visibilityTextView, dewTextView, pressureTextView, windTextView, cloudCoverTextView;

    public CurrentAdvDataView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        // With attachToRoot true the layout is added under this LinearLayout and inflate returns
        // this view itself, so view is set once here and not reassigned.
        view = LayoutInflater.from(context).inflate(R.layout.view_currentadvdata, this, true);

        sunriseTextView = view.findViewById(R.id.tv_currentSunrise);
        sunsetTextView = view.findViewById(R.id.tv_currentSunset);
        visibilityTextView = view.findViewById(R.id.tv_currentVis);
        dewTextView = view.findViewById(R.id.tv_currentDew);
        pressureTextView = view.findViewById(R.id.tv_currentPressure);

        cloudCoverTextView = view.findViewById(R.id.tv_cloudCover);
    }

    /**
     * getLocListener always returns the same cached instance, so this removes exactly the listener
     * setLocation or onResume added.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (location != null) {
            location.removeWeatherListener(getLocListener());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (location != null) {
            location.removeWeatherListener(getLocListener());
        }
    }

    /**
     * Re-adds the cached listener removed in onPause, so a resumed view picks up later updates.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (location != null) {
            location.addWeatherListener(getLocListener());
        }
    }

    /**
     * location must be non-null because it is dereferenced at once. The listener is added before
     * the current condition and sun events are read, and both groups are rendered synchronously on
     * the calling thread.
     */
    public void setLocation(BSWeatherLocationModel location) {
        this.location = location;
        this.location.addWeatherListener(getLocListener());

        metar = this.location.getCondition();
        updateCurrentData();

        sun = this.location.getSunEvents();
        updateSunData();
    }

    private BSWeatherLocationModelListener getLocListener() {

        if(weatherListener == null) {

            // Both callbacks read the model through the location field at call time, so after
            // setLocation switches models they read the new one.
            weatherListener = new BSWeatherLocationModelListener() {

                @Override
                protected void didUpdateCurrentConditions() {
                    Logger.dLog("CurrentBasicData", "Updated conditions");
                    metar = location.getCondition();

                    // This will get called from another thread so we have to put this into a handler
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            updateCurrentData();
                        }
                    });

                }
                @Override
                protected void didUpdateSunEvents() {
                    sun = location.getSunEvents();
                    // This will get called from another thread so we have to put this into a handler
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            updateSunData();
                        }
                    });

                }
            };
        }
        return weatherListener;

    }

    /**
     * Formats sunrise and sunset in the location's own time zone. The sun field only decides
     * whether anything is drawn; the times come from a fresh getSunEvents call. Example: 18:42
     * local time shows as "6:42pm" on a 12-hour device and as "18:42" on a 24-hour one.
     */
    private void updateSunData() {
        if (sun == null || view == null) return;

        TimeZone timeZone = location.getTimezone();

        // DateFormat.is24HourFormat reads the user's system clock setting through the context.
        boolean is24Hour = DateFormat.is24HourFormat(context);

        if (!is24Hour) {
            srcString = "h:mma";
            sdfString = "h:mma";
        } else {
            srcString = "HH:mm";
            sdfString = "HH:mm";
        }

        SimpleDateFormat incSDF = new SimpleDateFormat(srcString);
        incSDF.setTimeZone(timeZone);

        SunEvents currSun = location.getSunEvents();

        SimpleDateFormat sdf = new SimpleDateFormat(sdfString);
        sdf.setTimeZone(location.getTimezone());

        // Lower-casing turns the AM/PM marker into "am" or "pm".
        sunriseTextView.setText("" + sdf.format(currSun.riseTime).toLowerCase());
        sunsetTextView.setText("" + sdf.format(currSun.setTime).toLowerCase());
    }

    /**
     * Renders the four readings in the units configured on BaronForecast, with "---" for any
     * reading that is missing.
     */
    private void updateCurrentData() {
        if (metar != null && view != null) {

            // Get our desired units
            BaronForecast.getInstance().getWindUnits();
            Units distanceUnits = BaronForecast.getInstance().getDistanceUnits();
            Units pressureUnits = BaronForecast.getInstance().getPressureUnits();
            Units temperatureUnits = BaronForecast.getInstance().getTemperatureUnits();

            // Missing cloud cover shows as 0% rather than dashes, and a value of 37.6 prints as
            // "38" through the "%.0f" format.
            double cloud = 0;
            if (metar.cloudCover != null) {
                cloud = metar.cloudCover.getSourceValue();
            }
            cloudCoverTextView.setText("Cloud Cover: " + String.format("%.0f", cloud) + "%");

            if (metar.visibility != null) {
                Double visibilityValue = metar.visibility.getValue(distanceUnits, distanceUnits);
                // Visibility is rounded before display and before the unit label is chosen: 9.6
                // becomes "10", followed by the label for 10.
                visibilityTextView.setText("Visibility: "+Math.round(visibilityValue)+" "+ BaronForecast.getInstance().getDistanceLabel(Math.round(visibilityValue)));
            } else {
                visibilityTextView.setText("Visibility: --- " + BaronForecast.getInstance().getDistanceLabel(0.0));
            }


            if (metar.dewPoint != null) {
                double dewPointValue = metar.dewPoint.getValue(temperatureUnits, temperatureUnits);
                dewTextView.setText("Dewpoint: "+Math.round(dewPointValue)+"\u00ba");
            } else {
                dewTextView.setText("Dewpoint: ---\u00ba");
            }

            if (metar.pressure != null) {
                double pressValue = metar.pressure.getValue(pressureUnits, pressureUnits);
                // Pressure keeps two decimals, so 29.921 shows as "29.92", and its label is chosen
                // from the unrounded value.
                pressureTextView.setText("Pressure: "+String.format("%.2f",pressValue)+" "+ BaronForecast.getInstance().getPressureLabel(pressValue));
            } else {
                pressureTextView.setText("Pressure: --- "+ BaronForecast.getInstance().getPressureLabel(Math.round(0.0F)));
            }
        } else {
            // Without a condition every reading falls back to its placeholder, and cloud cover
            // shows "---%" here instead of 0%.
            if (view != null) {
                if (metar == null) {
                    Logger.dLog("CurrentBasicData", "Updated conditions - null data");
                }
                cloudCoverTextView.setText("Cloud Cover: ---%");
                visibilityTextView.setText("Visibility: --- "+ BaronForecast.getInstance().getDistanceLabel(0.0));
                dewTextView.setText("Dewpoint: ---\u00ba");
                pressureTextView.setText("Pressure: --- "+ BaronForecast.getInstance().getPressureLabel(Math.round(0.0F)));
            }
        }
    }
}
