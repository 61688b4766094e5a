/*
 * Hosts the current-conditions screen by inflating a layout of three child views, passing each of
 * them the chosen location, and running a repeating background Timer that asks that location to
 * refresh its weather data. setLocation and onResume both start the timer, while onPause and
 * onDestroy cancel it and clear the field so the next onResume builds a fresh one. Each task keeps
 * the location it was built with, so setLocation replaces the timer to pick up a new location.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the combined view of current conditions
 */
final class CurrentDataView extends BaseDataView {

    private View view = null;
    /**
     * Null whenever no refresh is scheduled; a cancelled Timer cannot accept new tasks, so every
     * stop also sets this field to null.
     */
    private Timer timer;

    private BSWeatherLocationModel location;

    /**
     * Construct the view using the provided Context.
     *
     * @param context parent context
     */
    public CurrentDataView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        // Attaching the inflated layout to this view makes the child views used in setLocation
        // reachable through view.findViewById.
        view = LayoutInflater.from(context).inflate(R.layout.view_current, CurrentDataView.this, true);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (timer == null) {
            timer = new Timer();
            Random r = new Random();
            int randomFourDigitInteger = r.nextInt(1001);//create random time delay
            // nextInt(1001) gives 0 to 1000, so the first delay and the period range from
            // 1,800,000 to 2,800,000 ms; for example 500 gives 2300 seconds, about 38 minutes.
            timer.schedule(new UpdateCurrentWeatherScheduler(location), (randomFourDigitInteger + 1800) * 1000, (randomFourDigitInteger + 1800) * 1000);//update time is at least 30mins
        }
    }

    /**
     * Used to Set the Location to the Following.
     *
     * @param location a BSWeatherLocationModel to update the weather details from
     */
    public final void setLocation(final BSWeatherLocationModel location) {
        this.location = location;
        if (this.location != null) {
            ((CurrentBasicDataView) view.findViewById(R.id.view_currentbasicdata)).setLocation(location);
            ((CurrentAdvDataView) view.findViewById(R.id.view_currentadvdata)).setLocation(location);
            ((CurrentPieView) view.findViewById(R.id.view_currentpie)).setLocation(location);
        }

        // Cancelling first keeps only one refresh timer alive per view, even when setLocation is
        // called repeatedly.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        Random r = new Random();
        int randomFourDigitInteger = r.nextInt(1001);//create random time delay
        timer.schedule(new UpdateCurrentWeatherScheduler(this.location), (randomFourDigitInteger + 1800) * 1000, (randomFourDigitInteger + 1800) * 1000);//update time is at least 30mins
    }

    private class UpdateCurrentWeatherScheduler extends TimerTask {
        private BSWeatherLocationModel location;

        public UpdateCurrentWeatherScheduler(final BSWeatherLocationModel location) {
            this.location = location;
        }

        @Override
        public void run() {
            List<BSWeatherLocationModel.BSWeatherType> types = new ArrayList<>();
            types.add(BSWeatherLocationModel.BSWeatherType.CURRENT_CONDITIONS);
            types.add(BSWeatherLocationModel.BSWeatherType.TODAYS_FORECAST);
            types.add(BSWeatherLocationModel.BSWeatherType.SUN_EVENTS);
            types.add(BSWeatherLocationModel.BSWeatherType.ALERTS);

            // A task built while location was still null has nothing to refresh.
            if (location != null) {
                // Runs on the Timer's own thread, not on the main thread.
                location.refreshWeatherData(false);
            }
        }
    }
}
