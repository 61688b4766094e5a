package com.bradanor.mobilemet.utils.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradanor.webapi.BaronWebConnector;

/**
 * The alert settings of the app: the "AlertConfiguration" preferences, the connector that reaches
 * the alerts server, and whether the device has GPS.
 */
public class AlertConfiguration {
    private final SharedPreferences preferences;
    private final BaronWebConnector connector;
    private final boolean hasGPS;

    public AlertConfiguration(Context context, BaronWebConnector connector, boolean hasGPS) {
        this.preferences = context.getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE);
        this.connector = connector;
        this.hasGPS = hasGPS;
    }
}
