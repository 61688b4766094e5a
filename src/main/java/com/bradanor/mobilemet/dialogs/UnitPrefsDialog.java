/*
 * Lets the user switch between metric and standard units and applies the choice in three places:
 * the application setting, the BaronForecast singleton's forecast units and the static
 * SDKConfiguration.measurementSystem. The dialog is a single-choice list that closes as soon as an
 * item is tapped.
 */
package com.bradanor.mobilemet.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.tennesseevalleynow.R;

public class UnitPrefsDialog extends DialogFragment {

    private SybeMexApplication app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = SybeMexApplication.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.units);
        // Item 0 means metric and item 1 standard, so the unitOptions array order must follow; for
        // example, getUseMetric() true pre-selects item 0.
        builder.setSingleChoiceItems(R.array.unitOptions, app.getUseMetric() ? 0 : 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any index other than 0 takes the standard branch.
                if (which == 0) {
                    app.setUseMetric(true);
                    BaronForecast.getInstance().setForecastUnits(BaronForecast.BSForecastUnits.Metric);
                    // All three unit settings are changed together; leaving one out would leave
                    // the forecast or SDK measurements in a different system from the app setting.
                    SDKConfiguration.measurementSystem = SDKConfiguration.MEASUREMENT_METRIC;

                    Util.logEvent(getActivity().getApplicationContext(), "unit system chosen -- metric");
                }
                else {
                    app.setUseMetric(false);
                    BaronForecast.getInstance().setForecastUnits(BaronForecast.BSForecastUnits.Standard);
                    SDKConfiguration.measurementSystem = SDKConfiguration.MEASUREMENT_IMPERIAL;

                    Util.logEvent(getActivity().getApplicationContext(), "unit system chosen -- english");
                }
                // There is no confirm button, so the choice takes effect and the dialog closes on
                // the first tap.
                getDialog().dismiss();
            }
        });
        Dialog dialog = builder.create();
        // Tapping outside closes the dialog without changing any setting.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
