/*
 * Draws current relative humidity as a two-slice ring chart with its value in text, and shows wind
 * speed in the chosen units with an arrow image rotated from the wind direction. Data comes from
 * the location's Condition: setLocation stores the location, registers a lazily created listener
 * and draws once, and the listener posts redraws to the main thread when current conditions or
 * today's forecast update. onPause and onDestroy detach the listener, and onResume attaches it
 * again. updateCurrentData fills the speed, unit, arrow and a percentage label, then updatePoPData
 * rebuilds both rings and overwrites the humidity label.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.utils.Logger;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the current humidity and wind as rings, with the wind speed and a wind direction arrow.
 */
final class CurrentPieView extends BaseDataView {

    private View view = null;

    private PieChart humidChart;
    private PieChart windChart;
    private ImageView windIcon;
    private TextView humidTextView, windTextView, windUnitTextView;
    /**
     * This is the latest Condition read from the location; it stays null until the location
     * provides one, and while it is null the views show placeholders.
     */
    private Condition metar;

    private BSWeatherLocationModel location;

    private BSWeatherLocationModelListener weatherListener;

    /**
     * Construct the view using the provided Context.
     *
     * @param context parent context
     */
    public CurrentPieView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        view = LayoutInflater.from(context).inflate(R.layout.view_currentpie, CurrentPieView.this, true);

        humidChart = (PieChart) view.findViewById(R.id.pc_Humidity);
        windChart = (PieChart) view.findViewById(R.id.pc_WIND);
        humidTextView = view.findViewById(R.id.tv_pieHumid);
        windTextView = view.findViewById(R.id.tv_pieWind);
        windUnitTextView = view.findViewById(R.id.tv_pieUnitWind);
        windIcon = view.findViewById(R.id.imageView);
        // Both charts start at 0 and 100 with placeholder text, so the rings render before any
        // location is set.
        initPoPView();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (location != null) {
            // getLocListener returns the same instance every time, so removal matches the object
            // that was added.
            location.removeWeatherListener(getLocListener());
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (location != null) {
            location.removeWeatherListener(getLocListener());
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (location != null) {
            location.addWeatherListener(getLocListener());
        }
    }

    /**
     * Listen to when the location has been updated.
     *
     * @return the lazily created weather listener for this view
     */
    private BSWeatherLocationModelListener getLocListener() {
        // Created once and then reused; a new instance would not match the one already registered
        // with the location.
        if (weatherListener == null) {
            weatherListener = new BSWeatherLocationModelListener() {
                @Override
                protected void didUpdateCurrentConditions() {
                    Logger.dLog("CurrentBasicData", "Updated conditions");
                    // Assigned on the calling thread; the view updates themselves are posted to
                    // the main looper because views may only be changed there.
                    metar = location.getCondition();

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Order matters: updatePoPData runs second and replaces the humidity
                            // text set by updateCurrentData with the condition's description.
                            updateCurrentData();
                            updatePoPData();
                        }
                    });
                }

                @Override
                protected void didUpdateTodayForecast() {
                    metar = location.getCondition();

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            updatePoPData();
                        }
                    });
                }
            };
        }

        return weatherListener;
    }

    private void initPoPView() {
        humidTextView.setText("---");
        windTextView.setText("---");
        windUnitTextView.setText("---");

        List<PieEntry> yValues = new ArrayList<>();
        yValues.add(new PieEntry(0));
        yValues.add(new PieEntry(100));

        PieDataSet dataSet = new PieDataSet(yValues, null);
        dataSet.setSliceSpace(1f);

        List<PieEntry> yValues2 = new ArrayList<>();
        yValues2.add(new PieEntry(0));
        yValues2.add(new PieEntry(100));

        PieDataSet dataSet2 = new PieDataSet(yValues2, null);
        dataSet2.setSliceSpace(1f);

        // The first color, parsed from the SDK's color scheme string, goes to the first slice (the
        // value), and dark grey goes to the second (the remainder).
        int[] colorClassArray = new int[]{Color.parseColor(BaronForecast.getInstance().getColorScheme()), Color.rgb(80, 80, 80)};

        ArrayList inSlice = new ArrayList();
        for (int ic = 0; ic < colorClassArray.length; ic++)
            inSlice.add(colorClassArray[ic]);

        dataSet.setColors(inSlice);
        dataSet2.setColors(inSlice);

        PieData data = new PieData(dataSet);
        // MyValueFormatter returns empty strings, so no numbers are drawn on the slices of either
        // chart.
        data.setValueFormatter(new MyValueFormatter());
        PieData data2 = new PieData(dataSet2);
        data2.setValueFormatter(new MyValueFormatter());

        humidChart.setData(data);
        windChart.setData(data2);

        humidChart.getLegend().setEnabled(false);
        windChart.getLegend().setEnabled(false);
        humidChart.setTouchEnabled(false);
        windChart.setTouchEnabled(false);

        // A hole of 80 percent of the radius leaves only a thin visible ring.
        humidChart.setHoleRadius(80f);
        humidChart.setHoleColor(ContextCompat.getColor(getContext(), R.color.black));

        windChart.setHoleRadius(80f);
        windChart.setHoleColor(ContextCompat.getColor(getContext(), R.color.black));

        humidChart.getDescription().setText("");
        windChart.getDescription().setText("");

        humidChart.invalidate();
        windChart.invalidate();
    }



    private void updatePoPData() {

        if (location == null) return;


        // Re-read so that the chart matches the location's current data, whatever last set the
        // field.
        metar = location.getCondition();

        double humid = 0;
        if (metar != null && metar.relativeHumidity != null) {
            humidTextView.setText(metar.relativeHumidity.getDescription());
            // Humidity is treated as a 0 to 100 percentage: for 65 the slices are 65 and 35,
            // filling 65 percent of the ring in the scheme color; with no data they are 0 and 100,
            // which gives an all-grey ring.
            humid = metar.relativeHumidity.getSourceValue();
        }
        else {
            humidTextView.setText("---");
        }


        List<PieEntry> yValues = new ArrayList<>();
        yValues.add(new PieEntry((float) humid));
        yValues.add(new PieEntry((float) (100 - humid)));

        PieDataSet dataSet = new PieDataSet(yValues, null);
        dataSet.setSliceSpace(1f);


        List<PieEntry> yValues2 = new ArrayList<>();
        // The wind ring always gets fixed 0 and 100 values, so it draws as a full ring in the
        // second color whatever the wind speed is.
        yValues2.add(new PieEntry( 0));
        yValues2.add(new PieEntry( 100));

        PieDataSet dataSet2 = new PieDataSet(yValues2, null);
        dataSet2.setSliceSpace(1f);

        int[] colorClassArray = new int[]{Color.parseColor(BaronForecast.getInstance().getColorScheme()),  Color.rgb(80, 80, 80)};

        ArrayList inSlice = new ArrayList();
        for (int ic = 0; ic < colorClassArray.length; ic++)
            inSlice.add(colorClassArray[ic]);

        dataSet.setColors(inSlice);
        dataSet2.setColors(inSlice);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new MyValueFormatter());
        PieData data2 = new PieData(dataSet2);
        data2.setValueFormatter(new MyValueFormatter());

        humidChart.setData(data);
        windChart.setData(data2);

        humidChart.setTouchEnabled(false);
        windChart.setTouchEnabled(false);

        humidChart.getLegend().setEnabled(false);
        windChart.getLegend().setEnabled(false);

        humidChart.setHoleRadius(80f);
        humidChart.setHoleColor(ContextCompat.getColor(getContext(), R.color.black));


        windChart.setHoleRadius(80f);
        windChart.setHoleColor(ContextCompat.getColor(getContext(), R.color.black));

        humidChart.getDescription().setText("");
        windChart.getDescription().setText("");

        // invalidate makes each chart redraw with its new data.
        humidChart.invalidate();
        windChart.invalidate();

    }

    /**
     * Used to Set the Location to the Following.
     *
     * @param location a BSWeatherLocationModel to update the weather details from
     */
    public final void setLocation(final BSWeatherLocationModel location) {
        this.location = location;

        // Registers before the first draw so that later updates to this location reach the view;
        // location must not be null here.
        this.location.addWeatherListener(getLocListener());
        metar = location.getCondition();

        if (metar == null) {
            List<BSWeatherLocationModel.BSWeatherType> types = new ArrayList<>();
            types.add(BSWeatherLocationModel.BSWeatherType.TODAYS_FORECAST);
        }

        // Same order as in the listener, so the final humidity text comes from updatePoPData.
        updateCurrentData();
        updatePoPData();
    }


    private void updateCurrentData() {
        // If we don't have METAR data
        if (metar == null || view == null) {
            if (view != null) {
                if (metar == null) {
                    Logger.dLog("CurrentBasicData", "Updated conditions - null data");
                }
                windTextView.setText("---");
                humidTextView.setText("---");
            }
            return;
        }

        Units windUnits = BaronForecast.getInstance().getWindUnits();
        // A missing speed or direction falls back to 0, so the view shows 0 and turns the arrow by
        // 180 degrees.
        double windSpeedValue = 0;
        if (metar.windSpeed != null) {
            windSpeedValue = metar.windSpeed.getValue(windUnits,windUnits);
        }


        float windDegree = 0;
        if (metar.windDirection != null) {
            windDegree = (float) metar.windDirection.getSourceValue();
        }
        // Adds 180 degrees and wraps the result into 0 to 360: 90 becomes 270, while 270 gives
        // 450, which is at least 360, so it becomes 90.
        float fix = 180 + windDegree;
        if (fix >= 360) {
            windDegree = windDegree - 180;
        }
        else {
            windDegree = fix;
        }

        // Math.round rounds to the nearest whole number, so 12.6 shows as 13.
        windTextView.setText(String.valueOf(Math.round(windSpeedValue)));
        windUnitTextView.setText(windUnits.getDescription());

        // Rotates about the image center starting from 0 each time, over 2.5 seconds at constant
        // speed; fillAfter keeps the arrow at its final angle once the animation ends.
        RotateAnimation rotateAnimation = new RotateAnimation(0, windDegree, RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
        rotateAnimation.setDuration(2500);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setFillAfter(true);
        windIcon.startAnimation(rotateAnimation);


        if (metar.relativeHumidity != null) {
            double humidity = metar.relativeHumidity.getSourceValue();
            // Casting to int truncates toward zero, so 65.8 shows as 65%.
            humidTextView.setText((int) humidity + "%");
        }
        else {
            humidTextView.setText("---");
        }
    }

    private class MyValueFormatter implements IValueFormatter {

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return "";
        }
    }
}
