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

import com.bradanor.velocityweather.Core.Products.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunEvents;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Shows the day's sun events (dawn, sunrise, sunset, dusk) and the current moon phase.
 */
public class MasterSunMoonView extends BaseDataView {

    private BSWeatherLocationModel location;
    private BSWeatherLocationModelListener weatherListener;
    private TextView dawnTextView, sunriseTextView, sunsetTextView, duskTextView, moonPhaseTextView, moonIllumTextView;

    public MasterSunMoonView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        View view = LayoutInflater.from(context).inflate(R.layout.view_sunmoon, this, true);
        dawnTextView = view.findViewById(R.id.tv_sunDawn);
        sunriseTextView = view.findViewById(R.id.tv_sunRise);
        sunsetTextView = view.findViewById(R.id.tv_sunSet);
        duskTextView = view.findViewById(R.id.tv_sunDusk);
        moonPhaseTextView = view.findViewById(R.id.tv_moonPhase);
        moonIllumTextView = view.findViewById(R.id.tv_moonIllum);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (location != null) {
            location.removeWeatherListener(getLocListener());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (location != null) {
            location.removeWeatherListener(getLocListener());
        }
    }

    public void setLocation(BSWeatherLocationModel location) {
        if (this.location != null) {
            this.location.removeWeatherListener(getLocListener());
        }
        this.location = location;
        this.location.addWeatherListener(getLocListener());
        updateSunData();
        updateMoonData();
    }

    private BSWeatherLocationModelListener getLocListener() {
        if (weatherListener == null) {
            weatherListener = new BSWeatherLocationModelListener() {
                @Override
                protected void didUpdateSunEvents() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            updateSunData();
                        }
                    });
                }

                @Override
                protected void didUpdateMoonPhases() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            updateMoonData();
                        }
                    });
                }
            };
        }
        return weatherListener;
    }

    private void updateSunData() {
        SunEvents sun = location.getSunEvents();
        SimpleDateFormat sdf = new SimpleDateFormat(DateFormat.is24HourFormat(getContext()) ? "HH:mm" : "h:mma");
        if (location.getTimezone() != null)
            sdf.setTimeZone(location.getTimezone());

        dawnTextView.setText(time(sdf, sun == null ? null : sun.dawnTime));
        sunriseTextView.setText(time(sdf, sun == null ? null : sun.riseTime));
        sunsetTextView.setText(time(sdf, sun == null ? null : sun.setTime));
        duskTextView.setText(time(sdf, sun == null ? null : sun.duskTime));
    }

    private void updateMoonData() {
        List<MoonPhase> phases = location.getMoonPhases();
        MoonPhase phase = phases == null || phases.isEmpty() ? null : phases.get(0);
        if (phase == null) {
            moonPhaseTextView.setText("---");
            moonIllumTextView.setText("");
            return;
        }
        moonPhaseTextView.setText(phase.type);
        moonIllumTextView.setText(phase.illuminated == null ? "" : Math.round(phase.illuminated.getSourceValue()) + "% illuminated");
    }

    private static String time(SimpleDateFormat sdf, Date date) {
        return date == null ? "---" : sdf.format(date).toLowerCase();
    }
}
