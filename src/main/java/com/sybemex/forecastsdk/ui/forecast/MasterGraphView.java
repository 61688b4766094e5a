/*
 * Draws the first 24 hours of the hourly forecast as a graph. update copies hours with a
 * temperature into three parallel lists and invalidates; onDraw reads only those lists. Points are
 * spaced evenly across the width, temperatures are scaled between their own minimum and maximum,
 * and precipitation bars are scaled against 100. Every third point gets a value label above and an
 * hour label below.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.bradanor.velocityweather.Core.Products.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel.BSWeatherType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Draws the next hours of the hourly forecast: temperature as a line with its values, precipitation
 * chance as bars, and the hour under every few points.
 */
public class MasterGraphView extends BaseDataView {

    private static final int MAX_HOURS = 24;
    private static final int LABEL_EVERY = 3;

    /**
     * Parallel lists: the same index always refers to the same hour.
     */
    private final List<Double> temps = new ArrayList<>();
    private final List<Double> precips = new ArrayList<>();
    private final List<String> hours = new ArrayList<>();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MasterGraphView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default; without this the graph would never appear.
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        // Translucent fill, so the temperature line and labels stay visible over the bars.
        barPaint.setColor(Color.argb(120, 80, 160, 255));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(11 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void update(BSWeatherType product) {
        if (product == null || product == BSWeatherType.HOURLY_FORECAST)
            updateGraphData();
    }

    private void updateGraphData() {
        temps.clear();
        precips.clear();
        hours.clear();

        List<HourlyForecast> forecast = location.getHourlyForecast();
        if (forecast != null) {
            Units tempUnits = BaronForecast.getInstance().getTemperatureUnits();
            SimpleDateFormat sdf = format("ha", "HH:mm");

            for (int i = 0; i < forecast.size() && i < MAX_HOURS; i++) {
                HourlyForecast hour = forecast.get(i);
                // Hours without a temperature are skipped entirely, keeping the three lists
                // aligned; a missing precipitation chance counts as 0.
                if (hour.temperature == null)
                    continue;
                temps.add(hour.temperature.getValue(tempUnits, tempUnits));
                precips.add(hour.precipitationProbability == null ? 0.0 : hour.precipitationProbability.getSourceValue());
                Date time = hour.validBegin;
                hours.add(time == null ? "" : sdf.format(time).toLowerCase());
            }
        }
        // Invalidates even when the lists were just emptied, so an absent forecast clears the old
        // graph.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = temps.size();
        // With fewer than two points n - 1 would be zero in the step division, so nothing is
        // drawn.
        if (n < 2)
            return;

        // The line color is parsed from the color scheme on every draw; Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        linePaint.setColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));

        float text = textPaint.getTextSize();
        // Margins of one text height at the sides and two above and below leave room for the value
        // labels over the line and the hour labels under it.
        float left = getPaddingLeft() + text;
        float right = getWidth() - getPaddingRight() - text;
        float top = getPaddingTop() + 2 * text;
        float bottom = getHeight() - getPaddingBottom() - 2 * text;
        // Example: 24 points across a plot 460 pixels wide gives a step of 20.
        float step = (right - left) / (n - 1);

        double min = temps.get(0), max = temps.get(0);
        for (double t : temps) {
            min = Math.min(min, t);
            max = Math.max(max, t);
        }
        // When every temperature is equal the range becomes 1 to avoid dividing by zero, and all
        // points sit on the bottom edge.
        double range = max - min == 0 ? 1 : max - min;

        // Precipitation chance: bars from the bottom, full height at 100%.
        float barWidth = step / 2;
        for (int i = 0; i < n; i++) {
            float x = left + i * step;
            // Example: 40% on a plot 200 high gives a bar 80 high; each bar is half a step wide
            // and centered on its point.
            float h = (float) (precips.get(i) / 100.0) * (bottom - top);
            canvas.drawRect(x - barWidth / 2, bottom - h, x + barWidth / 2, bottom, barPaint);
        }

        Path path = new Path();
        for (int i = 0; i < n; i++) {
            float x = left + i * step;
            // Y is inverted: the minimum lands on bottom and the maximum on top; with min 10, max
            // 20 and 15 on a plot 200 high the point sits 100 above bottom.
            float y = (float) (bottom - (temps.get(i) - min) / range * (bottom - top));
            if (i == 0)
                path.moveTo(x, y);
            else
                path.lineTo(x, y);

            // Labels fall on points 0, 3, 6 and so on, eight of them for 24 points; the value sits
            // half a text height above the point, the hour 1.5 text heights below the plot.
            if (i % LABEL_EVERY == 0) {
                canvas.drawText(Math.round(temps.get(i)) + "\u00ba", x, y - text / 2, textPaint);
                canvas.drawText(hours.get(i), x, bottom + 1.5f * text, textPaint);
            }
        }
        canvas.drawPath(path, linePaint);
    }
}
