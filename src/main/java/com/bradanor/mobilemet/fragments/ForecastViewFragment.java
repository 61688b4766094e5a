package com.bradanor.mobilemet.fragments;

import com.sybemex.forecastsdk.ui.forecast.BSForecastFragment;

/**
 * The app's forecast tab: the SDK's forecast pager, redrawn when the units change.
 */
public class ForecastViewFragment extends BSForecastFragment {

    public void unitsUpdated() {
        reloadPages();
    }
}
