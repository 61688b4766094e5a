/*
 * Fills two sections from the location's forecasts: a row of up to 24 hour cells and a list of
 * days. update redraws only the section whose product changed, or both when given null. Each
 * section is emptied and inflated again on every redraw, with temperatures converted to the app's
 * current units and missing values shown as placeholders.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Products.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel.BSWeatherType;
import com.sybemex.forecastsdk.utils.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Shows the hourly forecast as a row of hours and the daily forecast as a list of days.
 */
public class ForecastView extends BaseDataView {

    /**
     * Cap on hour cells, however many hours the forecast holds.
     */
    private static final int MAX_HOURS = 24;

    private LinearLayout hourlyLayout, dailyLayout;

    public ForecastView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        View view = LayoutInflater.from(context).inflate(R.layout.view_forecast, this, true);
        hourlyLayout = view.findViewById(R.id.ll_hourly);
        dailyLayout = view.findViewById(R.id.ll_daily);
    }

    @Override
    protected void update(BSWeatherType product) {
        // Two separate checks, so a null product redraws both sections.
        if (product == null || product == BSWeatherType.HOURLY_FORECAST)
            updateHourly();
        if (product == null || product == BSWeatherType.DAILY_FORECAST)
            updateDaily();
    }

    private void updateHourly() {
        // Emptied first, so a missing forecast leaves the section blank rather than stale.
        hourlyLayout.removeAllViews();
        List<HourlyForecast> hours = location.getHourlyForecast();
        if (hours == null) return;

        Units tempUnits = BaronForecast.getInstance().getTemperatureUnits();
        // In 12-hour style "ha" gives e.g. "3PM", lowercased to "3pm"; in 24-hour style "HH:mm"
        // gives "15:00".
        SimpleDateFormat sdf = format("ha", "HH:mm");
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < hours.size() && i < MAX_HOURS; i++) {
            HourlyForecast hour = hours.get(i);
            View item = inflater.inflate(R.layout.view_forecast_hour, hourlyLayout, false);
            ((TextView) item.findViewById(R.id.tv_hourTime)).setText(hour.validBegin != null ? sdf.format(hour.validBegin).toLowerCase() : "--");
            ((TextView) item.findViewById(R.id.tv_hourTemp)).setText(temperature(hour.temperature == null ? null : hour.temperature.getValue(tempUnits, tempUnits)));
            ((TextView) item.findViewById(R.id.tv_hourPrecip)).setText(percent(hour.precipitationProbability == null ? null : hour.precipitationProbability.getSourceValue()));
            // The icon is set only when a weather code exists; the second argument is true for
            // hours outside daylight.
            if (hour.weatherCodeValue != null)
                ((ImageView) item.findViewById(R.id.iv_hourIcon)).setImageResource(ImageUtil.getSybeMexIcon(hour.weatherCodeValue, !hour.daylight));
            hourlyLayout.addView(item);
        }
    }

    private void updateDaily() {
        dailyLayout.removeAllViews();
        List<DailyForecast> days = location.getDailyForecast();
        if (days == null) return;

        Units tempUnits = BaronForecast.getInstance().getTemperatureUnits();
        SimpleDateFormat sdf = format("EEEE", "EEEE");
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (DailyForecast day : days) {
            // The daytime part is used when present, otherwise the night part; both may be null.
            DailyForecast.Forecast part = day.daytimeForecast != null ? day.daytimeForecast : day.nighttimeForecast;
            View item = inflater.inflate(R.layout.view_forecast_day, dailyLayout, false);

            // The day's description is the fallback name; with a dated part the name becomes the
            // weekday in the location's zone.
            String name = day.description;
            if (part != null && part.validBegin != null)
                name = sdf.format(part.validBegin);
            ((TextView) item.findViewById(R.id.tv_dayName)).setText(name);
            ((TextView) item.findViewById(R.id.tv_dayHiLo)).setText(
                    temperature(day.temperatureMax == null ? null : day.temperatureMax.getValue(tempUnits, tempUnits)) + " / "
                    + temperature(day.temperatureMin == null ? null : day.temperatureMin.getValue(tempUnits, tempUnits)));
            // Condition text, precipitation and icon come only from a part; with neither part
            // those views keep their layout defaults.
            if (part != null) {
                ((TextView) item.findViewById(R.id.tv_dayText)).setText(part.weatherCodeText);
                ((TextView) item.findViewById(R.id.tv_dayPrecip)).setText(percent(part.precipitationProbability == null ? null : part.precipitationProbability.getSourceValue()));
                if (part.weatherCodeValue != null)
                    ((ImageView) item.findViewById(R.id.iv_dayIcon)).setImageResource(ImageUtil.getSybeMexIcon(part.weatherCodeValue, part == day.nighttimeForecast));
            }
            dailyLayout.addView(item);
        }
    }

    private static String temperature(Double value) {
        // Math.round gives a whole number, e.g. 21.6 becomes "22" plus the suffix; null becomes
        // "---".
        return value == null ? "---" : Math.round(value) + "\u00ba";
    }

    private static String percent(Double value) {
        // A missing value leaves the cell empty; e.g. 40.4 becomes "40%".
        return value == null ? "" : Math.round(value) + "%";
    }
}
