/*
 * Shows dawn, sunrise, sunset and dusk from the location's sun events, and the first entry of its
 * moon phases as the current phase. update redraws the sun or moon part whose product changed, or
 * both for null. Times are written in the location's zone in the device's 12- or 24-hour style,
 * and missing values show "---".
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunEvents;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel.BSWeatherType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Shows the day's sun events (dawn, sunrise, sunset, dusk) and the current moon phase.
 */
public class MasterSunMoonView extends BaseDataView {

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
    protected void update(BSWeatherType product) {
        if (product == null || product == BSWeatherType.SUN_EVENTS)
            updateSunData();
        if (product == null || product == BSWeatherType.MOON_PHASES)
            updateMoonData();
    }

    private void updateSunData() {
        SunEvents sun = location.getSunEvents();
        // "h:mma" gives e.g. "6:42AM", lowercased by time to "6:42am".
        SimpleDateFormat sdf = format("h:mma", "HH:mm");

        // Missing sun events fill all four fields with "---" instead of leaving old times.
        dawnTextView.setText(time(sdf, sun == null ? null : sun.dawnTime));
        sunriseTextView.setText(time(sdf, sun == null ? null : sun.riseTime));
        sunsetTextView.setText(time(sdf, sun == null ? null : sun.setTime));
        duskTextView.setText(time(sdf, sun == null ? null : sun.duskTime));
    }

    private void updateMoonData() {
        List<MoonPhase> phases = location.getMoonPhases();
        // A null or empty list counts as no phase, and both fields are reset.
        MoonPhase phase = phases == null || phases.isEmpty() ? null : phases.get(0);
        if (phase == null) {
            moonPhaseTextView.setText("---");
            moonIllumTextView.setText("");
            return;
        }
        moonPhaseTextView.setText(phase.type);
        // Illumination is rounded, e.g. 63.7 becomes "64% illuminated"; without it the field is
        // blanked.
        moonIllumTextView.setText(phase.illuminated == null ? "" : Math.round(phase.illuminated.getSourceValue()) + "% illuminated");
    }

    private static String time(SimpleDateFormat sdf, Date date) {
        return date == null ? "---" : sdf.format(date).toLowerCase();
    }
}
