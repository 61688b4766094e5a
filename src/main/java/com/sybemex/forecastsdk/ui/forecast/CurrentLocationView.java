/*
 * Displays today's date plus the nickname and actual name of a weather location, refreshing the
 * names whenever the location model reports a name change. setLocation registers a listener on the
 * model and fills the text views, and destroy unregisters that same listener, so it should be
 * called before the view is dropped. Only name changes trigger an update; the location and
 * timezone callbacks do nothing.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.models.BSCoreLocationModelListener;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the current location details
 */
final class CurrentLocationView extends LinearLayout {

    private View view = null;
    private BSWeatherLocationModel location;
    /**
     * Built once in the constructor and kept, so that the same instance can be removed from the
     * model in destroy.
     */
    private BSCoreLocationModelListener locListener;
    private Context context;

    //Textviews to display date and name details
    private TextView tv_date, tv_nickname, tv_actualname;


    /**
     * Construct the view using the provided Context.
     *
     * @param context parent context
     */
    public CurrentLocationView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        view = LayoutInflater.from(context).inflate(R.layout.view_currentlocation, CurrentLocationView.this, true);

        if (locListener == null) {
            locListener = new BSCoreLocationModelListener() {
                @Override
                public void locationChanged() {

                }

                @Override
                public void locationNameChanged() {
                    // The callback may arrive off the main thread, and text views must be changed
                    // on it, so the refresh is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            populateFields();
                        }
                    });
                }

                @Override
                public void didUpdateTimezone() {

                }
            };
        }

        // Runs before any location is set, so the date is shown and both name fields get their
        // placeholders.
        populateFields();
    }

    /**
     * Used to Set the Location to the Following.
     *
     * @param location a BSWeatherLocationModel to update the weather details from
     */
    public final void setLocation(final BSWeatherLocationModel location) {
        this.location = location;

        // location must not be null here, because the call dereferences it.
        this.location.addCoreLocationListener(locListener);
        populateFields();
    }

    public final void destroy() {
        if (location != null) {
            location.removeCoreLocationListener(locListener);
        }
    }

    private void populateFields() {
        if (view != null && context != null) {
            Date todaysDate = new Date();
            // The pattern gives the full weekday name, short month name, two-digit day and
            // four-digit year, using the default locale.
            SimpleDateFormat formatter = new SimpleDateFormat("EEEE / MMM dd, yyyy");
            tv_date = view.findViewById(R.id.tv_locCurrentDate);
            tv_nickname = view.findViewById(R.id.tv_locNickName);
            tv_actualname = view.findViewById(R.id.tv_locActualName);

            tv_date.setText(formatter.format(todaysDate));
            if (location != null) {
                if (location.getNickName() != null) {
                    tv_nickname.setText(location.getNickName());
                }
                else {
                    // "---" marks a missing nickname, while a missing actual name gets a single
                    // space, so that line shows as blank.
                    tv_nickname.setText("---");

                }

                if (location.getActualName() != null) {
                    tv_actualname.setText(location.getActualName());
                }
                else {
                    tv_actualname.setText(" ");

                }

            }
            else {
                tv_nickname.setText("---");
                tv_actualname.setText(" ");
            }
        }
    }

}
