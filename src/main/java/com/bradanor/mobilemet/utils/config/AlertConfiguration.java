package com.bradanor.mobilemet.utils.config;

import android.content.Context;

import com.bradanor.webapi.BaronWebConnector;

/**
 * The alert settings of the app, made by SybeMexApplication.getAlertConfiguration; nothing reads
 * them from it.
 */
public class AlertConfiguration {
    public AlertConfiguration(Context context, BaronWebConnector connector, boolean hasGPS) {
    }
}
