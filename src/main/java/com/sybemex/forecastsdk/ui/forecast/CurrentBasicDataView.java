/*
 * Renders a location's headline conditions: temperature, a feels-like value, condition text and
 * icon, and an alert banner. setLocation stores the model, registers one cached weather listener,
 * draws conditions and alerts at once and wires the banner tap to BSFavLocManager. The listener
 * stores new conditions, today's forecast or alerts as they arrive and posts condition and alert
 * redraws to the main thread. The lifecycle overrides add and remove that same listener.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Products.NWS.Alert;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.utils.ImageUtil;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.List;

final class CurrentBasicDataView extends BaseDataView {

    private View view = null;
    private BSWeatherLocationModel location;
    /**
     * Latest condition snapshot, written on the callback thread and read by the redraw posted to
     * the main thread.
     */
    private Condition metar;
    private BSWeatherLocationModelListener weatherListener;
    private TextView tempTextView,
            conditionTextView,
            hiloTextView,
            alertTitleTextView,
            feelsLikeTextView;
    private ImageView conditionIcon;
    private DailyForecast forecast;
    /**
     * Alerts last read from the model; updateAlertData names the first alert and counts the rest.
     */
    private List<Alert> alertList;
    private LinearLayout alertLayout;

    public CurrentBasicDataView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        // With attachToRoot true the layout is added under this LinearLayout, and the returned
        // view is this view itself.
        view = LayoutInflater.from(context).inflate(R.layout.view_currentbasicdata, this, true);

        conditionIcon = view.findViewById(R.id.iv_currentbasicIcon);
        tempTextView = view.findViewById(R.id.tv_currentbasicTemp);
        conditionTextView = view.findViewById(R.id.tv_currentbasicCondition);
        feelsLikeTextView = view.findViewById(R.id.tv_currentbasicFeelsLike);

        alertLayout = view.findViewById(R.id.ll_alertLayout);
        alertTitleTextView = view.findViewById(R.id.tv_alertName);

        // Set it to invisible since we are setting alerts after now
        alertLayout.setVisibility(INVISIBLE);
    }

    /**
     * The cached listener instance is removed here and in onPause, matching the one added in
     * setLocation and onResume.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (location != null) {
            location.removeWeatherListener(getLocListener());
        }
    }

    /**
     * Re-registers the same cached listener that onPause removed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (location != null) {
            location.addWeatherListener(getLocListener());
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
     * location must be non-null. Conditions and alerts are drawn synchronously from the model's
     * cached values, and the listener handles later changes.
     */
    public void setLocation(BSWeatherLocationModel location) {

        Logger.dLog("CurrentBasicData", "Adding listeners");

        tempTextView.setText("...");

        this.location = location;
        this.location.addWeatherListener(getLocListener());

        metar = this.location.getCondition();
        updateCurrentData();

        alertList = this.location.getAlerts();
        updateAlertData();

        // Final copy for the click listener, so a tap reports the model that was current when
        // setLocation ran; the cast requires the weather model to also be a BSLocationModel. The
        // forecast page's alert-tap listener opens the inbox only when the reported model is the
        // same instance it holds.
        final BSWeatherLocationModel loc = this.location;

        alertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BSFavLocManager.getInstance().alertTapped((BSLocationModel) loc);
            }
        });
    }

    /**
     * Built once on first use. Condition and alert changes re-render on the main thread, while a
     * today-forecast change is only stored.
     */
    private BSWeatherLocationModelListener getLocListener() {
        if(weatherListener == null) {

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
                protected void didUpdateTodayForecast() {
                    forecast = location.getTodayForecast();
                }

                @Override
                protected void didUpdateAlerts() {
                    alertList = location.getAlerts();

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            updateAlertData();
                        }
                    });

                }
            };
        }
        return weatherListener;
    }

    /**
     * Temperatures use the units configured on BaronForecast and are rounded to whole degrees.
     */
    private void updateCurrentData() {
        if (metar != null && view != null) {
            // Get our desired units
            Units tempUnits = BaronForecast.getInstance().getTemperatureUnits();

            // When temperature is missing this stays 0, and the feels-like comparisons below use
            // 0.
            double actTemp = 0;

            if (metar.temperature != null) {
                actTemp = metar.temperature.getValue(tempUnits, tempUnits);
                tempTextView.setText(Math.round(actTemp) + "\u00ba");
            } else {
                tempTextView.setText("---");
            }

            // Heat index takes precedence over wind chill when both exist, but it is shown only if
            // it is above the temperature; wind chill is shown only if it is below it. Example: 88
            // with a heat index of 95 reads "FEELS LIKE: 95º", and 30 with a wind chill of 22
            // reads "FEELS LIKE: 22º"; in every other case the temperature itself is shown.
            if (metar.heatIndex != null) {
                double heatInd = metar.heatIndex.getValue(tempUnits, tempUnits);
                if (heatInd > actTemp) {
                    feelsLikeTextView.setText("FEELS LIKE: " + Math.round(heatInd) + "\u00ba");
                } else {
                    feelsLikeTextView.setText("FEELS LIKE: " + Math.round(actTemp) + "\u00ba");
                }
            } else if (metar.windChill != null) {
                double windChill = metar.windChill.getValue(tempUnits, tempUnits);
                if (windChill < actTemp) {
                    feelsLikeTextView.setText("FEELS LIKE: " + Math.round(windChill) + "\u00ba");
                } else {
                    feelsLikeTextView.setText("FEELS LIKE: " + Math.round(actTemp) + "\u00ba");
                }
            } else {
                feelsLikeTextView.setText("FEELS LIKE: " + Math.round(actTemp) + "\u00ba");
            }

            conditionTextView.setText(metar.weatherCodeText);
            conditionIcon.setImageResource(ImageUtil.getSybeMexIcon(metar.weatherCodeValue, false));
        } else {
            // Without a condition only temperature and feels-like are blanked; the condition text
            // and icon keep their previous contents.
            if (view != null) {
                if (metar == null) {
                    Logger.dLog("CurrentBasicData", "Updated conditions - null data");
                }
                tempTextView.setText("---");
                feelsLikeTextView.setText("FEELS LIKE: ---");
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the banner's space reserved, so the layout does not shift
     * when alerts appear or clear; a null list and an empty list both hide it.
     */
    private void updateAlertData() {
        if (alertList == null || alertList.size() == 0) {
            alertLayout.setVisibility(INVISIBLE);
        } else {
            alertLayout.setVisibility(VISIBLE);
            // Only the first alert is named and the others are counted: with three alerts the banner
            // reads, for example, "Tornado Warning and 2 others...".
            String titleString = this.alertList.get(0).type;
            if (alertList.size() == 1) {
                alertTitleTextView.setText(titleString);
            } else if (alertList.size() == 2) {
                alertTitleTextView.setText(titleString + " and 1 other...");
            } else {
                alertTitleTextView.setText(titleString + " and " + (alertList.size() - 1) + " others...");
            }

        }
    }
}
