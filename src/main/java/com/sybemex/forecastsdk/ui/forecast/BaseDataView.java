package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.sybemex.forecastsdk.models.BSCoreLocationModelListener;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel.BSWeatherType;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;

import java.text.SimpleDateFormat;

/**
 * Base of the forecast page's data views, with the lifecycle hooks the page can pass on. A view given
 * its location through setLocation draws in update, on the main thread, as the products refresh.
 */
public class BaseDataView extends LinearLayout {

    protected BSWeatherLocationModel location;

    private final BSWeatherLocationModelListener weatherListener = new BSWeatherLocationModelListener() {
        @Override
        protected void didUpdateHourlyForecast() {
            updateOnMain(BSWeatherType.HOURLY_FORECAST);
        }

        @Override
        protected void didUpdateDailyForecast() {
            updateOnMain(BSWeatherType.DAILY_FORECAST);
        }

        @Override
        protected void didUpdateSunEvents() {
            updateOnMain(BSWeatherType.SUN_EVENTS);
        }

        @Override
        protected void didUpdateMoonPhases() {
            updateOnMain(BSWeatherType.MOON_PHASES);
        }
    };

    // The zone may come after a product was drawn: all is drawn again in it.
    private final BSCoreLocationModelListener coreListener = new BSCoreLocationModelListener() {
        @Override
        public void locationChanged() {
        }

        @Override
        public void locationNameChanged() {
        }

        @Override
        public void didUpdateTimezone() {
            updateOnMain(null);
        }
    };

    public BaseDataView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void onResume() {
        if (location != null) {
            location.addWeatherListener(weatherListener);
            location.addCoreLocationListener(coreListener);
        }
    }

    public void onPause() {
        stopListening();
    }

    public void onDestroy() {
        stopListening();
    }

    public void setLocation(BSWeatherLocationModel location) {
        stopListening();
        this.location = location;
        this.location.addWeatherListener(weatherListener);
        this.location.addCoreLocationListener(coreListener);
        update(null);
    }

    /**
     * Draws what comes from the product, or everything when product is null.
     */
    protected void update(BSWeatherType product) {
    }

    /**
     * A format in the location's zone, in the device's 12- or 24-hour style.
     */
    protected SimpleDateFormat format(String pattern12, String pattern24) {
        SimpleDateFormat sdf = new SimpleDateFormat(DateFormat.is24HourFormat(getContext()) ? pattern24 : pattern12);
        sdf.setTimeZone(location.getTimezone());
        return sdf;
    }

    private void stopListening() {
        if (location != null) {
            location.removeWeatherListener(weatherListener);
            location.removeCoreLocationListener(coreListener);
        }
    }

    // The model calls from the thread that fetched.
    private void updateOnMain(final BSWeatherType product) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                update(product);
            }
        });
    }
}
